// Stand-in for Minecraft's CreativeModeTab: a creative inventory tab; keeps the Output and TabVisibility the mod fills tabs with.
package net.minecraft.world.item;

import java.util.Collection;

public class CreativeModeTab {
    /** Where an added entry shows. */
    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS
    }

    /** Receives the entries of a tab. */
    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void acceptAll(Collection<ItemStack> stacks, TabVisibility visibility) {
            for (ItemStack stack : stacks) {
                accept(stack, visibility);
            }
        }

        default void acceptAll(Collection<ItemStack> stacks) {
            acceptAll(stacks, TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }
}
