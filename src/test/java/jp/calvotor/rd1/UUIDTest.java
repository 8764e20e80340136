/*
 * Checks the UUID library's request against the local server, and its response handler. Each test
 * starts a StubServer with KEY and IV and gives the telephony shadow and secure settings their
 * ids. It then waits for the listener's callback to learn the response code and uuid.
 */
package jp.calvotor.rd1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.calvotor.worldchain.Host;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UUIDTest {
	private static final String KEY = "0123456789abcdef";
	private static final String IV = "abcdef9876543210";
	private final TelephonyManager telephony =
			(TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
	private StubServer server;
	/**
	 * Null until the listener runs, so it also serves as the done flag that the wait polls.
	 */
	private Integer response;
	private String uuid;

	@Before
	public void startServer() throws Exception {
		server = new StubServer(KEY, IV);
		shadowOf(telephony).setDeviceId("356938035643809");
		Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void request(String key, String url) {
		OnCreateUUIDListener listener = (code, id) -> {
			uuid = id;
			response = code;
		};
		// request is expected to return true once the request is started; the answer comes later
		// through the listener.
		assertTrue(new UUID<OnCreateUUIDListener>(listener, "worldchain", key, IV, telephony,
				Host.app().getContentResolver()).request(url, 2000, 2000));
		assertTrue(Host.idleUntil(() -> response != null));
	}

	@Test
	public void theServerHandsOutTheDevicesUuid() {
		request(KEY, server.url(StubServer.UUID_PATH));
		assertEquals(UUIDResponse.SUCCESS, (int) response);
		// The uuid is expected to be 36 characters of lower-case hex digits and hyphens.
		assertTrue(uuid.matches("[0-9a-f-]{36}"));
	}

	@Test
	public void maintenance() {
		server.setMaintenance(true);
		request(KEY, server.url(StubServer.UUID_PATH));
		assertEquals(UUIDResponse.MAINTENANCE, (int) response);
	}

	@Test
	public void aRecordTheServerCannotReadIsAnError() {
		// The key differs from the server's, so the server cannot read the record and the listener
		// gets ERROR with no uuid.
		request("fedcba9876543210", server.url(StubServer.UUID_PATH));
		assertEquals(UUIDResponse.ERROR, (int) response);
		assertNull(uuid);
	}

	@Test
	public void nothingListeningIsAnError() throws Exception {
		int port;
		// Binding port 0 gets a free port, and closing the socket leaves nothing listening on it,
		// so the connection fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		request(KEY, "http://127.0.0.1:" + port + StubServer.UUID_PATH);
		assertEquals(UUIDResponse.ERROR, (int) response);
	}

	@Test
	public void aGzipBodyIsReadWhateverTheCaseOfTheHeaderName() throws Exception {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
			gzip.write("uuid".getBytes("UTF-8"));
		}
		HttpResponse answer = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		// The header name is given in lower case to check that the handler matches it regardless
		// of case and unzips the body.
		answer.setHeader("content-encoding", "gzip");
		answer.setEntity(new ByteArrayEntity(zipped.toByteArray()));
		OrgResponseHandler handler = new OrgResponseHandler();
		handler.handleResponse(answer);
		assertEquals("uuid", handler.getBody());
	}
}
