package org.galderen.lcmultithreaded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;

import mcjty.lostcities.setup.Config;
import mcjty.lostcities.worldgen.ChunkDriver;
import mcjty.lostcities.worldgen.ErrorLogger;
import mcjty.lostcities.worldgen.LostCityTerrainFeature;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.galderen.lcmultithreaded.util.ChunkCoord;
import org.galderen.lcmultithreaded.util.ChunkSnapshot;
import org.galderen.lcmultithreaded.util.SnapshotManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubhost.Start;

/**
 * The jobs of ../shared/JOBS.md, run through the mixins as the stand-in host wove them.
 */
class JobsTest {
    /**
     * BlockState is a record, so these equal any state of the same name and shape; AIR is the
     * single default state that air's Block holds, hence assertSame where a read must give air.
     */
    private static final BlockState STONE = new BlockState("stone", StairsShape.STRAIGHT);
    private static final BlockState DIRT = new BlockState("dirt", StairsShape.STRAIGHT);
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    private final MinecraftServer server = new MinecraftServer();
    private final ServerLevel level = server.m_129783_();
    private final WorldGenRegion region = new WorldGenRegion(level);
    private final ChunkDriver driver = new ChunkDriver(region);
    private final ChunkAccess chunk = new ChunkAccess(new ChunkPos(3, -2));
    /**
     * Chunk (3, -2) starts at x 3 * 16 = 48 and z -2 * 16 = -32, and LostCityTerrainFeature works
     * at y 64, so this is the block each generate call reads and writes.
     */
    private final BlockPos corner = new BlockPos(48, 64, -32);

    @BeforeEach
    void startServer() {
        // Some tests null the static server, so each test restores it; clear removes a snapshot
        // left on this thread, which getBlock would otherwise prefer.
        ServerLifecycleHooks.currentServer = server;
        SnapshotManager.clear();
    }

    private static void on(String thread, Runnable task) throws Exception {
        FutureTask<Void> run = new FutureTask<>(task, null);
        new Thread(run, thread).start();
        // get waits for the thread, so its effects are visible here, and rethrows a failure inside
        // the task, failed assertions included, so the calling test fails.
        run.get();
    }

    private static StringWriter log(String logger) {
        StringWriter out = new StringWriter();
        // With no layout, log4j writes each message followed by a line separator, so the captured
        // text holds one message per line, which the line-break checks below rely on.
        WriterAppender appender = WriterAppender.createAppender(null, null, out, "test" + System.nanoTime(), false, true);
        appender.start();
        ((Logger) LogManager.getLogger(logger)).addAppender(appender);
        return out;
    }

    private static ChunkSnapshot snapshot(int x, int y, int z, BlockState state) {
        // Packs x and z (0 to 15) with y as (y << 8) | (z << 4) | x; (13, 64, 5) gives 16384 + 80
        // + 13 = 16477.
        return new ChunkSnapshot("overworld", 0, 0, Map.of((y << 8) | (z << 4) | x, state));
    }

    @Test
    void modLoadsWithAllMixinsApplied() {
        assertNull(Start.failure);
        assertTrue(Start.MODS.stream().anyMatch(mod -> mod instanceof LCMultithreaded));
        String mixins = "org.galderen.lcmultithreaded.mixins.";
        assertEquals(Set.of(mixins + "ChunkDriverMixin", mixins + "ChunkDriverPlanMixin", mixins + "ConfigMixin",
                mixins + "ErrorLoggerMixin", mixins + "LostCityTerrainFeatureMixin"), Start.APPLIED);
    }

    @Test
    void shapeOfANullStateIsStraight() {
        assertEquals(StairsShape.STRAIGHT, driver.getShapeProperty(null, corner));
        assertEquals(StairsShape.OUTER_LEFT, driver.getShapeProperty(new BlockState("stairs", StairsShape.OUTER_LEFT), corner));
    }

    @Test
    void blockReadByPositionPrefersTheSnapshotAndIsNeverNull() {
        level.m_7731_(corner, STONE, 3);
        assertEquals(STONE, driver.getBlock(corner));
        // The level holds null at y 65, yet getBlock must give the AIR instance.
        assertSame(AIR, driver.getBlock(new BlockPos(48, 65, -32)));
        // 48 and -32 both have 0 in their low four bits, so snapshot block (0, 64, 0) is the
        // corner and its DIRT wins over the level's STONE.
        SnapshotManager.setSnapshot(snapshot(0, 64, 0, DIRT));
        assertEquals(DIRT, driver.getBlock(corner));
        assertSame(AIR, driver.getBlock(new BlockPos(48, 65, -32)));
    }

