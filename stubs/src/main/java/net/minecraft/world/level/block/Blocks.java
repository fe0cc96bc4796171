// Stand-in for Minecraft's Blocks (not the game's code): f_50016_ is air.
package net.minecraft.world.level.block;

public class Blocks {
    public static final Block f_50016_ = new Block("air");
}
