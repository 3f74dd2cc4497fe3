/*
 * Handles right-clicks on End portal frames in season worlds. An ender eye is left to normal
 * handling, with a dormant notice while the End is locked, and meteorite essence performs the
 * ritual. The ritual needs either an already unlocked End or a story arc that allows unlocking,
 * plus a complete frame pattern. It then fills the 3×3 portal if it is missing, consumes one
 * essence unless the player is in creative, marks the End unlocked and tells every online player.
 * Any other held item passes.
 */
package dev.tellenex.cosmos;

import dev.tellenex.story.StoryArcService;
import dev.tellenex.world.SeasonProgressService;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndPortalFrameBlock;
import net.minecraft.world.level.block.state.pattern.BlockPattern;

public final class EndPortalRitualService {
    private final StoryArcService storyArcs;
    private final SeasonProgressService seasonProgress;

    public EndPortalRitualService(
            StoryArcService storyArcs,
            SeasonProgressService seasonProgress
    ) {
        this.storyArcs = storyArcs;
        this.seasonProgress = seasonProgress;
    }

    public void registerCallbacks() {
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // The client side, non-season worlds and blocks other than portal frames all pass
            // through untouched.
            if (!(level instanceof ServerLevel serverLevel)
                    || !SeasonProgressService.isSeasonWorld(serverLevel)
                    || !level.getBlockState(hit.getBlockPos()).is(Blocks.END_PORTAL_FRAME)) {
                return InteractionResult.PASS;
            }
            ItemStack held = player.getItemInHand(hand);
            // Returns PASS so the normal eye handling still runs. The dormant message is only
            // shown alongside it.
            if (held.is(Items.ENDER_EYE)) {
                if (!seasonProgress.endUnlocked()) {
                    player.sendOverlayMessage(Component.translatable("message.tellenex.end_dormant"));
                }
                return InteractionResult.PASS;
            }
            if (!held.is(CosmosItems.METEORITE_ESSENCE)) {
                return InteractionResult.PASS;
            }
            // Once the End is unlocked, later rituals skip the story-arc check entirely.
            if (!seasonProgress.endUnlocked() && !EndAccessModel.canUnlock(storyArcs.state())) {
                player.sendOverlayMessage(Component.translatable("message.tellenex.end_ritual_wrong_arc"));
                return InteractionResult.FAIL;
            }
            // Runs the portal-frame pattern search from the clicked frame. A null result means the
            // surrounding frames do not form the completed shape.
            BlockPattern.BlockPatternMatch match =
                    EndPortalFrameBlock.getOrCreatePortalShape().find(level, hit.getBlockPos());
            if (match == null) {
                player.sendOverlayMessage(Component.translatable("message.tellenex.end_ritual_incomplete"));
                return InteractionResult.FAIL;
            }
            // The origin is the corner of the 3×3 interior, and offset (1, 0, 1) is its centre,
            // used both for the check and for the level event.
            BlockPos portalOrigin = match.getFrontTopLeft().offset(-3, 0, -3);
            // If the centre is already an End portal, nothing is filled and no essence is taken,
            // but the unlock and broadcast below still happen.
            if (!level.getBlockState(portalOrigin.offset(1, 0, 1))
                    .is(Blocks.END_PORTAL)) {
                activatePortal(serverLevel, portalOrigin);
                if (!player.isCreative()) {
                    held.shrink(1);
                }
            }
            // Runs on every successful ritual, including when the portal already existed, so each
            // repeat messages every online player again.
            seasonProgress.setEndUnlocked(true);
            for (ServerPlayer onlinePlayer : serverLevel.getServer().getPlayerList().getPlayers()) {
                onlinePlayer.sendSystemMessage(Component.translatable("message.tellenex.end_unlocked"));
            }
            return InteractionResult.SUCCESS;
        });
    }

    private static void activatePortal(ServerLevel level, BlockPos origin) {
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 3; z++) {
                BlockPos position = origin.offset(x, 0, z);
                // The block is destroyed without drops before being replaced. Flag 2 on setBlock
                // sends the change to clients.
                level.destroyBlock(position, false);
                level.setBlock(position, Blocks.END_PORTAL.defaultBlockState(), 2);
            }
        }
        // A global level event is broadcast with the interior's centre as its position.
        level.globalLevelEvent(1038, origin.offset(1, 0, 1), 0);
    }
}
