/*
 * Server-side logic for two player mechanics: filling a bucket with a named milk item from a
 * restrained player, and a drunkenness level raised by moonshine and lowered over time. Drunk
 * state lives only in memory, in a map keyed by player UUID; a per-tick pass decays it, drops
 * entries that reach zero and may force a short sit. Milk cooldowns come from saved data bound on
 * server start and dropped on stop, so registerCallbacks must run before the server starts. Each
 * level change is sent to the client as the level plus the ticks left until sober.
 */
package dev.tellenex.social;

import dev.tellenex.network.DrunkennessStatePayload;
import dev.tellenex.social.persistence.MilkCooldownSavedData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public final class AdminItemService {
    /**
     * 20 ticks * 60 * 20 = 24000 ticks, twenty minutes at 20 ticks a second.
     */
    public static final long MILK_COOLDOWN_TICKS = 20L * 60L * 20L;

    private final SitService sitService;
    private final RestraintService restraintService;
    /**
     * Holds an entry only while a player has some drunkenness; leaving, a respawn copy or server
     * stop removes it.
     */
    private final Map<UUID, DrunkState> drunkenness = new LinkedHashMap<>();
    /**
     * Null while no server is running; collectMilk then fails rather than skipping the cooldown.
     */
    private MilkCooldownSavedData milkCooldowns;

    public AdminItemService(SitService sitService, RestraintService restraintService) {
        this.sitService = sitService;
        this.restraintService = restraintService;
    }

    public void registerCallbacks() {
        UseEntityCallback.EVENT.register(this::collectMilk);
        ServerLifecycleEvents.SERVER_STARTED.register(server ->
            milkCooldowns = server.getDataStorage().computeIfAbsent(MilkCooldownSavedData.TYPE));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            milkCooldowns = null;
            drunkenness.clear();
        });
        ServerTickEvents.END_SERVER_TICK.register(this::tick);
        ServerPlayerEvents.LEAVE.register(player -> drunkenness.remove(player.getUUID()));
        // The player copy resets drunkenness for both UUIDs and tells the new player's client the
        // level is 0.
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
            drunkenness.remove(oldPlayer.getUUID());
            drunkenness.remove(newPlayer.getUUID());
            sync(newPlayer, 0, 0);
        });
    }

    public void drinkMoonshine(ServerPlayer player) {
        long gameTick = player.level().getGameTime();
        // A new entry starts at level 0 and is raised at once below. Every drink restarts the
        // decay timer, so drinking at level 3 keeps level 3 but gives a fresh five minutes.
        DrunkState state = drunkenness.computeIfAbsent(player.getUUID(), ignored -> new DrunkState(0, gameTick + DrunkennessModel.DECAY_TICKS_PER_LEVEL));
        state.level = DrunkennessModel.afterDrink(state.level);
        state.nextDecayTick = gameTick + DrunkennessModel.DECAY_TICKS_PER_LEVEL;

        applyDrunkenEffects(player, state.level);
        player.sendOverlayMessage(Component.translatable("message.tellenex.moonshine.level", state.level)
            .withStyle(ChatFormatting.GOLD));
        sync(player, state.level, remainingTicks(state, gameTick));
    }

    private InteractionResult collectMilk(Player player, Level level, InteractionHand hand, Entity entity, EntityHitResult hitResult) {
        // Only server-side interactions where one player uses an item on another player are
        // handled; anything else passes to other handlers.
        if (level.isClientSide() || !(player instanceof ServerPlayer collector) || !(entity instanceof ServerPlayer target)) {
            return InteractionResult.PASS;
        }

        ItemStack held = collector.getItemInHand(hand);
        if (!held.is(Items.BUCKET)) {
            return InteractionResult.PASS;
        }

        // The 9.0 limit is squared distance, so the players must be within 3 blocks.
        if (collector == target || !collector.isAlive() || !target.isAlive() ||
            collector.isSpectator() || target.isSpectator() ||
            collector.distanceToSqr(target) > 9.0D ||
            !restraintService.restrainedForMilk(target.getUUID())) {
            collector.sendOverlayMessage(Component.translatable("message.tellenex.femboy_milk.invalid")
                .withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }

        if (milkCooldowns == null) {
            return InteractionResult.FAIL;
        }

        long gameTick = level.getGameTime();
        // Creative collectors ignore the cooldown and also do not start one.
        long remaining = collector.isCreative() ? 0L : milkCooldowns.remainingTicks(target.getUUID(), gameTick, MILK_COOLDOWN_TICKS);
        if (remaining > 0L) {
            // Rounds up to whole seconds: 21 ticks left gives (21 + 19) / 20 = 2.
            collector.sendOverlayMessage(Component.translatable("message.tellenex.femboy_milk.cooldown", (remaining + 19L) / 20L)
                .withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }

        ItemStack milk = new ItemStack(AdminItems.FEMBOY_MILK);
        PlayerSourceData.apply(milk, target.getUUID(), target.getPlainTextName(), "item.tellenex.femboy_milk.named");
        if (!collector.isCreative()) {
            held.shrink(1);
            milkCooldowns.markCollected(target.getUUID(), gameTick);
        }
        // A single survival bucket is used up, so the milk takes its hand slot; otherwise it goes
        // to the inventory, or drops when the inventory is full.
        if (held.isEmpty()) {
            collector.setItemInHand(hand, milk);
        } else if (!collector.getInventory().add(milk)) {
            collector.drop(milk, false);
        }

        collector.sendOverlayMessage(Component.translatable("message.tellenex.femboy_milk.collected", target.getDisplayName())
            .withStyle(ChatFormatting.LIGHT_PURPLE));
        return InteractionResult.SUCCESS_SERVER;
    }

    private void tick(MinecraftServer server) {
        // Uses the overworld's game time as one clock for every player.
        long gameTick = server.overworld().getGameTime();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            DrunkState state = drunkenness.get(player.getUUID());
            if (state == null) {
                continue;
            }

            // A loop, not an if, so several due decay steps are applied in one tick, each with its
            // own sync.
            while (state.level > 0 && gameTick >= state.nextDecayTick) {
                state.level = DrunkennessModel.afterDecay(state.level);
                state.nextDecayTick += DrunkennessModel.DECAY_TICKS_PER_LEVEL;
                sync(player, state.level, remainingTicks(state, gameTick));
            }

            // Removing sober entries keeps the map to drunk players only.
            if (state.level == 0) {
                drunkenness.remove(player.getUUID());
                continue;
            }

            // At level 3 sprinting is cancelled on every tick.
            if (state.level >= 3) {
                player.setSprinting(false);
            }
            // Rolled once a second, on every 20th tick, with a chance of 3.5% at level 2 and 8.5%
            // at level 3; a sit lasts 20 to 60 ticks.
            if (gameTick % 20L == 0L && player.getRandom().nextDouble() < DrunkennessModel.forcedSitChancePerSecond(state.level)) {
                int duration = 20 + player.getRandom().nextInt(41);
                if (sitService.forceSit(player, duration)) {
                    player.sendOverlayMessage(Component.translatable("message.tellenex.moonshine.stumble")
                        .withStyle(ChatFormatting.GRAY));
                }
            }
        }
    }

    /**
     * Durations are in ticks: level 1 gives 1800 ticks of nausea and 1200 of slowness, and level 3
     * gives 3000 and 2400. Resistance lasts 600 + (level - 1) * 150, so 900 ticks at level 3.
     */
    private static void applyDrunkenEffects(ServerPlayer player, int level) {
        int nauseaDuration = switch (level) {
            case 1 -> 30 * 60;
            case 2 -> 40 * 60;
            default -> 50 * 60;
        };
        int slownessDuration = switch (level) {
            case 1 -> 20 * 60;
            case 2 -> 30 * 60;
            default -> 40 * 60;
        };
        int nauseaAmplifier = level >= 2 ? 1 : 0;
        int slownessAmplifier = level >= 3 ? 1 : 0;

        player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, nauseaDuration, nauseaAmplifier));
        player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, slownessDuration, slownessAmplifier));
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 600 + (level - 1) * 150, 0));
    }

    /**
     * Ticks until sober: the wait to the next decay plus one full interval for each level above 1.
     * At level 3 with 1000 ticks to go: 1000 + 2 * 6000 = 13000, capped at the int maximum.
     */
    private static int remainingTicks(DrunkState state, long gameTick) {
        long total = Math.max(0L, state.nextDecayTick - gameTick) +
            (long) Math.max(0, state.level - 1) * DrunkennessModel.DECAY_TICKS_PER_LEVEL;
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    private static void sync(ServerPlayer player, int level, int remainingTicks) {
        // Sent only when the client has the payload channel registered, so clients without it are
        // not sent an unknown packet.
        if (ServerPlayNetworking.canSend(player, DrunkennessStatePayload.TYPE)) {
            ServerPlayNetworking.send(player, DrunkennessStatePayload.of(level, remainingTicks));
        }
    }

    private static final class DrunkState {
        private int level;
        private long nextDecayTick;

        private DrunkState(int level, long nextDecayTick) {
            this.level = level;
            this.nextDecayTick = nextDecayTick;
        }
    }
}
