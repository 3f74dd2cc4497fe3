/*
 * Eases one eclipse intensity value each client tick toward a target, and other client code reads
 * it through intensity(). The target is the strongest visualIntensity among the "eclipse" event
 * snapshots while the player is in the Overworld, and 0 anywhere else.
 */
package dev.tellenex.client;

import dev.tellenex.cosmos.EclipseModel;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

/**
 * Updates eclipse presentation intensity on the client tick.
 */
public final class EclipseClientEffects {
    private static final double FADE_IN_PER_TICK = 0.03;
    private static final double FADE_OUT_PER_TICK = 0.02;

    /**
     * Shared between the tick callback and readers. It moves by at most one fade step per unpaused
     * tick, except that it drops straight to 0 when there is no level or player.
     */
    private static double intensity;

    private EclipseClientEffects() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(EclipseClientEffects::tick);
    }

    public static float intensity() {
        // Readers get a value in 0..1 even if a target outside that range was reached.
        return (float) Math.clamp(intensity, 0.0, 1.0);
    }

    private static void tick(Minecraft client) {
        if (client.level == null || client.player == null) {
            intensity = 0.0;
            return;
        }
        if (client.isPaused()) {
            return;
        }
        long gameTick = client.level.getGameTime();
        double target = client.level.dimension().equals(Level.OVERWORLD)
            ? TellenexClient.eventState().snapshots().stream()
                .filter(event -> event.typeId().equals("eclipse"))
                .mapToDouble(event -> EclipseModel.visualIntensity(event, gameTick))
                .max()
                .orElse(0.0)
            : 0.0;
        // Rising uses the larger step, so a full rise from 0 to 1 takes 34 ticks (33 × 0.03 =
        // 0.99, then capped at 1.0), while a full fall takes 50 ticks.
        intensity = approach(intensity, target, target > intensity ? FADE_IN_PER_TICK : FADE_OUT_PER_TICK);
    }

    /**
     * Moves current toward target by at most maximumChange without overshooting: approach(0.5,
     * 0.52, 0.03) gives 0.52, not 0.53.
     */
    private static double approach(double current, double target, double maximumChange) {
        if (current < target) {
            return Math.min(target, current + maximumChange);
        }
        return Math.max(target, current - maximumChange);
    }
}
