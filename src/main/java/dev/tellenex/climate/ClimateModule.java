/*
 * Wires the climate feature into the module host. It registers effects, blocks and items, then
 * builds the temperature, tracker, player-state, blizzard and forecast services from config and
 * the story-arc service, and publishes each one in the shared service registry. It also adds the
 * cold wave, blizzard and heat wave event definitions and hooks server callbacks. Construction
 * order matters because later objects take earlier ones as constructor arguments.
 */
package dev.tellenex.climate;

import dev.tellenex.core.TellenexConfig;
import dev.tellenex.core.TellenexModule;
import dev.tellenex.core.ModuleContext;
import dev.tellenex.events.EventManager;
import dev.tellenex.story.StoryArcService;
import dev.tellenex.world.ColdArcResourceService;

import java.util.List;

public final class ClimateModule implements TellenexModule {
    @Override
    public String id() {
        return "climate";
    }

    @Override
    public List<String> dependencies() {
        // initialize calls require for TellenexConfig, StoryArcService and EventManager, so those
        // services must already be in the registry when it runs.
        return List.of("core", "events", "story", "world");
    }

    @Override
    public void initialize(ModuleContext context) {
        TellenexEffects.register();
        ClimateBlocks.register();
        ClimateItems.register();
        TellenexConfig.Climate config = context.services().require(TellenexConfig.class).climate();
        StoryArcService storyArcs = context.services().require(StoryArcService.class);
        WorldTemperatureService temperature = new WorldTemperatureService(
                config.normalEnvironmentCelsius(),
                storyArcs,
                config.hazardsRequireActiveArc()
        );
        context.services().register(WorldTemperatureService.class, temperature);
        ColdArcResourceService coldResources = new ColdArcResourceService(storyArcs, temperature);
        coldResources.registerCallbacks();
        context.services().register(ColdArcResourceService.class, coldResources);
        ClimateIceTracker iceTracker = new ClimateIceTracker();
        context.services().register(ClimateIceTracker.class, iceTracker);
        ClimateSnowTracker snowTracker = new ClimateSnowTracker();
        context.services().register(ClimateSnowTracker.class, snowTracker);
        PlayerClimateStateService playerClimate = new PlayerClimateStateService(config.normalBodyCelsius());
        context.services().register(PlayerClimateStateService.class, playerClimate);
        BlizzardStateService blizzard = new BlizzardStateService();
        context.services().register(BlizzardStateService.class, blizzard);
        TellenexConfig.EventCore eventConfig = context.services().require(TellenexConfig.class).events();
        // Random blizzard forecasting is on only when the events config allows both automatic
        // minor events and random blizzards; either flag false turns it off.
        BlizzardForecastService forecast = new BlizzardForecastService(
                eventConfig.allowAutomaticMinorEvents() && eventConfig.allowRandomBlizzards()
        );
        context.services().register(BlizzardForecastService.class, forecast);
        context.services().require(EventManager.class).registerDefinition(new ColdWaveEventDefinition());
        context.services().require(EventManager.class).registerDefinition(new BlizzardEventDefinition());
        context.services().require(EventManager.class).registerDefinition(new HeatWaveEventDefinition());
        ClimateServerIntegration integration = new ClimateServerIntegration(
                temperature,
                iceTracker,
                snowTracker,
                playerClimate,
                blizzard,
                storyArcs,
                config
        );
        context.services().register(ClimateServerIntegration.class, integration);
        // Callbacks are hooked only after the integration is published in the registry.
        integration.registerCallbacks();

        // The auto-scheduler gets the same temperature, blizzard-state and forecast instances as
        // the integration, so each sees state changes the other makes.
        BlizzardAutoScheduler autoScheduler = new BlizzardAutoScheduler(
                context.services().require(EventManager.class),
                temperature,
                blizzard,
                forecast,
                eventConfig,
                storyArcs
        );
        context.services().register(BlizzardAutoScheduler.class, autoScheduler);
        autoScheduler.registerCallbacks();
        context.logger().info("Initialized Tellenex module: {}", id());
    }
}