    @Test
    void blockReadByCoordinatesWrapsIntoTheSnapshot() {
        SnapshotManager.setSnapshot(snapshot(13, 64, 5, DIRT));
        // -3 & 15 = 13 and 37 & 15 = 5, so this reads the snapshot's (13, 64, 5) although the
        // snapshot is for chunk 0,0.
        assertEquals(DIRT, driver.getBlock(-3, 64, 37));
        assertSame(AIR, driver.getBlock(-3, 65, 37));
        level.m_7731_(new BlockPos(-3, 65, 37), STONE, 3);
        assertEquals(STONE, driver.getBlock(-3, 65, 37));
    }

    @Test
    void actuallyGenerateOnAWorkerIsNotedAndStillWrites() throws Exception {
        StringWriter log = log("lcmultithreaded");
        driver.pending.put(corner, STONE);
        on("chunk loader", driver::actuallyGenerate);
        // The first run cleared pending, so this writes nothing, and a thread merely named Server
        // thread must not be logged as a worker.
        on("Server thread", driver::actuallyGenerate);
        assertEquals(List.of(corner + " = stone on chunk loader"), level.writes);
        assertTrue(log.toString().contains("actuallyGenerate invoked from worker thread 'chunk loader'"));
        assertFalse(log.toString().contains("'Server thread'"));
    }

    @Test
    void workerWritesAreAppliedInOrderOnTheServerThread() throws Exception {
        StringWriter log = log("lcmultithreaded");
        BlockPos failing = new BlockPos(1, 1, 1);
        BlockPos last = new BlockPos(2, 2, 2);
        driver.pending.put(corner, STONE);
        // Applying a null state throws, as the level's ConcurrentHashMap rejects null values; that
        // failure must be logged while the other writes still land, in insertion order.
        driver.pending.put(failing, null);
        driver.pending.put(last, DIRT);
        on("Worker-Main-1", driver::actuallyGenerate);
        server.runAndWait(() -> { });
        assertEquals(List.of(corner + " = stone on Server thread", last + " = dirt on Server thread"), level.writes);
        assertTrue(log.toString().contains("Failed to apply block change"));
    }

    @Test
    void withoutAServerTheWorkerPlanAndPrecomputeAreDropped() throws Exception {
        ServerLifecycleHooks.currentServer = null;
        StringWriter log = log("lcmultithreaded");
        on("Worker-Main-1", () -> new LostCityTerrainFeature().generate(region, chunk));
        assertEquals(List.of(), level.writes);
        // With no server nothing is handed over: no write reaches the level, and both the skipped
        // precompute and the dropped plan are logged.
        assertTrue(log.toString().contains("No server available to schedule snapshot precompute; skipping"));
        assertTrue(log.toString().contains("dropping plan"));
    }

    @Test
    void workerNamesDeferWritesAndOtherNamesWriteDirectly() throws Exception {
        StringWriter log = log("lcmultithreaded");
        for (String worker : List.of("Worker-Main-1", "ForkJoinPool-main-1", "DH-Server-1", "PriorityTaskPicker-Main")) {
            level.writes.clear();
            on(worker, () -> new LostCityTerrainFeature().generate(region, chunk));
            server.runAndWait(() -> { });
            assertTrue(level.writes.stream().allMatch(w -> w.endsWith("on Server thread")), worker + ": " + level.writes);
            // The trailing line break checks that the message ends right after the name.
            assertTrue(log.toString().contains("instead of worker thread: " + worker + "\n"), worker);
        }
        level.writes.clear();
        // The loop left a non-air block at the corner, so stairs are put; on chunk loader they are
        // written on that thread, though the message is logged for it too.
        on("chunk loader", () -> new LostCityTerrainFeature().generate(region, chunk));
        assertEquals(List.of(corner + " = stairs on chunk loader"), level.writes);
        assertTrue(log.toString().contains("instead of worker thread: chunk loader"));
    }

    @Test
    void configSelectionIsNotWrittenFromGeneration() {
        Config.getProfileForDimension("the_nether");
        assertEquals("the_nether", Config.SELECTED_DIMENSION.get());
        assertEquals("", Config.SELECTED_PROFILE.get());
        assertEquals("", Config.SELECTED_CUSTOM_JSON.get());
    }

