/*
 * Makes falling-block entities that carry meteor materials, or sand during an active sandstorm,
 * render at any distance by returning true from shouldRenderAtSqrDistance before vanilla runs.
 * Every other entity falls through to the normal distance check.
 */
package dev.tellenex.client.mixin;

import dev.tellenex.client.SandstormClientEffects;
import dev.tellenex.cosmos.CosmosBlocks;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
abstract class MeteorEntityRenderDistanceMixin {
	@Inject(method = "shouldRenderAtSqrDistance", at = @At("HEAD"), cancellable = true)
	private void tellenex$alwaysRenderMeteorMaterials(double distance, CallbackInfoReturnable<Boolean> callback) {
		// The cast to Object is needed because the mixin class is not a FallingBlockEntity at
		// compile time. At run time this is the patched Entity.
		if ((Object) this instanceof FallingBlockEntity fallingBlock
			&& (isMeteorMaterial(fallingBlock.getBlockState())
				|| isActiveSandstormMaterial(fallingBlock.getBlockState()))) {
			callback.setReturnValue(true);
		}
	}

	private static boolean isActiveSandstormMaterial(BlockState state) {
		// Sand and red sand only count while the client sandstorm intensity is above 0.001.
		// Outside a storm they use vanilla culling.
		return SandstormClientEffects.intensity() > 0.001F
			&& (state.is(Blocks.SAND) || state.is(Blocks.RED_SAND));
	}

	private static boolean isMeteorMaterial(BlockState state) {
		return state.is(CosmosBlocks.METEORITE_BLOCK)
			|| state.is(CosmosBlocks.METEORITE_ESSENCE)
			|| state.is(Blocks.MAGMA_BLOCK)
			|| state.is(Blocks.CRYING_OBSIDIAN)
			|| state.is(Blocks.COBBLESTONE);
	}
}
