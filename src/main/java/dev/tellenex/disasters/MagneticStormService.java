/*
 * Shows magnetic storm effects to players inside an event's area, once every 20 game ticks while
 * the event's visual intensity is above 0.01. Players holding a compass or recovery compass in
 * either hand get a translated message every 80 ticks, and players carrying meteorite items get
 * dust and spark particles sized by intensity. attach must have run from the server start callback
 * before tick does anything.
 */
package dev.tellenex.disasters;

import dev.tellenex.cosmos.CosmosItems;
import dev.tellenex.events.EventAreaModel;
import dev.tellenex.events.EventSnapshot;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

public final class MagneticStormService {
    private static final DustParticleOptions VIOLET =
            new DustParticleOptions(0x9D55FF, 1.1f);
    private MinecraftServer server;

    public void registerCallbacks() {
        ServerLifecycleEvents.SERVER_STARTED.register(this::attach);
        ServerLifecycleEvents.SERVER_STOPPED.register(this::detach);
    }

    public void attach(MinecraftServer startedServer) { server = startedServer; }
    public void detach(MinecraftServer stoppedServer) {
        // Only the attached server clears the reference, so a stop event for another server is
        // ignored.
        if (server == stoppedServer) server = null;
    }

    public void tick(EventSnapshot event, long tick) {
        if (server == null || tick % 20L != 0L) return;
        double intensity = AtmosphericEventModel.visualIntensity(event, tick);
        if (intensity <= 0.01D) return;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            String dimension = player.level().dimension().identifier().toString();
            if (!EventAreaModel.contains(event.area(), dimension, player.getX(), player.getZ())) continue;
            // 80 is a multiple of 20, so this check passes on every fourth run that gets this far.
            if (tick % 80L == 0L && (player.getMainHandItem().is(Items.COMPASS)
                    || player.getOffhandItem().is(Items.COMPASS)
                    || player.getMainHandItem().is(Items.RECOVERY_COMPASS)
                    || player.getOffhandItem().is(Items.RECOVERY_COMPASS))) {
                player.sendSystemMessage(Component.translatable("message.tellenex.magnetic_storm.compass"));
            }
            if (!carriesMeteorMaterial(player)) continue;
            // Particle counts scale with intensity and have floors: at 0.5 there are 4 dust and 2
            // sparks, while at 0.1 rounding gives 1 and 0, which are raised to 2 and 1. Passing
            // the player as the first argument addresses the particles to that player.
            player.level().sendParticles(player, VIOLET, false, false,
                    player.getX(), player.getY() + 1.0D, player.getZ(),
                    Math.max(2, (int) Math.round(8.0D * intensity)),
                    0.45D, 0.65D, 0.45D, 0.02D);
            player.level().sendParticles(player, ParticleTypes.ELECTRIC_SPARK, false, false,
                    player.getX(), player.getY() + 1.0D, player.getZ(),
                    Math.max(1, (int) Math.round(4.0D * intensity)),
                    0.35D, 0.45D, 0.35D, 0.03D);
        }
    }

    private static boolean carriesMeteorMaterial(ServerPlayer player) {
        return player.getInventory().contains(stack -> stack.is(CosmosItems.METEORITE_FRAGMENT)
                || stack.is(CosmosItems.METEORITE_BLOCK) || stack.is(CosmosItems.METEORITE_ESSENCE));
    }
}
