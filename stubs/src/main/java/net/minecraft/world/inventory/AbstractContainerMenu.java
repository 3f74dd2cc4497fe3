// Stand-in for Minecraft's AbstractContainerMenu: an open menu with its id and type; counts how often its full state was sent.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

public abstract class AbstractContainerMenu {
    public final int containerId;
    private final MenuType<?> menuType;
    private int fullStateBroadcasts;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }

    /** Resends every slot to the viewer; the plain engine only counts it. */
    public void broadcastFullState() { fullStateBroadcasts++; }

    public int fullStateBroadcasts() { return fullStateBroadcasts; }

    /** A click on a slot; the plain engine moves nothing. */
    public void clicked(int slot, int button, Player player) {
    }

    /** A menu button press; false when the menu has no such button. */
    public boolean clickMenuButton(Player player, int buttonId) {
        return false;
    }
}
