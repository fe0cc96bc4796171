// Stand-in for the patched mod's ChunkDriver (not its code): reads and writes a region's blocks.
package mcjty.lostcities.worldgen;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.StairsShape;

public class ChunkDriver {
    private final WorldGenRegion region;
    // Blocks that actuallyGenerate writes, in the order they were put.
    public final Map<BlockPos, BlockState> pending = new LinkedHashMap<>();

    public ChunkDriver(WorldGenRegion region) {
        this.region = region;
    }

    // Stands first: a mixin's method = "setBlock" selects the first method of that name.
    public void setBlock(int x, int y, int z, BlockState state) {
        setBlock(new BlockPos(x, y, z), state, 3);
    }

    public void setBlock(BlockPos pos, BlockState state, int flags) {
        region.m_7731_(pos, state, flags);
    }

    public BlockState getBlock(BlockPos pos) {
        return region.m_8055_(pos);
    }

    public BlockState getBlock(int x, int y, int z) {
        return region.m_8055_(new BlockPos(x, y, z));
    }

    public StairsShape getShapeProperty(BlockState state, BlockPos pos) {
        return state.shape();
    }

    public void actuallyGenerate() {
        for (Map.Entry<BlockPos, BlockState> e : pending.entrySet()) {
            setBlock(e.getKey().x(), e.getKey().y(), e.getKey().z(), e.getValue());
        }
        pending.clear();
    }
}
