package org.galderen.lcmultithreaded.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class SnapshotManager {
    /**
     * Each thread sees only its own snapshot; clear removes it so reused threads don't keep it.
     */
    private static final ThreadLocal<ChunkSnapshot> CURRENT = new ThreadLocal<>();

    // Published snapshots for async workers.
    private static final ConcurrentHashMap<ChunkCoord, ChunkSnapshot> PUBLISHED = new ConcurrentHashMap<>();

    public static void setSnapshot(ChunkSnapshot snap) {
        CURRENT.set(snap);
    }

    public static ChunkSnapshot getSnapshot() {
        return CURRENT.get();
    }

    public static void clear() {
        CURRENT.remove();
    }

    // Publish a snapshot for a chunk so worker threads can fetch it.
    public static void publish(ChunkCoord coord, ChunkSnapshot snap) {
        // ConcurrentHashMap rejects null keys and values, so nulls are dropped here.
        if (coord == null || snap == null) return;
        PUBLISHED.put(coord, snap);
    }

    // Fetch a published snapshot (non-blocking). Returns null if not present.
    public static ChunkSnapshot fetchPublished(ChunkCoord coord) {
        // coord must not be null; ConcurrentHashMap.get throws on null.
        return PUBLISHED.get(coord);
    }

    // Wait briefly for a published snapshot to appear. Returns null on timeout.
    public static ChunkSnapshot waitForPublished(ChunkCoord coord, long timeoutMs) {
        long start = System.currentTimeMillis();
        // Polls every 5 ms; a timeout of zero or less returns null at once.
        while (System.currentTimeMillis() - start < timeoutMs) {
            ChunkSnapshot s = PUBLISHED.get(coord);
            if (s != null) return s;
            try {
                TimeUnit.MILLISECONDS.sleep(5);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and returns null as on timeout.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return null;
    }

    // Remove published snapshot
    public static void removePublished(ChunkCoord coord) {
        if (coord == null) return;
        PUBLISHED.remove(coord);
    }
}
