/*
 * Background task that posts a URL-encoded form to one URL and hands the status, body and response
 * back to its parent on the UI thread. Parameters must be added with addParam before execute,
 * because doInBackground encodes m_params only once; the handler created there carries the status
 * and body to onPostExecute.
 */
package jp.calvotor.rd1;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

// POSTリクエストを送信するタスク
public class PostMessageTask<T extends OnPostMessageListener> extends AsyncTask<String, Integer, HttpResponse> {
	private final T m_parent;					// 親
	private HttpPost m_post;					// POST用ユーティリティ
	ArrayList<NameValuePair> m_params;			// POSTデータ
	
	private OrgResponseHandler m_handler = null;// レスポンスハンドラ
	private int m_connect_timeout;				// 接続タイムアウト(ミリ秒)
	private int m_so_timeout;					// ソケットタイムアウト(ミリ秒)
	
	// コンストラクタ
	public PostMessageTask(T parent, String url, int connect_timeout, int so_timeout) {
		m_parent = parent;						// 親
		m_post = new HttpPost(url);
		m_params = new ArrayList<NameValuePair>();
		m_connect_timeout = connect_timeout;
		m_so_timeout = so_timeout;
	}
	
	// パラメータ追加
	@SuppressWarnings("UnusedDeclaration") public boolean addParam(String key, String value) {
		m_params.add(new BasicNameValuePair(key, value));
		return true;
	}

	// バックグラウンド処理
	@Override protected HttpResponse doInBackground(String... params) {
		// GZIPを使用する
		m_post.setHeader("accept-encoding", "gzip");
		
		// HttpClient送信処理
		HttpClient client = new DefaultHttpClient();
		// Both timeouts apply only to this client, and a new client is built on each run.
		HttpParams params_http = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params_http, m_connect_timeout); 
		HttpConnectionParams.setSoTimeout(params_http, m_so_timeout);

		try {
			// If the UTF-8 form encoding throws here, the handler is never created, so
			// onPostExecute notifies no one.
			m_post.setEntity(new UrlEncodedFormEntity(m_params, "UTF-8"));
			m_handler = new OrgResponseHandler();
			return client.execute(m_post, m_handler);
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} finally {
			// Shutdown runs after the handler has read the entity, so the body is already held as
			// a string.
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	// 処理完了
	@Override protected void onPostExecute(HttpResponse res) {
		// After a network failure m_handler exists but may hold a null code and body, and res is
		// null; the parent is still called with those nulls.
		if (m_parent != null) {
			// レスポンス結果を通知
			if (m_handler != null) {
				m_parent.onPostMessage(m_handler.getStatusCode(), m_handler.getBody(), res);
			}
		}
	}
}
