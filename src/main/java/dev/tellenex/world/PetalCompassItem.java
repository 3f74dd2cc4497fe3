/*
 * Handles server-side use of the compass in the overworld. It passes the current game time, the
 * player's X/Z and interference-adjusted yaw to CherryArchipelagoModel, then shows the target's
 * index and the locator's turn, direction and signal in the action bar. Other dimensions get the
 * shared no-signal message.
 */
package dev.tellenex.world;

import dev.tellenex.disasters.NavigationInterferenceService;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public final class PetalCompassItem extends Item {
    public PetalCompassItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client reports success without computing anything; the reading and the message come
        // only from the server side.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // A non-ServerPlayer on the server gets PASS, because the overlay message needs a
        // ServerPlayer.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        if (!level.dimension().equals(Level.OVERWORLD)) {
            serverPlayer.sendOverlayMessage(Component.translatable("item.tellenex.island_locator.no_signal"));
            return InteractionResult.SUCCESS;
        }
        // The yaw comes from NavigationInterferenceService rather than the raw rotation, so the
        // turn hint follows whatever interference that service applies. The game time is passed
        // along with position.
        var reading = CherryArchipelagoModel.reading(
                level.getGameTime(),
                serverPlayer.getX(),
                serverPlayer.getZ(),
                NavigationInterferenceService.adjustedYaw(serverPlayer)
        );
        serverPlayer.sendOverlayMessage(Component.translatable(
                "item.tellenex.petal_compass.reading",
                reading.target().index(),
                Component.translatable(reading.locator().turn().translationKey()),
                Component.translatable(reading.locator().direction().translationKey()),
                Component.translatable(reading.locator().signal().translationKey())
        ));
        return InteractionResult.SUCCESS;
    }
}
