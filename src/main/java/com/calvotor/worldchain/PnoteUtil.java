/*
 * Fires one background POST of a message id and a user's uuid to COUNTER_URL; the stub server in
 * the tests counts opens per mid and uuid pair.
 */
package com.calvotor.worldchain;

import android.content.Context;

import jp.calvotor.rd1.OnPostMessageListener;
import jp.calvotor.rd1.PostMessageTask;

/**
 * Reports to the push-counter (Pnote) server that a pushed message was opened.
 */
public class PnoteUtil {
	// The push-counter server's address; set it to the game's server before release.
	public static String COUNTER_URL = "https://pnote.example.com/pnote/counter";

	private static final int CONNECT_TIMEOUT = 10000;	// 接続タイムアウト(ミリ秒)
	private static final int SO_TIMEOUT = 10000;		// ソケットタイムアウト(ミリ秒)

	/**
	 * Posts mid and uuid in the background; nobody waits for the answer.
	 */
	public static void sendMessageCounter(Context context, String mid, String uuid) {
		// COUNTER_URL is read when the task is built, so tests must point it at their local server
		// before the first report. No listener is passed, so no result reaches this class.
		PostMessageTask<OnPostMessageListener> task =
				new PostMessageTask<OnPostMessageListener>(null, COUNTER_URL, CONNECT_TIMEOUT, SO_TIMEOUT);
		task.addParam("mid", mid);
		task.addParam("uuid", uuid);
		task.execute();
	}
}
