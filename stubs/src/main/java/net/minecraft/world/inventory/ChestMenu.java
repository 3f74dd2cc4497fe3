// Stand-in for Minecraft's ChestMenu: a chest-style view of a container over the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final Inventory playerInventory;
    private final int containerRows;

    public ChestMenu(MenuType<?> menuType, int containerId, Inventory playerInventory, Container container, int rows) {
        // Adds no slots and skips Minecraft's check that the container fits the rows.
        super(menuType, containerId);
        this.container = container;
        this.playerInventory = playerInventory;
        this.containerRows = rows;
    }

    public Container getContainer() { return container; }
    public Inventory getPlayerInventory() { return playerInventory; }
    public int getRowCount() { return containerRows; }
}
