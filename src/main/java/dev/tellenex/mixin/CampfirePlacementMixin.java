/*
 * Makes campfires placed by a player come out unlit unless the runtime setting says player-placed
 * fires start lit. Campfires placed without a player keep the vanilla state.
 */
package dev.tellenex.mixin;

import dev.tellenex.campfire.CampfireRuntime;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CampfireBlock.class)
abstract class CampfirePlacementMixin {
    @Inject(method = "getStateForPlacement", at = @At("RETURN"), cancellable = true)
    private void tellenex$playerPlacedCampfireStartsUnlit(BlockPlaceContext context, CallbackInfoReturnable<BlockState> callbackInfoReturnable) {
        // Runs at RETURN, so vanilla has already computed facing, waterlogging and lit state, and
        // only LIT is overridden.
        BlockState placementState = callbackInfoReturnable.getReturnValue();
        // A null state means placement was refused, and a null player means non-player placement;
        // both keep vanilla behaviour.
        if (placementState == null || context.getPlayer() == null || CampfireRuntime.playerPlacedStartsLit()) {
            return;
        }
        callbackInfoReturnable.setReturnValue(placementState.setValue(CampfireBlock.LIT, false));
    }
}
