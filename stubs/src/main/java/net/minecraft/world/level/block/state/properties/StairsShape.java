// Stand-in for Minecraft's StairsShape (not the game's code).
package net.minecraft.world.level.block.state.properties;

public enum StairsShape {
    STRAIGHT, OUTER_LEFT
}
