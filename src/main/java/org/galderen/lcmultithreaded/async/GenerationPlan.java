/*
 * Keeps each add as a BlockChange with final fields in one ArrayList, so list order is call order.
 * getChanges returns that live list rather than a copy, and nothing is synchronized, so a plan
 * must be fully filled before another thread reads it.
 */
package org.galderen.lcmultithreaded.async;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block writes recorded on a worker thread, to be applied later on the server thread in the
 * order they were recorded.
 */
public final class GenerationPlan {
    public static final class BlockChange {
        public final BlockPos pos;
        public final BlockState state;
        public final int flags;

        /**
         * Package-private, so changes are made only through add.
         */
        BlockChange(BlockPos pos, BlockState state, int flags) {
            this.pos = pos;
            this.state = state;
            this.flags = flags;
        }
    }

    private final List<BlockChange> changes = new ArrayList<>();

    public void add(BlockPos pos, BlockState state, int flags) {
        changes.add(new BlockChange(pos, state, flags));
    }

    public int size() {
        return changes.size();
    }

    public List<BlockChange> getChanges() {
        return changes;
    }
}
