// Stand-in for Minecraft's Level (not the game's code): the blocks set on it, null where none is,
// and a log of each write with the thread that made it.
package net.minecraft.world.level;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;

public class Level {
    public static final ResourceKey<Level> f_46428_ = new ResourceKey<>();
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    public final List<String> writes = new CopyOnWriteArrayList<>();

    /**
     * An unset position gives null here; Minecraft's Level gives an air state there instead.
     */
    public BlockState m_8055_(BlockPos pos) {
        return blocks.get(pos);
    }

    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        blocks.put(pos, state);
        writes.add(pos + " = " + state.name() + " on " + Thread.currentThread().getName());
        return true;
    }
}
