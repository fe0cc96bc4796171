// Stand-in for Minecraft's Property (not the game's code).
package net.minecraft.world.level.block.state.properties;

public class Property<T> {
}
