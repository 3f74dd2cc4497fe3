/*
 * Custom crafting recipe that takes exactly one milk item, one sugar and one bowl in any slots and
 * makes one cream item. matches checks the grid by hand. assemble builds the cream and, through
 * PlayerSourceData, copies the player source from the milk stack onto it. placementInfo gives the
 * recipe book the three ingredients to place, and the serializer is the one held in AdminItems.
 */
package dev.tellenex.social;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

public final class FemboyCreamRecipe extends CustomRecipe {
    /**
     * These three ingredients only drive recipe-book placement; matches does its own checking and
     * does not read this list.
     */
    private static final PlacementInfo PLACEMENT = PlacementInfo.create(List.of(
            Ingredient.of(AdminItems.FEMBOY_MILK),
            Ingredient.of(Items.SUGAR),
            Ingredient.of(Items.BOWL)
    ));

    @Override
    public boolean matches(CraftingInput craftingInput, Level level) {
        // ingredientCount counts non-empty stacks, so any count other than three fails before the
        // loop; milk, sugar, bowl plus a stick gives four and returns false.
        if (craftingInput.ingredientCount() != 3) {
            return false;
        }

        boolean hasMilk = false;
        boolean hasSugar = false;
        boolean hasBowl = false;
        for (ItemStack stack : craftingInput.items()) {
            if (stack.isEmpty()) {
                continue;
            }
            // Each flag can be set only once, so a second stack of the same item, or any other
            // item, falls to the else branch and rejects the grid; two milks plus sugar fails.
            if (stack.is(AdminItems.FEMBOY_MILK) && !hasMilk) {
                hasMilk = true;
            } else if (stack.is(Items.SUGAR) && !hasSugar) {
                hasSugar = true;
            } else if (stack.is(Items.BOWL) && !hasBowl) {
                hasBowl = true;
            } else {
                return false;
            }
        }
        return hasMilk && hasSugar && hasBowl;
    }

    @Override
    public ItemStack assemble(CraftingInput craftingInput) {
        // Takes the first milk stack found, which is the only one once matches has passed; if none
        // is present the result is empty.
        for (ItemStack stack : craftingInput.items()) {
            if (!stack.is(AdminItems.FEMBOY_MILK)) {
                continue;
            }

            ItemStack result = new ItemStack(AdminItems.FEMBOY_CREAM);
            // When the milk carries a readable source, the cream gets the same UUID and name plus
            // a translated custom name; otherwise it stays a plain cream item.
            PlayerSourceData.read(stack).ifPresent(source -> PlayerSourceData.apply(
                    result,
                    source.playerId(),
                    source.name(),
                    "item.tellenex.femboy_cream.named"
            ));
            return result;
        }
        return ItemStack.EMPTY;
    }

    @Override
    public RecipeSerializer<FemboyCreamRecipe> getSerializer() {
        return AdminItems.FEMBOY_CREAM_RECIPE;
    }

    @Override
    public CraftingBookCategory category() {
        return CraftingBookCategory.MISC;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PLACEMENT;
    }
}
