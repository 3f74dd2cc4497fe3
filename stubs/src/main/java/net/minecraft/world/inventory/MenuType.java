// Stand-in for Minecraft's MenuType: the kinds of menus the mod opens.
package net.minecraft.world.inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x5 = new MenuType<>(9, 5);

    private final int columns;
    private final int rows;

    private MenuType(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public int columns() { return columns; }
    public int rows() { return rows; }
}
