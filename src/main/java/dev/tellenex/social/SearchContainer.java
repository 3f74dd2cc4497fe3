/*
 * Shows another player's inventory to a viewer as a 45-slot container. View slots 0–35 map
 * directly to the target's main inventory and view slot 36 maps to the offhand. Slots 37–44 always
 * read empty and refuse items. Every read and write goes through inventorySlot and acts on the
 * target's live inventory, so moves in the menu change the target at once. stillValid keeps the
 * menu open only while both players are alive, in the same level and close together, and the
 * restraint service still allows the search.
 */
package dev.tellenex.social;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

final class SearchContainer implements Container {
  /**
   * Five rows of nine; only 37 of the 45 slots are mapped to real inventory slots.
   */
  static final int SIZE = 45;
  private static final int OFFHAND_VIEW_SLOT = 36;

  private final ServerPlayer viewer;
  private final ServerPlayer target;
  private final RestraintService restraints;

  SearchContainer(ServerPlayer viewer, ServerPlayer target, RestraintService restraints) {
    this.viewer = viewer;
    this.target = target;
    this.restraints = restraints;
  }

  @Override
  public int getContainerSize() {
    return SIZE;
  }

  @Override
  public boolean isEmpty() {
    // Checks view slots 0 to 36 inclusive, the only mapped ones; the rest are always empty.
    for (int slot = 0; slot <= 36; slot++) {
      if (!getItem(slot).isEmpty())
        return false;
    }
    return true;
  }

  @Override
  public ItemStack getItem(int slot) {
    int inventorySlot = inventorySlot(slot);
    return inventorySlot < 0 ? ItemStack.EMPTY : target.getInventory().getItem(inventorySlot);
  }

  @Override
  public ItemStack removeItem(int slot, int amount) {
    int inventorySlot = inventorySlot(slot);
    // An unmapped slot returns EMPTY and leaves the target's inventory unchanged.
    return inventorySlot < 0 ? ItemStack.EMPTY : target.getInventory().removeItem(inventorySlot, amount);
  }

  @Override
  public ItemStack removeItemNoUpdate(int slot) {
    int inventorySlot = inventorySlot(slot);
    return inventorySlot < 0 ? ItemStack.EMPTY : target.getInventory().removeItemNoUpdate(inventorySlot);
  }

  @Override
  public void setItem(int slot, ItemStack stack) {
    int inventorySlot = inventorySlot(slot);
    // Writes to unmapped slots are ignored.
    if (inventorySlot >= 0)
      target.getInventory().setItem(inventorySlot, stack);
  }

  @Override
  public void setChanged() {
    target.getInventory().setChanged();
  }

  @Override
  public boolean stillValid(Player player) {
    // Only the viewer given at construction passes, and a failed restraint check closes the menu.
    return player == viewer
        && viewer.isAlive()
        && target.isAlive()
        && viewer.level() == target.level()
        && viewer.distanceToSqr(target) <= 64.0D
        && restraints.canSearch(viewer, target);
  }

  @Override
  public void clearContent() {
    // Clears only the 37 mapped slots; inventory slots outside 0–35 and 40 are not touched.
    for (int slot = 0; slot <= 36; slot++) {
      setItem(slot, ItemStack.EMPTY);
    }
  }

  @Override
  public boolean canPlaceItem(int slot, ItemStack stack) {
    return inventorySlot(slot) >= 0;
  }

  // View slots 0-35 mirror the main inventory, view slot 36 shows the offhand (inventory slot 40).
  private static int inventorySlot(int viewSlot) {
    if (viewSlot >= 0 && viewSlot < 36)
      return viewSlot;
    if (viewSlot == OFFHAND_VIEW_SLOT)
      return 40;
    return -1;
  }
}
