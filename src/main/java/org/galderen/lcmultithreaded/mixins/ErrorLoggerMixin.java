/*
 * Intercepts the generator's error report. While no server is running, the message goes to the
 * "lostcities" logger with an "[LCMULTI-FIX]" prefix and the original report is cancelled. With a
 * server present, the original runs unchanged.
 */
package org.galderen.lcmultithreaded.mixins;

import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "mcjty.lostcities.worldgen.ErrorLogger", remap = false)
public class ErrorLoggerMixin {
    @Inject(method = "report", at = @At("HEAD"), cancellable = true)
    private static void lcmulti$guardReport(final String message, CallbackInfo ci) {
        try {
            // Any failure in this check leaves the original report to run.
            if (ServerLifecycleHooks.getCurrentServer() == null) {
                LogManager.getLogger("lostcities").warn("[LCMULTI-FIX] " + message);
                ci.cancel();
            }
        } catch (Throwable ignored) {
        }
    }
}
