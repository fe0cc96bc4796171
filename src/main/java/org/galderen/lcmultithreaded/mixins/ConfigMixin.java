/*
 * Stops getProfileForDimension from writing to the Config class's SELECTED_PROFILE and
 * SELECTED_CUSTOM_JSON values while letting every other set call through. The static block
 * captures those two value objects once by reflection, and the redirect compares each set target
 * against them by identity.
 */
package org.galderen.lcmultithreaded.mixins;

import java.lang.reflect.Field;

import net.minecraftforge.common.ForgeConfigSpec;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "mcjty.lostcities.setup.Config", remap = false)
public class ConfigMixin {

    private static ForgeConfigSpec.ConfigValue<?> SELECTED_PROFILE_REF = null;
    private static ForgeConfigSpec.ConfigValue<?> SELECTED_CUSTOM_JSON_REF = null;

    static {
        // If either field is missing, inaccessible or not a ConfigValue, its reference stays null,
        // no real config value matches it, and sets to that setting pass through.
        try {
            Class<?> cfg = Class.forName("mcjty.lostcities.setup.Config");
            Field f1 = cfg.getDeclaredField("SELECTED_PROFILE");
            Field f2 = cfg.getDeclaredField("SELECTED_CUSTOM_JSON");
            f1.setAccessible(true);
            f2.setAccessible(true);
            Object v1 = f1.get(null);
            Object v2 = f2.get(null);
            if (v1 instanceof ForgeConfigSpec.ConfigValue) {
                SELECTED_PROFILE_REF = (ForgeConfigSpec.ConfigValue<?>) v1;
            }
            if (v2 instanceof ForgeConfigSpec.ConfigValue) {
                SELECTED_CUSTOM_JSON_REF = (ForgeConfigSpec.ConfigValue<?>) v2;
            }
        } catch (Throwable ignored) {
        }
    }

    @Redirect(method = "getProfileForDimension", at = @At(value = "INVOKE", target = "Lnet/minecraftforge/common/ForgeConfigSpec$ConfigValue;set(Ljava/lang/Object;)V"))
    private static void lcmulti$guardConfigSet(ForgeConfigSpec.ConfigValue instance, Object value) {
        try {
            // This is an identity check, so a different ConfigValue object is still written even
            // if it holds an equal value.
            if (instance == SELECTED_PROFILE_REF || instance == SELECTED_CUSTOM_JSON_REF) {
                return;
            }
        } catch (Throwable ignored) {
        }
        instance.set(value);
    }
}
