/*
 * Wires the campfire feature into the module system. It reads the campfire section of the shared
 * config, publishes it for static readers, and then registers the service and hooks its events.
 */
package dev.tellenex.campfire;

import dev.tellenex.core.TellenexConfig;
import dev.tellenex.core.TellenexModule;
import dev.tellenex.core.ModuleContext;

import java.util.List;

public final class CampfireModule implements TellenexModule {
    @Override
    public String id() {
        return "campfires";
    }

    @Override
    public List<String> dependencies() {
        return List.of("core");
    }

    @Override
    public void initialize(ModuleContext context) {
        TellenexConfig.Campfires config = context.services().require(TellenexConfig.class).campfires();
        // The static runtime gets the loaded values before the service is built, so later static
        // lookups no longer see the built-in defaults.
        CampfireRuntime.configure(config);

        CampfireService service = new CampfireService(config);
        context.services().register(CampfireService.class, service);
        // The service goes into the registry before its event callbacks are hooked.
        service.registerCallbacks();
        context.logger().info("Initialized Tellenex module: {}", id());
    }
}
