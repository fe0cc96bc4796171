// Stand-in for Minecraft's BlockState (not the game's code): a block's name and its stairs shape.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.state.properties.StairsShape;

public record BlockState(String name, StairsShape shape) {
}
