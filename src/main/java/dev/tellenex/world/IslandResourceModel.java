/*
 * Decides which rare resource a broken block may drop, and with what chance, from the column's
 * region, the block and its position. The rules are checked in order and the first match wins. If
 * none match, the shared NONE drop with zero chance is returned.
 */
package dev.tellenex.world;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class IslandResourceModel {
  /**
   * Squared value of a 96-block radius (9216), so the distance test needs no square root.
   */
  private static final double PALE_CENTRAL_RADIUS_SQUARED = 96.0 * 96.0;

  private IslandResourceModel() {}

  public static ResourceDrop resourceAt(IslandRegion region, BlockState state, int x, int z) {
    // This rule matches by description id alone and in any region, and because it comes first it
    // takes precedence over the region rules.
    if (state.getBlock().getDescriptionId().equals("block.tellenex.white_cherry_leaves")) {
      return new ResourceDrop(ResourceType.WHITE_RESIN, 0.06);
    }
    if (region == IslandRegion.DESERT_ISLAND && state.is(Blocks.STAINED_GLASS.orange())) {
      return new ResourceDrop(ResourceType.SUN_GLASS_SHARD, 1.0);
    }
    // Only flowering azalea on the islet whose index is 3 counts, and the islet is chosen as the
    // nearest one to the broken block.
    if (region == IslandRegion.CHERRY_ARCHIPELAGO && state.is(Blocks.FLOWERING_AZALEA)
        && CherryArchipelagoModel.nearestIslet(x, z).index() == 3) {
      return new ResourceDrop(ResourceType.PETAL_CRYSTAL, 0.35);
    }
    if (region == IslandRegion.MUSHROOM_ISLAND && state.is(Blocks.MYCELIUM)) {
      return new ResourceDrop(ResourceType.MYCELIAL_NODE, 0.12);
    }
    if (region == IslandRegion.SNOW_ISLAND && state.is(Blocks.BLUE_ICE)) {
      return new ResourceDrop(ResourceType.GLACIAL_LENS, 0.22);
    }
    // Example: a block 60 east and 70 south of the pale island center gives 3600 + 4900 = 8500,
    // which is within 9216, so it qualifies.
    if (region == IslandRegion.PALE_ISLAND && state.is(Blocks.PALE_MOSS_BLOCK)
        && distanceSquared(x, z, RemoteIslandType.PALE.centerX(), RemoteIslandType.PALE.centerZ())
        <= PALE_CENTRAL_RADIUS_SQUARED) {
      return new ResourceDrop(ResourceType.PALE_ECHO_FRAGMENT, 0.14);
    }
    return ResourceDrop.NONE;
  }

  /**
   * The offsets are squared as doubles, so large world coordinates cannot overflow an int product.
   */
  private static double distanceSquared(int x, int z, int centerX, int centerZ) {
    double dx = x - centerX;
    double dz = z - centerZ;
    return dx * dx + dz * dz;
  }

  public enum ResourceType {
    NONE,
    SUN_GLASS_SHARD,
    PETAL_CRYSTAL,
    MYCELIAL_NODE,
    GLACIAL_LENS,
    WHITE_RESIN,
    PALE_ECHO_FRAGMENT
  }

  public record ResourceDrop(ResourceType type, double chance) {
    /**
     * A chance of zero lets the caller skip both the random roll and the item lookup.
     */
    private static final ResourceDrop NONE = new ResourceDrop(ResourceType.NONE, 0.0);

    /**
     * Rejects chances outside [0, 1], so every drop can be compared directly against a uniform
     * roll.
     */
    public ResourceDrop {
      if (chance < 0.0 || chance > 1.0) {
        throw new IllegalArgumentException("Resource chance must be between zero and one");
      }
    }
  }
}
