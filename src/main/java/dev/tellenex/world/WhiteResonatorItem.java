/*
 * Handles server-side use of the resonator in the overworld. It gives a reading only when
 * WhiteResonatorModel reports the resonator active for the current overworld clock time; otherwise
 * the player gets the daylight message. An active reading passes the player's position and
 * interference-adjusted yaw to the model and shows the resulting turn and direction.
 */
package dev.tellenex.world;

import dev.tellenex.disasters.NavigationInterferenceService;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public final class WhiteResonatorItem extends Item {
    public WhiteResonatorItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client reports success without doing any work; the activity check and the reading
        // are server-side only.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // A ServerLevel is needed for the overworld clock time, and a ServerPlayer for sending the
        // overlay message.
        if (!(player instanceof ServerPlayer serverPlayer) || !(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.PASS;
        }
        if (!level.dimension().equals(Level.OVERWORLD)) {
            serverPlayer.sendOverlayMessage(Component.translatable("item.tellenex.island_locator.no_signal"));
            return InteractionResult.SUCCESS;
        }
        // When the model reports the resonator inactive at this clock time, the daylight message
        // is shown and no reading is taken.
        if (!WhiteResonatorModel.activeAt(serverLevel.getOverworldClockTime())) {
            serverPlayer.sendOverlayMessage(Component.translatable("item.tellenex.white_resonator.daylight"));
            return InteractionResult.SUCCESS;
        }
        // The yaw is interference-adjusted, as with the other locator items, so the turn hint
        // follows NavigationInterferenceService.
        var reading = WhiteResonatorModel.reading(
                serverPlayer.getX(),
                serverPlayer.getZ(),
                NavigationInterferenceService.adjustedYaw(serverPlayer)
        );
        serverPlayer.sendOverlayMessage(Component.translatable(
                "item.tellenex.white_resonator.reading",
                Component.translatable(reading.turn().translationKey()),
                Component.translatable(reading.direction().translationKey())
        ));
        return InteractionResult.SUCCESS;
    }
}
