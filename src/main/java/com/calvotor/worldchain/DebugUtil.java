/*
 * Forwards debug messages unchanged to Android's log under the caller's tag.
 */
package com.calvotor.worldchain;

/**
 * Debug logging for MainActivity and IAPModule.
 */
public final class DebugUtil {
	public static final class Log {
		public static void d(String tag, String message) {
			android.util.Log.d(tag, message);
		}
	}
}
