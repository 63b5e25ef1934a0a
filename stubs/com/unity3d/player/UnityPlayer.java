/*
 * Stand-in for Unity's player: the engine is not rebuilt here. It keeps the current activity and,
 * in place of handing a message to a C# object, logs "object.method: message" under the tag Unity,
 * so a run reads what the game would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String object, String method, String message) {
		Log.i("Unity", object + "." + method + ": " + message);
	}
}
