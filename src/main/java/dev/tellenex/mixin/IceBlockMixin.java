/*
 * Cancels the vanilla random tick of ice, and with it the melting that tick can perform, at
 * positions the climate ice tracker reports as protected. All other ice ticks normally.
 */
package dev.tellenex.mixin;

import dev.tellenex.climate.ClimateIceTracker;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.IceBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(IceBlock.class)
abstract class IceBlockMixin {
    @Inject(method = "randomTick", at = @At("HEAD"), cancellable = true)
    private void tellenex$preventTrackedIceMelt(BlockState state, ServerLevel level, BlockPos position, RandomSource random, CallbackInfo callbackInfo) {
        // Checked at HEAD, so a protected block never reaches vanilla's melt logic.
        if (ClimateIceTracker.preventsVanillaMelt(level, position)) {
            callbackInfo.cancel();
        }
    }
}
