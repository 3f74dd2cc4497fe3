/*
 * Wires the cosmos module: it names its id and the modules it depends on, then initialize
 * registers content, builds each service, and hooks that service's callbacks. Every service is
 * registered in the shared registry before its registerCallbacks runs, and services built from
 * others receive them through require. A single HostileNightService is handed to both the eclipse
 * and endless-night services, so they share its state. Event definitions are registered last, once
 * every service they look up by class already exists.
 */
package dev.tellenex.cosmos;

import dev.tellenex.core.TellenexConfig;
import dev.tellenex.core.TellenexModule;
import dev.tellenex.core.ModuleContext;
import dev.tellenex.events.EventManager;
import dev.tellenex.mixin.EntityTypeAccessor;
import dev.tellenex.story.StoryArcService;
import dev.tellenex.world.SeasonProgressService;

import java.util.List;

import net.minecraft.world.entity.EntityTypes;

public final class CosmosModule implements TellenexModule {
    @Override
    public String id() {
        return "cosmos";
    }

    @Override
    public List<String> dependencies() {
        return List.of("core", "events", "world", "climate", "story");
    }

    @Override
    public void initialize(ModuleContext context) {
        // These calls trigger static initialisation of the content classes, so blocks, items and
        // the effect enter their registries during module init. CosmosItems.register also adds the
        // creative-tab listeners.
        CosmosBlocks.register();
        CosmosItems.register();
        CosmosEffects.register();
        ((EntityTypeAccessor) EntityTypes.FALLING_BLOCK).tellenex$setClientTrackingRange(64);
        // Registered before its callbacks are hooked, so any later lookup by class, such as the
        // dosimeter's, finds this same instance.
        RadiationService radiation = new RadiationService();
        context.services().register(RadiationService.class, radiation);
        radiation.registerCallbacks();
        MeteorOmenService meteorOmens = new MeteorOmenService(context.services().require(StoryArcService.class));
        context.services().register(MeteorOmenService.class, meteorOmens);
        meteorOmens.registerCallbacks();
        EndPortalRitualService endPortalRitual = new EndPortalRitualService(
                context.services().require(StoryArcService.class),
                context.services().require(SeasonProgressService.class)
        );
        context.services().register(EndPortalRitualService.class, endPortalRitual);
        endPortalRitual.registerCallbacks();
        MeteorShowerService meteorShower = new MeteorShowerService(
                context.services().require(TellenexConfig.class).cosmos(),
                context.services().require(StoryArcService.class),
                context.services().require(EventManager.class)
        );
        context.services().register(MeteorShowerService.class, meteorShower);
        meteorShower.registerCallbacks();
        // Built before the eclipse and endless-night services because both take this one instance.
        // Their threat updates and spawn waves therefore go through shared state.
        HostileNightService hostileNight = new HostileNightService();
        context.services().register(HostileNightService.class, hostileNight);
        hostileNight.registerCallbacks();
        EclipseService eclipse = new EclipseService(hostileNight);
        context.services().register(EclipseService.class, eclipse);
        eclipse.registerCallbacks();
        EndlessNightService endlessNight = new EndlessNightService(hostileNight);
        context.services().register(EndlessNightService.class, endlessNight);
        endlessNight.registerCallbacks();
        // Added after all services exist, because the definitions' callbacks look the services up
        // by class at run time.
        context.services().require(EventManager.class).registerDefinition(new MeteorShowerEventDefinition());
        context.services().require(EventManager.class).registerDefinition(new EclipseEventDefinition());
        context.services().require(EventManager.class).registerDefinition(new EndlessNightEventDefinition());
        context.logger().info("Initialized Tellenex module: {}", id());
    }
}
