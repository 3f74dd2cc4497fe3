/*
 * Holds a delayed locator reply for each player. pulse computes an echo from the player's position
 * and interference-adjusted yaw through PaleEchoModel, then stores it under the player's UUID with
 * the game tick it is due. The end-of-server-tick handler delivers the reading once that tick is
 * reached. A player can have at most one echo waiting. registerCallbacks must run for delivery to
 * happen at all, and stopping the server clears every waiting echo.
 */
package dev.tellenex.world;

import dev.tellenex.disasters.NavigationInterferenceService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class PaleEchoService {
    /**
     * At most one entry per player UUID, because pulse refuses a second one. Entries are removed
     * by tick when they fall due, or all at once on server stop.
     */
    private final Map<UUID, PendingEcho> pending = new HashMap<>();

    public void registerCallbacks() {
        ServerTickEvents.END_SERVER_TICK.register(this::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> pending.clear());
    }

    public void pulse(ServerPlayer player) {
        if (!player.level().dimension().equals(Level.OVERWORLD)) {
            player.sendOverlayMessage(Component.translatable("item.tellenex.island_locator.no_signal"));
            return;
        }
        // A second pulse while one is waiting is refused rather than replacing or queuing it, so
        // the first echo's due tick stays unchanged.
        if (pending.containsKey(player.getUUID())) {
            player.sendOverlayMessage(Component.translatable("item.tellenex.pale_echolocator.waiting"));
            return;
        }
        PaleEchoModel.Echo echo = PaleEchoModel.pulse(
                player.getX(),
                player.getZ(),
                NavigationInterferenceService.adjustedYaw(player)
        );
        // The due tick is taken from the player's level clock, while tick compares it with the
        // overworld clock. The two match because pulse only gets here in the overworld. For
        // example, game time 1000 plus delayTicks 60 gives due tick 1060.
        long dueTick = player.level().getGameTime() + echo.delayTicks();
        pending.put(player.getUUID(), new PendingEcho(dueTick, echo));
        player.sendOverlayMessage(Component.translatable("item.tellenex.pale_echolocator.pulse"));
    }

    private void tick(MinecraftServer server) {
        long gameTick = server.overworld().getGameTime();
        var iterator = pending.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            PendingEcho pendingEcho = entry.getValue();
            // Echoes that are not yet due stay in the map untouched.
            if (gameTick < pendingEcho.dueTick()) {
                continue;
            }
            // The entry is removed before the player checks. An echo whose player has gone offline
            // or left the overworld by its due tick is dropped, not kept for later.
            iterator.remove();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null || !player.level().dimension().equals(Level.OVERWORLD)) {
                continue;
            }
            var reading = pendingEcho.echo().reading();
            // Converts ticks to seconds at 20 ticks per second, so 50 ticks shows as "2.5".
            // Locale.ROOT keeps the decimal separator a dot whatever the server's locale.
            String seconds = String.format(
                    Locale.ROOT,
                    "%.1f",
                    pendingEcho.echo().delayTicks() / 20.0
            );
            player.sendOverlayMessage(Component.translatable(
                    "item.tellenex.pale_echolocator.response",
                    seconds,
                    Component.translatable(reading.turn().translationKey()),
                    Component.translatable(reading.direction().translationKey()),
                    Component.translatable(reading.signal().translationKey())
            ));
        }
    }

    private record PendingEcho(long dueTick, PaleEchoModel.Echo echo) {
    }
}
