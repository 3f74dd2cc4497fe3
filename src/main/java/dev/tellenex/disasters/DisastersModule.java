/*
 * Builds and wires the atmospheric and disaster services for the disasters module during
 * initialization. Every service is registered in the shared service registry, and most also
 * register their own callbacks and an event definition for the event manager. The order matters
 * where services depend on each other: weather is created before storm and blood rain, which
 * receive it, and flood is created before storm. The blood rain admin commands are bound to the
 * same progression, weather and blood rain instances created here.
 */
package dev.tellenex.disasters;

import dev.tellenex.core.TellenexModule;
import dev.tellenex.core.ModuleContext;
import dev.tellenex.events.EventManager;
import dev.tellenex.story.StoryArcService;
import dev.tellenex.world.OceanBoundaryService;

import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

public final class DisastersModule implements TellenexModule {
    @Override
    public String id() {
        return "disasters";
    }

    @Override
    public List<String> dependencies() {
        return List.of("core", "events", "climate", "world", "story");
    }

    @Override
    public void initialize(ModuleContext context) {
        EventManager eventManager = context.services().require(EventManager.class);

        // Progression depends on the story arc service, so that service has to be registered by
        // the time this module initializes.
        AtmosphericProgressionService progression = new AtmosphericProgressionService(
                context.services().require(StoryArcService.class),
                eventManager);
        context.services().register(AtmosphericProgressionService.class, progression);

        AtmosphericWeatherService weather = new AtmosphericWeatherService(eventManager);
        context.services().register(AtmosphericWeatherService.class, weather);
        // Weather callbacks are registered before any service that uses weather is created.
        weather.registerCallbacks();

        NavigationInterferenceService interference = new NavigationInterferenceService(eventManager);
        context.services().register(NavigationInterferenceService.class, interference);

        SandstormService sandstorm = new SandstormService();
        context.services().register(SandstormService.class, sandstorm);
        sandstorm.registerCallbacks();
        eventManager.registerDefinition(new SandstormEventDefinition());
        context.logger().info("Registered event definition: {}", "sandstorm");

        FloodService flood = new FloodService(eventManager);
        context.services().register(FloodService.class, flood);
        flood.registerCallbacks();
        eventManager.registerDefinition(new FloodEventDefinition());
        context.logger().info("Registered event definition: {}", "flood");

        // Storm receives the flood, ocean boundary and weather services.
        StormService storm = new StormService(
                flood,
                context.services().require(OceanBoundaryService.class),
                weather);
        context.services().register(StormService.class, storm);
        storm.registerCallbacks();
        eventManager.registerDefinition(new StormEventDefinition());
        context.logger().info("Registered event definition: {}", "storm");

        MagneticStormService magneticStorm = new MagneticStormService();
        context.services().register(MagneticStormService.class, magneticStorm);
        magneticStorm.registerCallbacks();
        eventManager.registerDefinition(new MagneticStormEventDefinition());
        context.logger().info("Registered event definition: {}", "magnetic_storm");

        BloodRainService bloodRain = new BloodRainService(eventManager, weather);
        context.services().register(BloodRainService.class, bloodRain);
        bloodRain.registerCallbacks();
        eventManager.registerDefinition(new BloodRainEventDefinition());
        context.logger().info("Registered event definition: {}", "blood_rain");
        // The callback runs whenever commands are registered, capturing the instances built above
        // rather than looking them up again.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> AtmosphericCommands.register(
                dispatcher,
                eventManager,
                progression,
                weather,
                bloodRain));

        EarthquakeService earthquake = new EarthquakeService(eventManager);
        context.services().register(EarthquakeService.class, earthquake);
        earthquake.registerCallbacks();
        eventManager.registerDefinition(new EarthquakeEventDefinition());
        context.logger().info("Registered event definition: {}", EarthquakeEventDefinition.ID);

        context.logger().info("Initialized Tellenex module: {}", id());
    }
}
