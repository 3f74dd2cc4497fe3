// Stand-in for Minecraft's LecternBlockEntity: the book a lectern holds.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class LecternBlockEntity extends BlockEntity {
    private ItemStack book = ItemStack.EMPTY;

    public LecternBlockEntity(BlockPos position, BlockState state) {
        super(position, state);
    }

    public ItemStack getBook() { return book; }

    public boolean hasBook() { return !book.isEmpty(); }

    /**
     * Only stores it; Minecraft's also resets the pages.
     */
    public void setBook(ItemStack stack) { this.book = stack; }
}
