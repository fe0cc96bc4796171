/*
 * Copies the block states of one chunk into a map so they can be read later without the level.
 * capture reads each position through the WorldGenRegion, packs its local x, z and y into one int
 * key, and labels the result with a dimension name found by reflection. Both getBlockState
 * overloads pack positions the same way to look them up. The constructor keeps the given map
 * itself rather than a copy.
 */
package org.galderen.lcmultithreaded.util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class ChunkSnapshot {
    private final String dimension;
    private final int chunkX;
    private final int chunkZ;
    // Map encoded pos (y<<8 | z<<4 | x) -> BlockState
    private final Map<Integer, BlockState> storage;

    public ChunkSnapshot(String dimension, int chunkX, int chunkZ, Map<Integer, BlockState> storage) {
        this.dimension = dimension;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.storage = storage;
    }

    public String dimension() { return dimension; }
    public int chunkX() { return chunkX; }
    public int chunkZ() { return chunkZ; }

    /**
     * Reads 16 x 16 positions a layer, from the chunk's minimum build height up to 319, one at a
     * time.
     */
    public static ChunkSnapshot capture(WorldGenRegion level, ChunkAccess chunk) {
        Map<Integer, BlockState> map = new HashMap<>();
        String dim = "overworld";

        // Capture dimension reflectively
        try {
            // Tries getLevel first, then dimension. If either yields an object with a location
            // method, that result's string becomes the name, otherwise the object's own string
            // does. If nothing is found, "overworld" remains.
            Object candidate = null;
            try {
                Method m = level.getClass().getMethod("getLevel");
                candidate = m.invoke(level);
            } catch (Throwable ignored) {}
            if (candidate == null) {
                try {
                    Method m = level.getClass().getMethod("dimension");
                    candidate = m.invoke(level);
                } catch (Throwable ignored) {}
            }
            if (candidate != null) {
                try {
                    Method mloc = candidate.getClass().getMethod("location");
                    Object loc = mloc.invoke(candidate);
                    if (loc != null) dim = loc.toString(); else dim = candidate.toString();
                } catch (Throwable ignored) {
                    dim = candidate.toString();
                }
            }
        } catch (Throwable ignored) {}

        // Chunk coordinates times 16 give the block origin, so chunk -2 starts at block -32.
        int baseX = chunk.m_7697_().f_45578_ * 16;
        int baseZ = chunk.m_7697_().f_45579_ * 16;

        // iterate over chunk and sample block states
        int MIN_Y = chunk.m_141937_();
        int MAX_Y = 320;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int worldX = baseX + x;
                int worldZ = baseZ + z;
                for (int y = MIN_Y; y < MAX_Y; y++) {
                    // A failed read only leaves that one position absent, and the scan goes on.
                    try {
                        BlockState bs = level.m_8055_(new BlockPos(worldX, y, worldZ));
                        if (bs != null) {
                            // x and z fill the low eight bits, so keys stay distinct even for
                            // negative y; x=3, z=5, y=64 gives 16384 | 80 | 3 = 16467.
                            int key = (y << 8) | (z << 4) | x;
                            map.put(key, bs);
                        }
                    } catch (Throwable ignored) {
                        // continue
                    }
                }
            }
        }

        // Stores the chunk coordinates, not the block origin used in the loop.
        return new ChunkSnapshot(dim, chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_, map);
    }

    public BlockState getBlockState(int x, int y, int z) {
        // y is not range-checked; values below the chunk's minimum build height or above 319 were
        // never stored and return null.
        if (x < 0 || x >= 16 || z < 0 || z >= 16) return null;
        int key = (y << 8) | (z << 4) | x;
        return storage.get(key);
    }

    public BlockState getBlockState(BlockPos pos) {
        // Masking with 0xF turns world coordinates into local ones, negatives included: x=-1 gives
        // 15 and x=17 gives 1.
        int x = pos.m_123341_() & 0xF;
        int z = pos.m_123343_() & 0xF;
        int y = pos.m_123342_();
        return getBlockState(x, y, z);
    }
}
