/*
 * Fabric entry point that registers the disaster blocks and items, starts the runtime through the
 * bootstrap and logs how many modules are active. The runtime is kept in a static field read
 * through a guarded accessor, and a helper builds identifiers in the mod's namespace.
 */
package dev.tellenex;

import dev.tellenex.core.TellenexBootstrap;
import dev.tellenex.core.TellenexRuntime;
import dev.tellenex.disasters.DisasterBlocks;
import dev.tellenex.disasters.DisasterItems;

import net.fabricmc.api.ModInitializer;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Tellenex implements ModInitializer {
    public static final String MOD_ID = "tellenex";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static TellenexRuntime runtime;

    @Override
    public void onInitialize() {
        DisasterBlocks.register();
        DisasterItems.register();
        runtime = TellenexBootstrap.start(LOGGER);
        LOGGER.info("Tellenex initialized with {} modules", runtime.modules().activeModuleIds().size());
    }

    public static TellenexRuntime runtime() {
        // Null until onInitialize has run, so early callers fail loudly instead of receiving null.
        if (runtime == null) {
            throw new IllegalStateException("Tellenex has not been initialized yet");
        }
        return runtime;
    }

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
