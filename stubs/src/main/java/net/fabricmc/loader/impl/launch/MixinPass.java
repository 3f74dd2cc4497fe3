// Stand-in for Fabric Loader's mixin application: applies the mod's mixin configs to the compiled
// stand-in classes once, at build time, so the start and the tests run the transformed classes.
package net.fabricmc.loader.impl.launch;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinPass {
    private static final String MERGED = "org/spongepowered/asm/mixin/transformer/meta/MixinMerged";

    private MixinPass() {
    }

    public static void main(String[] args) throws Exception {
        Path classes = Path.of(args[0]);
        MixinBootstrap.init();
        // The side is always CLIENT here, whereas Fabric Loader sets it from the environment the
        // game is launched in.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Mixins.addConfiguration("tellenex.mixins.json");
        Mixins.addConfiguration("tellenex.client.mixins.json");
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = MixinStandInService.createTransformer();
        List<Path> targets;
        try (Stream<Path> files = Files.walk(classes.resolve("net/minecraft"))) {
            targets = files.filter(file -> file.toString().endsWith(".class")).toList();
        }
        int changed = 0;
        for (Path file : targets) {
            byte[] bytes = Files.readAllBytes(file);
            if (new String(bytes, StandardCharsets.ISO_8859_1).contains(MERGED)) {
                continue;
            }
            String name = classes.relativize(file).toString().replace('\\', '/').replace('/', '.');
            name = name.substring(0, name.length() - ".class".length());
            byte[] transformed = transformer.transformClassBytes(name, name, bytes);
            if (!Arrays.equals(transformed, bytes)) {
                Files.write(file, transformed);
                changed++;
            }
        }
        System.out.println("Mixins applied to " + changed + " stand-in classes");
    }
}
