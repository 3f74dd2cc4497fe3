/*
 * Handles server-side use of the sextant in the overworld. It first asks SolarSextantModel whether
 * a sun sighting is possible, using the overworld clock time, sky visibility above the player and
 * rain at the player's position. Any failure shows a message naming its reason. A successful
 * sighting shows the turn and direction that SolarSextantModel reports from the player's position
 * and adjusted yaw. Unlike the petal compass, this reading carries no signal strength.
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

public final class SolarSextantItem extends Item {
    public SolarSextantItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client reports success without doing any work; the availability check and the
        // reading happen on the server only.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // A ServerLevel is needed for the clock, sky and rain queries below, and a ServerPlayer
        // for the overlay message.
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        if (!level.dimension().equals(Level.OVERWORLD)) {
            serverPlayer.sendOverlayMessage(Component.translatable("item.tellenex.island_locator.no_signal"));
            return InteractionResult.SUCCESS;
        }
        // Sky visibility is tested one block above the player's block position, while rain is
        // tested at the position itself.
        var position = serverPlayer.blockPosition();
        SolarSextantModel.Availability availability = SolarSextantModel.availability(
                serverLevel.getOverworldClockTime(),
                serverLevel.canSeeSky(position.above()),
                serverLevel.isRainingAt(position)
        );
        // Every non-READY result is turned into a message here, so failureTranslationKey is never
        // called with READY.
        if (availability != SolarSextantModel.Availability.READY) {
            serverPlayer.sendOverlayMessage(Component.translatable(failureTranslationKey(availability)));
            return InteractionResult.SUCCESS;
        }
        // The model always points this reading at the DESERT island, whatever the player's
        // surroundings.
        var reading = SolarSextantModel.reading(
                serverPlayer.getX(),
                serverPlayer.getZ(),
                NavigationInterferenceService.adjustedYaw(serverPlayer)
        );
        serverPlayer.sendOverlayMessage(Component.translatable(
                "item.tellenex.solar_sextant.reading",
                Component.translatable(reading.turn().translationKey()),
                Component.translatable(reading.direction().translationKey())
        ));
        return InteractionResult.SUCCESS;
    }

    /**
     * Maps each failure state to its message key. READY throws because a ready sextant has nothing
     * to report as a failure, and the only caller filters READY out first.
     */
    private static String failureTranslationKey(SolarSextantModel.Availability availability) {
        return switch (availability) {
            case NIGHT -> "item.tellenex.solar_sextant.night";
            case OBSTRUCTED -> "item.tellenex.solar_sextant.obstructed";
            case CLOUDED -> "item.tellenex.solar_sextant.clouded";
            case READY -> throw new IllegalArgumentException("A ready sextant has no failure message");
        };
    }
}
