/*
 * Handles right-clicking the mycelial locator. On the server, a player in the overworld gets an
 * action-bar reading from MycelialLocatorModel, built from their position, their yaw as adjusted
 * by NavigationInterferenceService, the game time and whether it rains at their block. In any
 * other dimension the player gets a no-signal message instead.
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

public final class MycelialLocatorItem extends Item {
	public MycelialLocatorItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// The client returns SUCCESS without computing anything, because only the server builds
		// and sends the reading.
		if (level.isClientSide()) {
			return InteractionResult.SUCCESS;
		}
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return InteractionResult.PASS;
		}
		if (!level.dimension().equals(Level.OVERWORLD)) {
			serverPlayer.sendOverlayMessage(Component.translatable("item.tellenex.island_locator.no_signal"));
			return InteractionResult.SUCCESS;
		}

		var reading = MycelialLocatorModel.reading(
				serverPlayer.getX(),
				serverPlayer.getZ(),
				NavigationInterferenceService.adjustedYaw(serverPlayer),
				level.getGameTime(),
				level.isRainingAt(serverPlayer.blockPosition()));
		var locatorReading = reading.locatorReading();
		// The message fills four slots in this order: weather state, turn hint, direction and
		// signal strength, each of which is itself a translation key.
		serverPlayer.sendOverlayMessage(Component.translatable(
				"item.tellenex.mycelial_locator.reading",
				Component.translatable(reading.rainStabilized()
						? "item.tellenex.mycelial_locator.rain"
						: "item.tellenex.mycelial_locator.dry"),
				Component.translatable(locatorReading.turn().translationKey()),
				Component.translatable(locatorReading.direction().translationKey()),
				Component.translatable(locatorReading.signal().translationKey())));
		return InteractionResult.SUCCESS;
	}
}
