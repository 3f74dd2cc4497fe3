/*
 * Sets up the disease module. Initialization loads the effect and item classes, builds the
 * outbreak service from the radiation and sit services, publishes it in the shared registry, hooks
 * its callbacks, then registers the outbreak event definition with the event manager.
 */
package dev.tellenex.disease;

import dev.tellenex.core.TellenexModule;
import dev.tellenex.core.ModuleContext;
import dev.tellenex.cosmos.RadiationService;
import dev.tellenex.events.EventManager;
import dev.tellenex.social.SitService;

import java.util.List;

/** Registers disease semantics, contact transmission, radiation sickness, and outbreaks. */
public final class DiseaseModule implements TellenexModule {
    @Override
    public String id() {
        return "disease";
    }

    @Override
    public List<String> dependencies() {
        return List.of("core", "events", "cosmos", "social");
    }

    @Override
    public void initialize(ModuleContext context) {
        DiseaseEffects.register();
        DiseaseItems.register();
        DiseaseOutbreakService outbreak = new DiseaseOutbreakService(
                context.services().require(RadiationService.class),
                context.services().require(SitService.class));
        // The event definition and medicine item look up this service in the registry, so it is
        // registered before anything that can call them.
        context.services().register(DiseaseOutbreakService.class, outbreak);
        outbreak.registerCallbacks();
        context.services().require(EventManager.class).registerDefinition(new DiseaseOutbreakEventDefinition());
        context.logger().info("Initialized Tellenex module: {}", id());
    }
}
