/*
 * Computes how strongly active events disturb a player's navigation and feeds that into a
 * distorted yaw. strength takes the largest product of visual intensity and a per-type factor over
 * events whose area contains the player, clamped to 0..1. adjustedYaw looks the service up through
 * the runtime and passes the player's yaw, game time, UUID and that strength to
 * AtmosphericEventModel.distortedYaw.
 */
package dev.tellenex.disasters;

import dev.tellenex.Tellenex;
import dev.tellenex.events.EventAreaModel;
import dev.tellenex.events.EventManager;
import dev.tellenex.events.EventSnapshot;

import net.minecraft.server.level.ServerPlayer;

public final class NavigationInterferenceService {
    private final EventManager events;

    public NavigationInterferenceService(EventManager events) { this.events = events; }

    public double strength(ServerPlayer player) {
        String dimension = player.level().dimension().identifier().toString();
        long tick = player.level().getGameTime();
        double strongest = 0.0D;
        for (EventSnapshot event : events.snapshots()) {
            if (!EventAreaModel.contains(event.area(), dimension, player.getX(), player.getZ())) continue;
            double typeFactor = switch (event.typeId()) {
                case MagneticStormEventDefinition.ID -> AtmosphericEventModel.MAGNETIC_NAVIGATION_INTERFERENCE;
                case "storm" -> AtmosphericEventModel.STORM_NAVIGATION_INTERFERENCE;
                // Other event types contribute zero, and with no matching events the result is 0.
                default -> 0.0D;
            };
            strongest = Math.max(strongest, AtmosphericEventModel.visualIntensity(event, tick) * typeFactor);
        }
        return Math.clamp(strongest, 0.0D, 1.0D);
    }

    public static float adjustedYaw(ServerPlayer player) {
        NavigationInterferenceService service = Tellenex.runtime().context()
                .services().require(NavigationInterferenceService.class);
        return AtmosphericEventModel.distortedYaw(player.getYRot(), player.level().getGameTime(),
                player.getUUID(), service.strength(player));
    }
}
