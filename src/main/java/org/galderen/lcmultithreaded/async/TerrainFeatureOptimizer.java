/*
 * Both overloads only set the calling thread's snapshot in SnapshotManager: one captures it from
 * the region for the given chunk, the other takes the one published under a chunk coordinate.
 * Nothing here clears it afterwards, so it stays on the thread for the reads that follow.
 */
package org.galderen.lcmultithreaded.async;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.galderen.lcmultithreaded.util.ChunkCoord;
import org.galderen.lcmultithreaded.util.ChunkSnapshot;
import org.galderen.lcmultithreaded.util.SnapshotManager;

/**
 * Makes a chunk's snapshot the current thread's, so that ChunkDriver's getBlock reads during the
 * generation that follows come from it.
 */
public final class TerrainFeatureOptimizer {
    /**
     * The capture is taken at this call, so later writes to the region are not in it.
     */
    public static void precomputeTerrainData(WorldGenRegion level, ChunkAccess chunk) {
        SnapshotManager.setSnapshot(ChunkSnapshot.capture(level, chunk));
    }

    // Uses the snapshot published for the chunk; nothing happens when none is published.
    public static void precomputeTerrainData(ChunkCoord coord) {
        ChunkSnapshot snap = SnapshotManager.fetchPublished(coord);
        if (snap != null) SnapshotManager.setSnapshot(snap);
    }
}
