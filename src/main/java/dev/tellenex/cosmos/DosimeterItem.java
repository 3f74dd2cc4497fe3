/*
 * On server-side use, reads the player's radiation exposure from the registered RadiationService,
 * maps it to a stage with RadiationModel.stage, and shows a translated, stage-coloured overlay
 * message. The two switch helpers share the same default, so any stage other than 1 to 3 reads as
 * stable.
 */
package dev.tellenex.cosmos;

import dev.tellenex.Tellenex;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public final class DosimeterItem extends Item {
    public DosimeterItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client returns SUCCESS without reading anything, because exposure is only available
        // from the server-side service.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // Any player on the server that is not a ServerPlayer gets PASS, and no reading is shown.
        if (player instanceof ServerPlayer serverPlayer) {
            // Looked up through the runtime's service registry on every use rather than cached in
            // the item.
            RadiationService radiation =
                    Tellenex.runtime().context().services().require(RadiationService.class);
            double exposure = radiation.currentExposure(serverPlayer.getUUID());
            int stage = RadiationModel.stage(exposure);
            Component message = Component
                    .translatable(messageKey(stage))
                    .withStyle(stageColor(stage));
            serverPlayer.sendOverlayMessage(message);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    private static String messageKey(int stage) {
        // Stages 1 to 3 select increasingly serious readings. Zero and any other value, such as -1
        // or 5, fall back to the stable reading.
        return switch (stage) {
            case 1 -> "item.tellenex.dosimeter.reading.deviation";
            case 2 -> "item.tellenex.dosimeter.reading.stronger";
            case 3 -> "item.tellenex.dosimeter.reading.dangerous";
            default -> "item.tellenex.dosimeter.reading.stable";
        };
    }

    /**
     * Uses the same default rule as messageKey, so stage 5 shows the stable text in green.
     */
    private static ChatFormatting stageColor(int stage) {
        return switch (stage) {
            case 1 -> ChatFormatting.AQUA;
            case 2 -> ChatFormatting.BLUE;
            case 3 -> ChatFormatting.DARK_AQUA;
            default -> ChatFormatting.GREEN;
        };
    }
}
