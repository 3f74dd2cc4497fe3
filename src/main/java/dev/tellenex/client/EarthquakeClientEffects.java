package dev.tellenex.client;

import dev.tellenex.disasters.EarthquakeModel;
import dev.tellenex.events.EventAreaModel;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

/**
 * Turns earthquake events around the player into a camera shake, scaled by the accessibility
 * shake setting. CameraEarthquakeMixin adds the offsets to the camera rotation.
 */
public final class EarthquakeClientEffects {
    /**
     * Rises at 0.05 per tick and settles at 0.03, so 0 to 1 takes 20 ticks and back about 34.
     */
    private static final double FADE_IN_PER_TICK = 0.05;
    private static final double FADE_OUT_PER_TICK = 0.03;

    private static double intensity;
    private static float yawOffset;
    private static float pitchOffset;

    private EarthquakeClientEffects() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(EarthquakeClientEffects::tick);
    }

    public static float yawOffsetDegrees() {
        return yawOffset;
    }

    public static float pitchOffsetDegrees() {
        return pitchOffset;
    }

    public static void reset() {
        intensity = 0.0;
        yawOffset = 0.0F;
        pitchOffset = 0.0F;
    }

    private static void tick(Minecraft client) {
        if (client.level == null || client.player == null) {
            reset();
            return;
        }
        // While paused the camera holds still but the intensity is kept.
        if (client.isPaused()) {
            yawOffset = 0.0F;
            pitchOffset = 0.0F;
            return;
        }
        long gameTick = client.level.getGameTime();
        String dimensionId = client.level.dimension().identifier().toString();
        // The strongest earthquake whose area holds the player sets the target; none gives 0.
        double target = TellenexClient.eventState().snapshots().stream()
            .filter(event -> event.typeId().equals("earthquake"))
            .filter(event -> EventAreaModel.contains(
                event.area(),
                dimensionId,
                client.player.getX(),
                client.player.getZ()
            ))
            .mapToDouble(event -> EarthquakeModel.visualIntensity(event, gameTick))
            .max()
            .orElse(0.0);
        intensity = AtmosphericClientEffects.approach(intensity, Math.clamp(target, 0.0, 1.0), target > intensity ? FADE_IN_PER_TICK : FADE_OUT_PER_TICK);
        // The model keeps a small amplitude even at intensity 0, so a settled quake is cut off
        // here instead of trembling forever.
        if (intensity <= 0.001) {
            yawOffset = 0.0F;
            pitchOffset = 0.0F;
            return;
        }
        double amplitude = EarthquakeModel.cameraAmplitudeDegrees(intensity)
            * ClientAccessibility.settings().cameraShakeIntensity();
        // Two sines at unrelated rates give an irregular tremor. Pitch moves at 60% of the yaw
        // amplitude.
        yawOffset = (float) (amplitude * Math.sin(gameTick * 1.9));
        pitchOffset = (float) (amplitude * 0.6 * Math.sin(gameTick * 2.7 + 1.3));
    }
}
