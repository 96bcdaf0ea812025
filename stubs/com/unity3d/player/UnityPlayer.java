/*
 * Stand-in for the Unity engine, which loads this library in a game: it shows each message that
 * the library sends a Unity game object and keeps it, so that a run or a test can read it.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** Each message received, as {gameObject, methodName, message}. */
    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("Unity " + gameObject + "." + methodName + " <- " + message);
        messages.add(new String[] {gameObject, methodName, message});
    }
}
