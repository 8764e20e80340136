/*
 * Gathers device identifiers, encrypts them as a JSON object with AES-CBC and posts them with the
 * title and API version to get a UUID. request starts a PostMessageTask with this object as its
 * parent. When the reply arrives, onPostMessage decrypts it with the same key and IV and passes a
 * UUIDResponse code and the UUID, or null, to the listener.
 */
package jp.calvotor.rd1;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public final class UUID<T extends OnCreateUUIDListener> implements OnPostMessageListener {
	private static final String API_VERSION = "1.0";					// API Version
	private final T m_listener;											// リスナ
	private final String m_title;										// title
	/**
	 * The byte lengths of this key and of m_iv must suit AES (16, 24 or 32 for the key, 16 for the
	 * IV); otherwise cipher init throws and the exception is swallowed.
	 */
	private final String m_secret_key;									// 秘密鍵(AES)
	private final String m_iv;											// 初期ベクター(AES)
	private final String m_android_id;									// Android ID
	private final String m_device_id;									// Device ID
	private final String m_model;										// 機種情報
	private final String m_serial;										// Serial
	private final String m_brand;										// Brand
	private final String m_manufacturer;								// Manufacturer
	private final String m_os_ver;										// OSバージョン
	
	public UUID(T listener, String title, String secret_key, String iv, TelephonyManager telephonyManager, ContentResolver contentResolver) {
		m_listener = listener;
		m_title = title;
		m_secret_key = secret_key;
		m_iv = iv;
		m_android_id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
		m_device_id = telephonyManager.getDeviceId();
		m_model = Build.MODEL;
		m_serial = Build.SERIAL;
		m_brand = Build.BRAND;
		m_manufacturer = Build.MANUFACTURER;
		m_os_ver = Build.VERSION.RELEASE;
	}
	
	@Override
	public void onPostMessage(Integer code, String body, HttpResponse httpResponse) {
		int result_code = UUIDResponse.ERROR;
		String result_uuid = null;

		do {
			// This check comes first because unboxing a null Integer would throw; a null code
			// means no status was received.
			if (code == null) break;
			if (code == HttpStatus.SC_SERVICE_UNAVAILABLE) {
				result_code = UUIDResponse.MAINTENANCE;
				break;
			}
			if (code != HttpStatus.SC_OK)
				break;
			if (body == null || body.equals("error"))
				break;

			// 復号
			try {
				SecretKeySpec skey = new SecretKeySpec(m_secret_key.getBytes(), "AES");
				IvParameterSpec iv = new IvParameterSpec(m_iv.getBytes());
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, skey, iv);
				byte[] decoded = cipher.doFinal(Base64.decode(body.getBytes("UTF-8"), Base64.DEFAULT));
				String text = new String(decoded);
				// The plaintext must split into exactly two space-separated tokens, the first
				// being uuid:<value>; for example, uuid:abc 123 yields abc. Any other shape, or a
				// decrypt failure, leaves ERROR with a null UUID.
				String[] text_arr = text.split(" ");
				if (text_arr.length == 2) {
					String[] uuid = text_arr[0].split(":");
					if (uuid.length == 2 && uuid[0].equals("uuid")) {
						result_code = UUIDResponse.SUCCESS;
						result_uuid = uuid[1];
					}
				}
			} catch (Exception e) {
			}
		} while (false);
		// This line is reached on every path, so the listener is called once for each delivered
		// response.
		m_listener.onCreateUUID(result_code, result_uuid);
	}
	
	public boolean request(String url, int connect_timeout, int so_timeout) {
		try {
			PostMessageTask<UUID<T>> task = new PostMessageTask<UUID<T>>(this, url, connect_timeout, so_timeout);
			
			StringBuilder json = new StringBuilder().append("{");
			// Values are concatenated without escaping, so a null identifier becomes the text null
			// inside the quotes.
			json.append("\"android_id\":\"" + m_android_id + "\"");
			json.append(",");
			json.append("\"brand\":\"" + m_brand + "\"");
			json.append(",");
			json.append("\"device_id\":\"" + m_device_id + "\"");
			json.append(",");
			json.append("\"manufacturer\":\"" + m_manufacturer + "\"");
			json.append(",");
			json.append("\"model\":\"" + m_model + "\"");
			json.append(",");
			json.append("\"os_ver\":\"" + m_os_ver + "\"");
			json.append(",");
			json.append("\"serial\":\"" + m_serial + "\"");
			json.append(",");
			// nanoTime varies the plaintext between requests sent with the same key and IV.
			json.append("\"timestamp\":\"" + System.nanoTime() + "\"");
			json.append("}");
			
			SecretKeySpec skey = new SecretKeySpec(m_secret_key.getBytes(), "AES");
			IvParameterSpec iv = new IvParameterSpec(m_iv.getBytes());
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skey, iv);
			// The ciphertext is sent as URL-safe Base64, while the reply is decoded with the
			// default alphabet.
			String encrypted = Base64.encodeToString(cipher.doFinal(json.toString().getBytes("UTF-8")), Base64.URL_SAFE);

			// パラメータをセット
			task.addParam("safe", URLEncoder.encode(encrypted));
			// Values are percent-encoded here, and the form entity encodes them again when the
			// request is sent.
			task.addParam("title", URLEncoder.encode(m_title));	// タイトル
			task.addParam("ver", API_VERSION);
			// リクエスト要求
			task.execute();
		} catch (Exception e) {
		}
		// The method returns true on every path, so callers cannot tell from it whether the
		// request was started.
		return true;
	}
}
