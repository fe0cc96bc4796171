/*
 * The synchronized static flag makes Start.boot run at most once per JVM however many launcher
 * sessions open; since it is set before booting, a failed boot is not retried, and its checked
 * exception is rethrown unchecked.
 */
package org.galderen.lcmultithreaded;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

import stubhost.Start;

/**
 * Boots the stand-in host before any test class loads, so that the mixins are woven into the
 * patched mod's classes as they would be in the game.
 */
public class BootHost implements LauncherSessionListener {
    private static boolean booted;

    @Override
    public synchronized void launcherSessionOpened(LauncherSession session) {
        if (booted) return;
        booted = true;
        try {
            Start.boot();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
