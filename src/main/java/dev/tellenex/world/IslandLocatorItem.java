/*
 * Item tied to one remote island. Using it on the server in the overworld computes an
 * IslandLocatorModel reading from the player's position and a yaw adjusted by
 * NavigationInterferenceService. It then sends turn, direction and signal as one action-bar
 * message. In any other dimension it sends a no-signal message instead.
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

public final class IslandLocatorItem extends Item {
  private final RemoteIslandType target;

  public IslandLocatorItem(Properties properties, RemoteIslandType target) {
    super(properties);
    this.target = target;
  }

  public RemoteIslandType target() {
    return target;
  }

  @Override
  public InteractionResult use(Level level, Player player, InteractionHand hand) {
    // The client reports success without computing anything; the reading and message happen only
    // on the server side.
    if (level.isClientSide()) {
      return InteractionResult.SUCCESS;
    }
    // A server-side player that is not a ServerPlayer cannot receive the overlay message, so the
    // item passes.
    if (!(player instanceof ServerPlayer serverPlayer)) {
      return InteractionResult.PASS;
    }
    if (!level.dimension().equals(Level.OVERWORLD)) {
      serverPlayer.sendOverlayMessage(Component.translatable("item.tellenex.island_locator.no_signal"));
      return InteractionResult.SUCCESS;
    }
    IslandLocatorModel.Reading reading = IslandLocatorModel.reading(
        target, serverPlayer.getX(), serverPlayer.getZ(),
        NavigationInterferenceService.adjustedYaw(serverPlayer));
    // The translation arguments are ordered turn, then direction, then signal, and the reading
    // translation's placeholders must follow that order.
    serverPlayer.sendOverlayMessage(Component.translatable("item.tellenex.island_locator.reading",
        Component.translatable(reading.turn().translationKey()),
        Component.translatable(reading.direction().translationKey()),
        Component.translatable(reading.signal().translationKey())));
    return InteractionResult.SUCCESS;
  }
}
