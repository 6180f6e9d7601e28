// A plain stand-in for the Unity engine's UnityPlayer, which the game hands the plug-in at run time;
// it holds only what the plug-in uses. Each message is printed and kept in order, so that the
// example and the tests can read what the plug-in sent.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    public static final List<String> sentMessages = new ArrayList<>();

    /**
     * Unlike Unity, which delivers the message to the named GameObject's method in the running
     * game, this stub only prints the message and adds it to sentMessages.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String sent = gameObject + "." + method + ": " + message;
        System.out.println("UnitySendMessage " + sent);
        sentMessages.add(sent);
    }
}
