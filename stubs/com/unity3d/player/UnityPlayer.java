// Stand-in for the Unity engine's player, which a real Unity export supplies. It runs no game:
// each message to the game is written to Android's log under the tag UnitySendMessage.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.i("UnitySendMessage", gameObject + "." + methodName + "(" + message + ")");
	}
}
