package org.galderen.lcmultithreaded.util;

/**
 * Key of a published snapshot; equal by value, so a lookup finds what another instance published.
 */
public record ChunkCoord(String dimension, int chunkX, int chunkZ) {
}
