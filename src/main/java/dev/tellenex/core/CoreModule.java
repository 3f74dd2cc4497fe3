/*
 * Loads tellenex.json from the Fabric config directory through TellenexConfigLoader and publishes
 * the result in the shared service registry under TellenexConfig.class. Modules that read the
 * config must be initialized after this one.
 */
package dev.tellenex.core;

import net.fabricmc.loader.api.FabricLoader;

public final class CoreModule implements TellenexModule {
    @Override
    public String id() {
        return "core";
    }

    @Override
    public void initialize(ModuleContext context) {
        TellenexConfig config = TellenexConfigLoader.load(
                FabricLoader.getInstance().getConfigDir().resolve("tellenex.json"),
                context.logger());
        context.services().register(TellenexConfig.class, config);
        context.logger().info("Initialized Tellenex module: {}", id());
    }
}
