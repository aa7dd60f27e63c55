// Stand-in for Unity's UnityPlayer, which Unity brings on a phone: it prints each message
// that the plugin sends to Unity's C# on one line of standard output.
package com.unity3d.player;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String method, String message) {
		// This stub only prints; Unity itself would call the named method on that GameObject.
		System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
	}
}
