/*
 * Static pass-throughs to the log4j logger named lcmultithreaded and to Forge's current-server
 * lookup, so all callers share one logger; isDebugEnabled lets a caller skip building a debug
 * message the logger would discard.
 */
package org.galderen.lcmultithreaded.logging;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LCLogger {
    private static final Logger LOGGER = LogManager.getLogger("lcmultithreaded");

    public static boolean isDebugEnabled() {
        return LOGGER.isDebugEnabled();
    }

    public static void debug(String message) {
        LOGGER.debug(message);
    }

    public static void warn(String message) {
        LOGGER.warn(message);
    }

    // The running server, or null when none runs.
    public static MinecraftServer getServer() {
        return ServerLifecycleHooks.getCurrentServer();
    }
}
