package com.renratia.utils;

import com.unity3d.player.UnityPlayer;

public class UnityMessenger {

	/**
	 * Calls method on the Unity game object with message.
	 */
	public static void sendMessage(String gameObject, String method, String message) {
		UnityPlayer.UnitySendMessage(gameObject, method, message);
	}
}
