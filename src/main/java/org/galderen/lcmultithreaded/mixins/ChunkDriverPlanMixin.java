/*
 * Defers the driver's block writes made during actuallyGenerate on worker-named threads. The head
 * hook gives the thread a fresh GenerationPlan, the setBlock redirect queues writes into it
 * instead of writing, and the return hook hands the queued changes to the server thread to apply.
 * CURRENT_PLAN is the only state the hooks share, and it is per thread, so a write is queued only
 * between the head and return hooks on the same thread. Threads without a plan write straight
 * through.
 */
package org.galderen.lcmultithreaded.mixins;

import java.lang.reflect.Method;

import mcjty.lostcities.worldgen.ChunkDriver;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.galderen.lcmultithreaded.async.GenerationPlan;
import org.galderen.lcmultithreaded.logging.LCLogger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "mcjty.lostcities.worldgen.ChunkDriver", remap = false)
public class ChunkDriverPlanMixin {
    private static final ThreadLocal<GenerationPlan> CURRENT_PLAN = new ThreadLocal<>();

    /**
     * Replaces the three-argument setBlock call made inside setBlock. When a plan is present, the
     * change is recorded and the real write is skipped. Otherwise, or if recording throws, the
     * public three-argument method is looked up and invoked by reflection, and a failure there is
     * only logged.
     */
    @Redirect(method = "setBlock", at = @At(value = "INVOKE", target = "Lmcjty/lostcities/worldgen/ChunkDriver;setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)V"))
    private void lcmulti$redirectSetBlock(ChunkDriver thiz, BlockPos pos, BlockState state, int flags) {
        try {
            GenerationPlan plan = CURRENT_PLAN.get();
            if (plan != null) {
                plan.add(pos, state, flags);
                return;
            }
        } catch (Throwable ignored) {
        }

        try {
            Method m = thiz.getClass().getMethod("setBlock", BlockPos.class, BlockState.class, int.class);
            m.setAccessible(true);
            m.invoke(thiz, pos, state, flags);
        } catch (Throwable t) {
            LCLogger.warn("Failed to call original setBlock: " + t.getMessage());
        }
    }

    @Inject(method = "actuallyGenerate", at = @At("HEAD"))
    private void lcmulti$beginPlan(CallbackInfo ci) {
        String tname = Thread.currentThread().getName();
        // This check is narrower than the one in ChunkDriverMixin: it has no "pool" match and no
        // fallback rule. So a thread named "pool-1-thread-1" gets no plan, and its writes go
        // straight through.
        boolean isWorker = tname != null && (tname.toLowerCase().contains("worker") || tname.toLowerCase().contains("forkjoin") || tname.toLowerCase().contains("prioritytaskpicker") || tname.toLowerCase().contains("dh-"));
        if (isWorker) {
            CURRENT_PLAN.set(new GenerationPlan());
        }
    }

    @Inject(method = "actuallyGenerate", at = @At("RETURN"))
    private void lcmulti$applyPlan(CallbackInfo ci) {
        GenerationPlan plan = CURRENT_PLAN.get();
        // With no plan on this thread, or nothing queued, the slot is just cleared and nothing is
        // scheduled.
        if (plan == null || plan.size() == 0) {
            CURRENT_PLAN.remove();
            return;
        }
        try {
            MinecraftServer server = LCLogger.getServer();
            if (server != null) {
                // The lambda captures plan itself, so removing the worker's thread-local right
                // after scheduling does not lose the changes. The worker does not wait for them to
                // be applied.
                server.execute(() -> {
                    try {
                        for (GenerationPlan.BlockChange bc : plan.getChanges()) {
                            // Each change has its own catch, so a failing write is logged and the
                            // rest still apply. The level is looked up again for every change,
                            // using the second lookup when the first yields null.
                            try {
                                ServerLevel level = server.m_129880_(Level.f_46428_);
                                if (level == null) level = server.m_129783_();
                                if (level != null) {
                                    level.m_7731_(bc.pos, bc.state, bc.flags);
                                }
                            } catch (Throwable t1) {
                                LCLogger.warn("Failed to apply block change: " + t1.getMessage());
                            }
                        }
                    } finally {
                        CURRENT_PLAN.remove();
                    }
                });
                // The plan is thread-local to this worker; detach it once handed to the server
                CURRENT_PLAN.remove();
            } else {
                LCLogger.warn("No server available to apply GenerationPlan; dropping plan to avoid unsafe writes");
                CURRENT_PLAN.remove();
            }
        } catch (Throwable t) {
            LCLogger.warn("Could not schedule plan apply: " + t.getMessage());
            CURRENT_PLAN.remove();
        }
    }
}
