/*
 * Callback that receives the status code, body text and raw response of a POST.
 */
package jp.calvotor.rd1;

import org.apache.http.HttpResponse;

public interface OnPostMessageListener {
    public abstract void onPostMessage(Integer code, String body, HttpResponse httpResponse);
}
