package org.galderen.lcmultithreaded;

import net.minecraftforge.fml.common.Mod;

/**
 * The class Forge loads; the mixins are applied from the config that the jar's manifest names.
 */
@Mod("lcmultithreaded")
public class LCMultithreaded {
}
