/*
 * Response handler that records the HTTP status and, for 200 replies only, the body text,
 * inflating it first when the server declared gzip content encoding. Callers read both back
 * through the getters after the client's execute returns; for any other status the body stays
 * null.
 */
package jp.calvotor.rd1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

// HTTPレスポンスハンドラ
class OrgResponseHandler implements ResponseHandler<HttpResponse> {
	private String m_body = null;
	private Integer m_code = null;
	public String getBody() { return m_body; }
	public Integer getStatusCode() { return m_code; }
	
	// HTTPレスポンスハンドラ(gzip圧縮対応)
	@Override public HttpResponse handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		StatusLine statusline = response.getStatusLine();
		m_code = statusline.getStatusCode();
		// Only a 200 reply's entity is read; other codes leave m_body null, so callers can tell
		// that no body arrived.
		if (m_code == HttpStatus.SC_OK) {
			boolean gzip_flag = false;
			for (Header header : response.getAllHeaders()) {
				String key = header.getName();
				String val = header.getValue();
				// The header name matches case-insensitively, but the value must be exactly gzip.
				if (key.equalsIgnoreCase(HTTP.CONTENT_ENCODING) && val.equals("gzip")) {
					gzip_flag = true;
					break;
				}
			}
			if (gzip_flag) {
				ByteArrayInputStream is = new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
				GZIPInputStream gzip_reader = new GZIPInputStream(is);
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				for (;;) {
					int i = gzip_reader.read();
					if (i < 0) break;
					os.write(i);
				}
				// The inflated bytes become text with the platform default charset.
				m_body = os.toString();
			} else {
				m_body = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		}
		return response;
	}
}
