// Stand-in for Minecraft's ResourceKey (not the game's code): compared by identity.
package net.minecraft.resources;

public final class ResourceKey<T> {
}
