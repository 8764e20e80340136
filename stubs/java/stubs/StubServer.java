package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;

/**
 * Stand-in for the game's servers (not part of this build), on 127.0.0.1 at a port the system
 * gives: the UUID server at {@link #UUID_PATH} decrypts the device record that
 * jp.calvotor.rd1.UUID posts and answers the device's uuid encrypted with the same key and iv;
 * the push-counter (Pnote) server at {@link #COUNTER_PATH} counts message opens per mid and uuid.
 */
public final class StubServer {
	public static final String UUID_PATH = "/uuid";
	public static final String COUNTER_PATH = "/pnote/counter";

	private final String mSecretKey;
	private final String mIv;
	private final HttpServer mServer;
	private final Map<String, String> mUuids = new HashMap<String, String>();
	private final Map<String, Integer> mOpens = new HashMap<String, Integer>();
	private volatile boolean mMaintenance = false;

	public StubServer(String secretKey, String iv) throws IOException {
		mSecretKey = secretKey;
		mIv = iv;
		mServer = ServerBootstrap.bootstrap()
				.setLocalAddress(InetAddress.getLoopbackAddress())
				.setListenerPort(0)
				.registerHandler(UUID_PATH, this::answerUuid)
				.registerHandler(COUNTER_PATH, this::countOpen)
				.create();
		mServer.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + mServer.getLocalPort() + path;
	}

	/** A test's own call: the UUID server answers 503 while in maintenance. */
	public void setMaintenance(boolean maintenance) {
		mMaintenance = maintenance;
	}

	public synchronized int opens(String mid, String uuid) {
		Integer count = mOpens.get(mid + " " + uuid);
		return count == null ? 0 : count;
	}

	public synchronized int opens() {
		int total = 0;
		for (int count : mOpens.values()) {
			total += count;
		}
		return total;
	}

	public void stop() {
		mServer.shutdown(0, TimeUnit.SECONDS);
	}

	private static Map<String, String> form(HttpRequest request) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		if (request instanceof HttpEntityEnclosingRequest) {
			for (NameValuePair pair : URLEncodedUtils.parse(((HttpEntityEnclosingRequest) request).getEntity())) {
				fields.put(pair.getName(), pair.getValue());
			}
		}
		return fields;
	}

	private void countOpen(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
		Map<String, String> fields = form(request);
		if (fields.get("mid") == null) {
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			return;
		}
		synchronized (this) {
			mOpens.merge(fields.get("mid") + " " + fields.get("uuid"), 1, Integer::sum);
		}
		response.setEntity(new ByteArrayEntity("ok".getBytes(StandardCharsets.UTF_8)));
	}

	private Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(mSecretKey.getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(mIv.getBytes(StandardCharsets.UTF_8)));
		return cipher;
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
		if (!m.find()) {
			throw new IllegalArgumentException("no " + name + " in the record");
		}
		return m.group(1);
	}

	private void answerUuid(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
		if (mMaintenance) {
			response.setStatusCode(HttpStatus.SC_SERVICE_UNAVAILABLE);
			return;
		}
		String answer;
		try {
			// the client URL-encodes the Base64 text before the form encodes it again
			String safe = URLDecoder.decode(form(request).get("safe"), "UTF-8").replaceAll("\\s", "");
			String record = new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getUrlDecoder().decode(safe)),
					StandardCharsets.UTF_8);
			String device = field(record, "android_id") + "/" + field(record, "device_id") + "/" + field(record, "serial");
			String uuid;
			synchronized (this) {
				uuid = mUuids.computeIfAbsent(device, d -> java.util.UUID.randomUUID().toString());
			}
			byte[] sealed = cipher(Cipher.ENCRYPT_MODE).doFinal(
					("uuid:" + uuid + " " + field(record, "timestamp")).getBytes(StandardCharsets.UTF_8));
			answer = Base64.getEncoder().encodeToString(sealed);
		} catch (Exception e) {
			answer = "error";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		Header accept = request.getFirstHeader("Accept-Encoding");
		if (accept != null && accept.getValue().contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
				gzip.write(body);
			}
			body = zipped.toByteArray();
			response.setHeader("Content-Encoding", "gzip");
		}
		response.setEntity(new ByteArrayEntity(body));
	}
}
