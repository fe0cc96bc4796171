// Stand-in for Minecraft's server (not the game's code): one overworld, and a "Server thread"
// that runs the tasks handed to execute in order.
package net.minecraft.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final ServerLevel overworld = new ServerLevel();
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread t = new Thread(task, "Server thread");
        t.setDaemon(true);
        return t;
    });

    public void execute(Runnable task) {
        thread.execute(task);
    }

    // Runs the task on the server thread after those already queued, and waits for it.
    public void runAndWait(Runnable task) throws Exception {
        thread.submit(task).get();
    }

    /**
     * Only the overworld key gives a level here; Minecraft's server gives the level of any loaded
     * dimension.
     */
    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return key == Level.f_46428_ ? overworld : null;
    }

    public ServerLevel m_129783_() {
        return overworld;
    }
}
