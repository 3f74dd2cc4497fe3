/*
 * Hooks block breaking so that survival players in the season overworld sometimes get an extra
 * island resource. After each break it looks up the block's region, asks IslandResourceModel for a
 * drop rule, rolls against the chance and pops the matching item at the broken position.
 * registerCallbacks must be called once for the hook to exist.
 */
package dev.tellenex.world;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public final class IslandResourceService {
  /**
   * One random source per service instance, shared by every callback this instance registers.
   */
  private final RandomSource random = RandomSource.create();

  public void registerCallbacks() {
    PlayerBlockBreakEvents.AFTER.register((level, player, position, state, blockEntity) -> {
      // Skips client levels, other dimensions, creative players and worlds that are not season
      // worlds.
      if (!(level instanceof ServerLevel serverLevel)
          || !serverLevel.dimension().equals(Level.OVERWORLD)
          || player.isCreative()
          || !SeasonProgressService.isSeasonWorld(serverLevel)) {
        return;
      }
      IslandRegion region = IslandLayout.region(position.getX(), position.getZ());
      IslandResourceModel.ResourceDrop drop =
          IslandResourceModel.resourceAt(region, state, position.getX(), position.getZ());
      // The chance > 0 test keeps NONE from ever reaching itemFor, which throws for it. With a
      // chance of 0.12, only rolls in [0, 0.12) drop the item.
      if (drop.chance() > 0.0 && random.nextDouble() < drop.chance()) {
        Block.popResource(serverLevel, position, new ItemStack(itemFor(drop.type())));
      }
    });
  }

  /**
   * Every constant except NONE maps to a WorldItems entry, and NONE throws because no item stands
   * for it.
   */
  private static Item itemFor(IslandResourceModel.ResourceType type) {
    return switch (type) {
      case SUN_GLASS_SHARD -> WorldItems.SUN_GLASS_SHARD;
      case PETAL_CRYSTAL -> WorldItems.PETAL_CRYSTAL;
      case MYCELIAL_NODE -> WorldItems.MYCELIAL_NODE;
      case GLACIAL_LENS -> WorldItems.GLACIAL_LENS;
      case WHITE_RESIN -> WorldItems.WHITE_RESIN;
      case PALE_ECHO_FRAGMENT -> WorldItems.PALE_ECHO_FRAGMENT;
      case NONE -> throw new IllegalArgumentException("No item exists for an empty island resource");
    };
  }
}
