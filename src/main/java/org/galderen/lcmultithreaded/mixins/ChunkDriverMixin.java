/*
 * Patches the world generator's driver so its block lookups prefer the chunk snapshot returned by
 * SnapshotManager, and a null result is replaced by a block's default state. The stair-shape
 * lookup returns a straight shape for a null state. actuallyGenerate logs a debug line when it
 * runs on a thread that looks like a worker. Each hook wraps its body in a catch-all, so a failure
 * in the snapshot path falls back to the driver's own result instead of throwing into generation.
 */
package org.galderen.lcmultithreaded.mixins;

import mcjty.lostcities.worldgen.ChunkDriver;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.StairsShape;

import org.galderen.lcmultithreaded.logging.LCLogger;
import org.galderen.lcmultithreaded.util.ChunkSnapshot;
import org.galderen.lcmultithreaded.util.SnapshotManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ChunkDriver.class, remap = false)
public class ChunkDriverMixin {

    /**
     * Runs before the original, and setting a return value here cancels the original call. So only
     * a null state is short-circuited to a straight shape, and any non-null state goes on to the
     * driver's own logic. The snapshot lookup ahead of that changes nothing.
     */
    @Inject(method = "getShapeProperty", at = @At("HEAD"), cancellable = true)
    private void lcmulti$guardNullBlockState(BlockState state, BlockPos pos,
            CallbackInfoReturnable<StairsShape> cir) {
        try {
            ChunkSnapshot snap = SnapshotManager.getSnapshot();
            if (snap != null && pos != null) {
                BlockState s = snap.getBlockState(pos);
                if (s != null) {
                    // Probes the snapshot state for property access; the result is not used
                    try {
                        s.getClass().getMethod("getValue", Property.class);
                    } catch (Throwable ignored) {
                    }
                }
            }
            // A null state yields the default shape
            if (state == null) {
                cir.setReturnValue(StairsShape.STRAIGHT);
            }
        } catch (Throwable ignored) {
            // fall back to safe default
            if (state == null) {
                cir.setReturnValue(StairsShape.STRAIGHT);
            }
        }
    }

    /**
     * Runs at each return of getBlock(BlockPos) and overrides the driver's answer. A non-null
     * snapshot state wins even when the driver found a block. Only when no snapshot state exists
     * is a null result replaced.
     */
    @Inject(method = "getBlock(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;", at = @At("RETURN"), cancellable = true)
    private void lcmulti$ensureNonNullBlockStateForPos(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        try {
            ChunkSnapshot snap = SnapshotManager.getSnapshot();
            if (snap != null && pos != null) {
                BlockState s = snap.getBlockState(pos);
                if (s != null) {
                    cir.setReturnValue(s);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
        // Reached when there is no snapshot, the position is null, the snapshot has no state
        // there, or the lookup threw. A non-null answer from the driver is kept as is.
        if (cir.getReturnValue() == null) {
            cir.setReturnValue(Blocks.f_50016_.m_49966_());
        }
    }

    @Inject(method = "getBlock(III)Lnet/minecraft/world/level/block/state/BlockState;", at = @At("RETURN"), cancellable = true)
    private void lcmulti$ensureNonNullBlockStateForInts(int x, int y, int z, CallbackInfoReturnable<BlockState> cir) {
        try {
            ChunkSnapshot snap = SnapshotManager.getSnapshot();
            if (snap != null) {
                // The snapshot is indexed by chunk-local x and z, so masking keeps the low four
                // bits: x = 37 gives 5 and x = -1 gives 15, while y is passed unchanged.
                BlockState s = snap.getBlockState(x & 15, y, z & 15);
                if (s != null) {
                    cir.setReturnValue(s);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
        if (cir.getReturnValue() == null) {
            cir.setReturnValue(Blocks.f_50016_.m_49966_());
        }
    }

    private static final ThreadLocal<Boolean> LCMULTI_REENTRY = ThreadLocal.withInitial(() -> Boolean.FALSE);

    // Does not change the control flow of actuallyGenerate; only logs when invoked
    // from a worker thread to aid debugging.
    @Inject(method = "actuallyGenerate", at = @At("HEAD"), cancellable = false)
    private void lcmulti$noteWorkerInvokeActuallyGenerate(CallbackInfo ci) {
        try {
            String tname = Thread.currentThread().getName();
            boolean looksLikeWorker = false;
            if (tname != null) {
                String tn = tname.toLowerCase();
                // Matching is on the lowercased name. The second rule flags any name lacking all
                // of server, main, render and client. So "Server thread" is not flagged, while
                // "Worker-Main-2" is flagged by the first rule, and "Chunk-IO" by the second.
                if (tn.contains("worker") || tn.contains("forkjoin") || tn.contains("pool")) looksLikeWorker = true;
                if (!tn.contains("server") && !tn.contains("main") && !tn.contains("render") && !tn.contains("client")) looksLikeWorker = true;
            }
            // If executed on a worker thread, log for later investigation but do NOT alter control flow.
            if (looksLikeWorker && LCLogger.isDebugEnabled()) {
                LCLogger.debug("actuallyGenerate invoked from worker thread '" + tname + "' \u2014 allowing original execution to preserve generation context");
            }
        } catch (Throwable ignored) {
        }
    }

}
