/*
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: only the members that the
 * plugin calls. UnitySendMessage writes each message to Android's log under the tag
 * UnitySendMessage, as "object.method: message", where a run or a test reads it back.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnitySendMessage", gameObject + "." + methodName + ": " + message);
    }
}