    @Test
    void errorReportWithoutAServerIsOnlyLogged() throws Exception {
        StringWriter log = log("lostcities");
        ServerLifecycleHooks.currentServer = null;
        ErrorLogger.report("no server");
        ServerLifecycleHooks.currentServer = server;
        ErrorLogger.report("with server");
        server.runAndWait(() -> { });
        // The serverless report is logged at once with the prefix, the other queued and logged
        // unchanged after the drain; dropping carriage returns keeps this independent of the line
        // separator.
        assertEquals("[LCMULTI-FIX] no server\nwith server\n", log.toString().replace("\r", ""));
    }

    @Test
    void workersPrecomputeFromTheServerThreadsCaptureAndOtherThreadsInline() throws Exception {
        level.m_7731_(corner, STONE, 3);
        ChunkSnapshot[] onWorker = new ChunkSnapshot[1];
        on("Worker-Main-1", () -> {
            new LostCityTerrainFeature().generate(region, chunk);
            onWorker[0] = SnapshotManager.getSnapshot();
        });
        // The worker keeps its snapshot after generating; it holds the level's stone at local (0,
        // 64, 0), and no snapshot stays published for the chunk.
        assertEquals(STONE, onWorker[0].getBlockState(0, 64, 0));
        assertNull(SnapshotManager.fetchPublished(new ChunkCoord("overworld", 3, -2)));

        server.runAndWait(() -> { });
        level.m_7731_(corner, DIRT, 3);
        // With dirt now at the corner, generating on the server thread writes stairs directly,
        // while that long-lived thread's snapshot, captured before the write, still gives dirt to
        // getBlock.
        server.runAndWait(() -> new LostCityTerrainFeature().generate(region, chunk));
        assertEquals("stairs", level.m_8055_(corner).name());
        server.runAndWait(() -> assertEquals(DIRT, driver.getBlock(corner)));
    }

    @Test
    void snapshotCapturesTheChunkColumns() {
        level.m_7731_(new BlockPos(51, 319, -27), STONE, 3);
        level.m_7731_(new BlockPos(51, 320, -27), STONE, 3);
        level.m_7731_(new BlockPos(64, 70, -27), STONE, 3);
        level.m_7731_(new BlockPos(51, -64, -27), STONE, 3);
        ChunkSnapshot snap = ChunkSnapshot.capture(region, chunk);
        // Chunk (3, -2) spans x 48 to 63 and z -32 to -17, so (51, y, -27) is local (3, y, 5); y
        // 320 is outside the captured column and x 64 belongs to the next chunk, so both read
        // null.
        assertEquals(STONE, snap.getBlockState(3, -64, 5));
        assertEquals(STONE, snap.getBlockState(3, 319, 5));
        // The BlockPos form wraps x as well: -13 & 15 = 3.
        assertEquals(STONE, snap.getBlockState(new BlockPos(-13, 319, 5)));
        assertNull(snap.getBlockState(3, 320, 5));
        assertNull(snap.getBlockState(0, 70, 5));
        assertEquals(new ChunkCoord("overworld", 3, -2), new ChunkCoord(snap.dimension(), snap.chunkX(), snap.chunkZ()));
    }

    @Test
    void snapshotsAreKeptPerThreadAndPublishedByChunk() throws Exception {
        ChunkSnapshot snap = snapshot(0, 0, 0, STONE);
        SnapshotManager.setSnapshot(snap);
        on("other", () -> assertNull(SnapshotManager.getSnapshot()));
        assertSame(snap, SnapshotManager.getSnapshot());
        SnapshotManager.clear();
        assertNull(SnapshotManager.getSnapshot());

        ChunkCoord coord = new ChunkCoord("overworld", 7, 7);
        // Nothing is published yet, so the wait ends at its timeout with null.
        assertNull(SnapshotManager.waitForPublished(coord, 20));
        CompletableFuture.runAsync(() -> {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Published from another thread under a distinct but equal key; waiting finds it, and
            // it stays until removePublished.
            SnapshotManager.publish(new ChunkCoord("overworld", 7, 7), snap);
        });
        assertSame(snap, SnapshotManager.waitForPublished(coord, 5000));
        assertSame(snap, SnapshotManager.fetchPublished(coord));
        SnapshotManager.removePublished(coord);
        assertNull(SnapshotManager.fetchPublished(coord));
    }
}
