package dev.tellenex.client;

import dev.tellenex.cosmos.MeteorShowerModel;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

/**
 * Updates the meteor shower sky intensity on the client tick.
 */
public final class MeteorShowerClientEffects {
    /**
     * Fades in at 0.02 per tick and out at 0.01, so going from 0 to 1 takes 50 ticks and falling
     * back takes 100.
     */
    private static final double FADE_IN_PER_TICK = 0.02;
    private static final double FADE_OUT_PER_TICK = 0.01;

    private static double skyIntensity;

    private MeteorShowerClientEffects() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(MeteorShowerClientEffects::tick);
    }

    public static float skyIntensity() {
        return (float) Math.clamp(skyIntensity, 0.0, 1.0);
    }

    private static void tick(Minecraft client) {
        // Leaving a world zeroes the intensity, so the next world starts with a plain sky.
        if (client.level == null || client.player == null) {
            skyIntensity = 0.0;
            return;
        }
        if (client.isPaused()) {
            return;
        }
        long gameTick = client.level.getGameTime();
        // Only meteor showers count, and only in the overworld. The strongest one wins.
        double target = client.level.dimension().equals(Level.OVERWORLD)
            ? TellenexClient.eventState().snapshots().stream()
                .filter(event -> event.typeId().equals("meteor_shower"))
                .mapToDouble(event -> MeteorShowerModel.visualIntensity(event, gameTick))
                .max()
                .orElse(0.0)
            : 0.0;
        skyIntensity = AtmosphericClientEffects.approach(skyIntensity, target, target > skyIntensity ? FADE_IN_PER_TICK : FADE_OUT_PER_TICK);
    }
}
