package dev.tellenex.client;

import dev.tellenex.social.DrunkennessModel;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

/**
 * Turns the drunkenness level the server sent into a slow camera sway and an overlay strength.
 */
public final class MoonshineClientEffects {
    /**
     * One level is a third of full strength. A new drink shows within 20 ticks and sobering fades
     * over up to 100.
     */
    private static final double FADE_IN_PER_TICK = 0.05;
    private static final double FADE_OUT_PER_TICK = 0.01;
    /**
     * Full drunkenness sways the view by up to 3 degrees of yaw and 1.5 of pitch.
     */
    private static final double MAXIMUM_YAW_DEGREES = 3.0;
    private static final double MAXIMUM_PITCH_DEGREES = 1.5;

    private static double intensity;
    private static long swayTicks;

    private MoonshineClientEffects() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(MoonshineClientEffects::tick);
    }

    /**
     * Unscaled strength from 0 to 1; the overlay scales it by the distortion setting.
     */
    public static float intensity() {
        return (float) Math.clamp(intensity, 0.0, 1.0);
    }

    /**
     * The sway is camera movement, so it follows the shake setting.
     */
    public static float yawOffsetDegrees() {
        return (float) (MAXIMUM_YAW_DEGREES * intensity()
            * ClientAccessibility.settings().cameraShakeIntensity()
            * Math.sin(swayTicks * 0.045));
    }

    public static float pitchOffsetDegrees() {
        return (float) (MAXIMUM_PITCH_DEGREES * intensity()
            * ClientAccessibility.settings().cameraShakeIntensity()
            * Math.sin(swayTicks * 0.031 + 0.8));
    }

    public static void reset() {
        intensity = 0.0;
        swayTicks = 0L;
    }

    private static void tick(Minecraft client) {
        if (client.level == null || client.player == null) {
            reset();
            return;
        }
        if (client.isPaused()) {
            return;
        }
        // The server sends level 0 once the player is sober, so the sway fades out then.
        double target = TellenexClient.drunkennessState().current()
            .map(state -> (double) state.level() / DrunkennessModel.MAX_LEVEL)
            .orElse(0.0);
        intensity = AtmosphericClientEffects.approach(intensity, target, target > intensity ? FADE_IN_PER_TICK : FADE_OUT_PER_TICK);
        swayTicks = intensity > 0.0 ? swayTicks + 1L : 0L;
    }
}
