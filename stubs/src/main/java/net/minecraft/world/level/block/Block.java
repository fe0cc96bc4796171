// Stand-in for Minecraft's Block (not the game's code).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.StairsShape;

public class Block {
    private final BlockState defaultState;

    public Block(String name) {
        // Every block's default state gets a STRAIGHT stairs shape here, unlike Minecraft, where
        // only stair blocks have a shape property.
        defaultState = new BlockState(name, StairsShape.STRAIGHT);
    }

    public BlockState m_49966_() {
        return defaultState;
    }
}
