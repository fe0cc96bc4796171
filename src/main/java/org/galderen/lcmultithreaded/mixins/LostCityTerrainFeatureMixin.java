package org.galderen.lcmultithreaded.mixins;

import java.util.concurrent.CompletableFuture;

import mcjty.lostcities.worldgen.LostCityTerrainFeature;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.galderen.lcmultithreaded.async.TerrainFeatureOptimizer;
import org.galderen.lcmultithreaded.logging.LCLogger;
import org.galderen.lcmultithreaded.util.ChunkCoord;
import org.galderen.lcmultithreaded.util.ChunkSnapshot;
import org.galderen.lcmultithreaded.util.SnapshotManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LostCityTerrainFeature.class, remap = false)
public class LostCityTerrainFeatureMixin {

    /**
     * Never cancels generate; it only decides where the terrain precompute runs before the
     * original code proceeds.
     */
    @Inject(method = "generate", at = @At("HEAD"))
    private void precomputeGeneration(WorldGenRegion level, ChunkAccess chunk, CallbackInfo ci) {

        String tname = Thread.currentThread().getName();
        try {
            // If we're on a worker thread (not server/main/render), schedule the snapshot
            // capture to run on the main/server thread instead of capturing on a worker.
            boolean isWorker = false;
            if (tname != null) {
                String tn = tname.toLowerCase();
                // Known worker fragments, or a name lacking server, main, render and client, mark
                // a worker.
                if (tn.contains("worker") || tn.contains("forkjoin") || tn.contains("dh-") || tn.contains("prioritytaskpicker")) isWorker = true;
                // fallback: consider any non-server-named thread as worker
                if (!tn.contains("server") && !tn.contains("main") && !tn.contains("render") && !tn.contains("client")) isWorker = true;
            }

            if (isWorker) {
                // Instead of capturing inline, schedule the capture on the server thread
                LCLogger.debug("Scheduling snapshot precompute on main thread instead of worker thread: " + tname);
                try {
                    MinecraftServer server = LCLogger.getServer();
                    if (server != null) {
                        // Capture and publish run on the server thread while this worker waits;
                        // the worker then precomputes from the published snapshot, which is
                        // removed in finally even when precompute throws.
                        ChunkCoord coord = CompletableFuture.supplyAsync(() -> {
                            try {
                                // Build snapshot on server thread and publish it
                                ChunkSnapshot snap = ChunkSnapshot.capture(level, chunk);
                                ChunkCoord published = new ChunkCoord(snap.dimension(), snap.chunkX(), snap.chunkZ());
                                SnapshotManager.publish(published, snap);
                                return published;
                            } catch (Throwable t) {
                                LCLogger.warn("Snapshot precompute failed: " + t.getMessage());
                                return null;
                            }
                        }, server::execute).join();
                        if (coord != null) {
                            try {
                                TerrainFeatureOptimizer.precomputeTerrainData(coord);
                            } finally {
                                // Remove the published snapshot once precompute is done
                                SnapshotManager.removePublished(coord);
                            }
                        }
                    } else {
                        LCLogger.debug("No server available to schedule snapshot precompute; skipping");
                    }
                } catch (Throwable t) {
                    LCLogger.warn("Failed to schedule snapshot precompute: " + t.getMessage());
                }
                // On a worker the inline precompute is skipped, whether scheduling succeeded,
                // found no server, or failed.
                return;
            }
        } catch (Throwable ignored) {
        }

        // Reached on non-worker threads and also when the thread check itself threw.
        TerrainFeatureOptimizer.precomputeTerrainData(level, chunk);
    }
}
