package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's player: UnitySendMessage prints each message as
 * {@code object.method(message)} and keeps it in {@link #sent} for tests to read.
 */
public final class UnityPlayer {
	public static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Nothing reaches a game object here, unlike in Unity.
		String line = gameObject + "." + method + "(" + message + ")";
		System.out.println("UnitySendMessage " + line);
		sent.add(line);
	}
}
