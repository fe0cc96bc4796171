// Stand-in host (not Forge's code): boots Mixin, weaves the patched mod's classes as the JVM loads
// them, constructs the @Mod classes that META-INF/mods.toml declares, and runs the generation of
// the chunks named on the command line once on a worker thread and once on the server thread.
package stubhost;

import java.io.File;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import mcjty.lostcities.setup.Config;
import mcjty.lostcities.worldgen.LostCityTerrainFeature;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;
import org.spongepowered.asm.service.MixinService;

public final class Start {
    public static final List<Object> MODS = new ArrayList<>();
    public static final Set<String> APPLIED = new TreeSet<>();
    private static final List<String> WOVEN = new CopyOnWriteArrayList<>();
    // The last weaving error: the JVM swallows it and loads the class unwoven.
    public static volatile Throwable failure;

    public static void boot() throws Exception {
        MixinBootstrap.init();
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        for (URL url : Collections.list(loader.getResources("META-INF/MANIFEST.MF"))) {
            try (InputStream in = url.openStream()) {
                String configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                if (configs != null) Mixins.addConfigurations(configs.split(","));
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, Phase.INIT);
        gotoPhase.invoke(null, Phase.DEFAULT);
        IMixinTransformer transformer = ((MixinHost) MixinService.getService()).createTransformer();
        ByteBuddyAgent.install().addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader l, String name, Class<?> c, ProtectionDomain d, byte[] bytes) {
                // Only classes under mcjty/ are offered to Mixin; under Forge, Mixin's transformer
                // sees every class the game's class loader defines, so a mixin aimed at another
                // package is not applied here.
                if (!name.startsWith("mcjty/")) return null;
                String className = name.replace('/', '.');
                try {
                    byte[] woven = transformer.transformClassBytes(className, className, bytes);
                    WOVEN.add(className);
                    return woven;
                } catch (Throwable t) {
                    failure = t;
                    t.printStackTrace();
                    return null;
                }
            }
        });
        Path root = Path.of(loader.getResource("META-INF/mods.toml").toURI()).resolve("../..").normalize();
        String toml = Files.readString(root.resolve("META-INF/mods.toml"));
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace(File.separatorChar, '.');
                Class<?> c = Class.forName(name.substring(0, name.length() - 6), false, loader);
                Mod mod = c.getAnnotation(Mod.class);
                // The mod id is found by a plain text search for modId="..." in mods.toml, so
                // other spacing or quoting is missed, whereas Forge parses the TOML file.
                if (mod != null && toml.contains("modId=\"" + mod.value() + "\"")) MODS.add(c.getConstructor().newInstance());
            }
        }
        System.out.println("mods constructed: " + MODS);
        transformer.audit(MixinEnvironment.getCurrentEnvironment());
        for (String name : WOVEN) {
            for (Method method : Class.forName(name, false, loader).getDeclaredMethods()) {
                MixinMerged merged = method.getAnnotation(MixinMerged.class);
                if (merged != null) APPLIED.add(merged.mixin());
            }
        }
        System.out.println("mixins applied: " + APPLIED + (failure == null ? "" : "; failed: " + failure));
    }

    public static void main(String[] args) throws Exception {
        boot();
        boolean noServer = List.of(args).contains("--no-server");
        MinecraftServer server = new MinecraftServer();
        ServerLifecycleHooks.currentServer = noServer ? null : server;
        ServerLevel overworld = server.m_129783_();
        WorldGenRegion region = new WorldGenRegion(overworld);
        System.out.println(noServer ? "no server running" : "server running");
        for (String arg : args) {
            if (arg.startsWith("--")) continue;
            String[] xz = arg.split(",");
            ChunkAccess chunk = new ChunkAccess(new ChunkPos(Integer.parseInt(xz[0]), Integer.parseInt(xz[1])));
            Thread worker = new Thread(() -> new LostCityTerrainFeature().generate(region, chunk), "Worker-Main-1");
            System.out.println("chunk " + arg + ", generate on " + worker.getName() + ":");
            worker.start();
            worker.join();
            server.runAndWait(() -> { });
            print("written (on the worker: directly; on Server thread: later, from its queued tasks)", overworld);
            System.out.println("chunk " + arg + ", generate on the server thread:");
            server.runAndWait(() -> new LostCityTerrainFeature().generate(region, chunk));
            print("written directly", overworld);
        }
        System.out.println("config: SELECTED_PROFILE='" + Config.SELECTED_PROFILE.get() + "' SELECTED_CUSTOM_JSON='"
                + Config.SELECTED_CUSTOM_JSON.get() + "' SELECTED_DIMENSION='" + Config.SELECTED_DIMENSION.get() + "'");
    }

    private static void print(String when, Level overworld) {
        System.out.println("  blocks " + when + ": " + (overworld.writes.isEmpty() ? "none" : overworld.writes));
        overworld.writes.clear();
    }
}
