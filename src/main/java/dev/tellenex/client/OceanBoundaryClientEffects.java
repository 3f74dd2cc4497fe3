package dev.tellenex.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

/**
 * Eases the ocean-boundary fog and blackout toward the values the server last sent.
 */
public final class OceanBoundaryClientEffects {
    /**
     * Fog thickens at 0.02 per tick and clears at 0.04, so 0 to 1 takes 50 ticks and back 25. The
     * blackout follows at 0.05 per tick either way, since the server already ramps it over 130
     * ticks.
     */
    private static final double FOG_IN_PER_TICK = 0.02;
    private static final double FOG_OUT_PER_TICK = 0.04;
    private static final double BLACKOUT_PER_TICK = 0.05;

    private static double fogIntensity;
    private static double blackoutIntensity;

    private OceanBoundaryClientEffects() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(OceanBoundaryClientEffects::tick);
    }

    public static float fogIntensity() {
        return (float) Math.clamp(fogIntensity, 0.0, 1.0);
    }

    public static float blackoutIntensity() {
        return (float) Math.clamp(blackoutIntensity, 0.0, 1.0);
    }

    public static void reset() {
        fogIntensity = 0.0;
        blackoutIntensity = 0.0;
    }

    private static void tick(Minecraft client) {
        if (client.level == null || client.player == null) {
            reset();
            return;
        }
        if (client.isPaused()) {
            return;
        }
        // Without a payload both targets are 0, so any fog left over fades out.
        double fogTarget = TellenexClient.oceanBoundaryState().current()
            .map(state -> state.fog())
            .orElse(0.0);
        double blackoutTarget = TellenexClient.oceanBoundaryState().current()
            .map(state -> state.blackout())
            .orElse(0.0);
        fogIntensity = AtmosphericClientEffects.approach(fogIntensity, fogTarget, fogTarget > fogIntensity ? FOG_IN_PER_TICK : FOG_OUT_PER_TICK);
        blackoutIntensity = AtmosphericClientEffects.approach(blackoutIntensity, blackoutTarget, BLACKOUT_PER_TICK);
    }
}
