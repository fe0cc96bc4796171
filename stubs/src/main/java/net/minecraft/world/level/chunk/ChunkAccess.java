// Stand-in for Minecraft's ChunkAccess (not the game's code): an overworld chunk, built from y -64.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public class ChunkAccess {
    private final ChunkPos pos;

    public ChunkAccess(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos m_7697_() {
        return pos;
    }

    public int m_141937_() {
        return -64;
    }
}
