// Stand-in for Forge's ServerLifecycleHooks (not Forge's code).
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    // Set by the stand-in host while its server runs.
    public static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }
}
