// Stand-in for the patched mod's ErrorLogger (not its code): reports on the running server's thread.
package mcjty.lostcities.worldgen;

import net.minecraftforge.server.ServerLifecycleHooks;
import org.apache.logging.log4j.LogManager;

public class ErrorLogger {
    public static void report(String message) {
        ServerLifecycleHooks.getCurrentServer().execute(() -> LogManager.getLogger("lostcities").error(message));
    }
}
