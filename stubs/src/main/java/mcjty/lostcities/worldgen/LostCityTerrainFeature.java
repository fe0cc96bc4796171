// Stand-in for the patched mod's terrain feature (not its code): at each chunk's corner, y 64,
// puts stone where air is and stairs on anything else, then reads the corner back.
package mcjty.lostcities.worldgen;

import mcjty.lostcities.setup.Config;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.level.chunk.ChunkAccess;

public class LostCityTerrainFeature {
    public void generate(WorldGenRegion level, ChunkAccess chunk) {
        Config.getProfileForDimension("overworld");
        ChunkDriver driver = new ChunkDriver(level);
        BlockPos corner = new BlockPos(chunk.m_7697_().f_45578_ * 16, 64, chunk.m_7697_().f_45579_ * 16);
        BlockState before = driver.getBlock(corner);
        driver.pending.put(corner, before == Blocks.f_50016_.m_49966_()
                ? new BlockState("stone", StairsShape.STRAIGHT) : new BlockState("stairs", StairsShape.OUTER_LEFT));
        driver.actuallyGenerate();
        System.out.println("  " + Thread.currentThread().getName() + " read " + corner + ": " + before.name()
                + " before generating, " + driver.getBlock(corner.x(), 64, corner.z()).name() + " after");
    }
}
