/*
 * Gates Nether and End access in worlds whose chunk generator is an IslandChunkGenerator, using
 * unlock flags kept in IslandWorldSavedData. The saved data is attached when the server starts and
 * dropped when it stops. Outside that window every flag getter and setter throws
 * IllegalStateException through state(). While the Nether is locked, using flint and steel or a
 * fire charge on obsidian or crying obsidian is refused with a message. The static portal checks
 * find the service through the runtime registry and allow portals whenever the check fails with
 * IllegalStateException.
 */
package dev.tellenex.world;

import dev.tellenex.Tellenex;
import dev.tellenex.world.persistence.IslandWorldSavedData;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;

public final class SeasonProgressService {
    /**
     * Null before SERVER_STARTED and after SERVER_STOPPED; state() guards every read of it.
     */
    private IslandWorldSavedData savedData;

    public void registerCallbacks() {
        ServerLifecycleEvents.SERVER_STARTED.register(server ->
                savedData = server.getDataStorage().computeIfAbsent(IslandWorldSavedData.TYPE));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> savedData = null);
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Non-server levels and other world types pass through untouched. Once the Nether is
            // unlocked, this callback never blocks anything again.
            if (!(level instanceof ServerLevel serverLevel) || !isSeasonWorld(serverLevel) || netherUnlocked()) {
                return InteractionResult.PASS;
            }
            ItemStack held = player.getItemInHand(hand);
            if (!held.is(Items.FLINT_AND_STEEL) && !held.is(Items.FIRE_CHARGE)) {
                return InteractionResult.PASS;
            }
            // Only the clicked block is inspected, and either obsidian variant counts as a portal
            // frame attempt.
            if (!level.getBlockState(hit.getBlockPos()).is(Blocks.OBSIDIAN)
                    && !level.getBlockState(hit.getBlockPos()).is(Blocks.CRYING_OBSIDIAN)) {
                return InteractionResult.PASS;
            }
            player.sendOverlayMessage(Component.translatable("message.tellenex.nether_locked"));
            // FAIL stops the use, so the flint and steel or fire charge is not applied to the
            // block.
            return InteractionResult.FAIL;
        });
    }

    public boolean netherUnlocked() {
        return state().netherUnlocked();
    }

    public boolean setNetherUnlocked(boolean unlocked) {
        return state().setNetherUnlocked(unlocked);
    }

    public boolean endUnlocked() {
        return state().endUnlocked();
    }

    public boolean setEndUnlocked(boolean unlocked) {
        return state().setEndUnlocked(unlocked);
    }

    public static boolean shouldBlockPortalCreation(LevelAccessor level) {
        if (!(level instanceof ServerLevel serverLevel) || !isSeasonWorld(serverLevel)) {
            return false;
        }
        // An IllegalStateException, such as state() throws when no saved data is loaded, makes
        // this check allow portal creation rather than fail.
        try {
            return !Tellenex.runtime().context().services().require(SeasonProgressService.class).netherUnlocked();
        } catch (IllegalStateException exception) {
            return false;
        }
    }

    public static boolean shouldBlockEndPortal(LevelReader level) {
        if (!(level instanceof ServerLevel serverLevel) || !isSeasonWorld(serverLevel)) {
            return false;
        }
        // Same fallback as the Nether check: if the lookup or state access throws
        // IllegalStateException, the End portal is not blocked.
        try {
            return !Tellenex.runtime().context().services().require(SeasonProgressService.class).endUnlocked();
        } catch (IllegalStateException exception) {
            return false;
        }
    }

    /**
     * A level counts as a season world only when its chunk generator is an IslandChunkGenerator;
     * every gate in this class depends on this test.
     */
    public static boolean isSeasonWorld(ServerLevel level) {
        return level.getChunkSource().getGenerator() instanceof IslandChunkGenerator;
    }

    private IslandWorldSavedData state() {
        if (savedData == null) {
            throw new IllegalStateException("Season progress is not loaded");
        }
        return savedData;
    }
}
