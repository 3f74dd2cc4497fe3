/*
 * Forces slime spawns to be allowed in one fixed chunk of island worlds, below a fixed height, in
 * addition to the vanilla slime rules. When the conditions fail, the injection does nothing and
 * vanilla decides.
 */
package dev.tellenex.mixin;

import dev.tellenex.world.IslandChunkGenerator;
import dev.tellenex.world.IslandLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Slime.class)
abstract class SlimeSpawnMixin {
    @Inject(method = "checkSlimeSpawnRules", at = @At("HEAD"), cancellable = true)
    private static void tellenex$guaranteeIslandSlimeChunk(
            EntityType<Slime> type,
            LevelAccessor level,
            EntitySpawnReason spawnReason,
            BlockPos pos,
            RandomSource random,
            CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        // Peaceful returns without setting a value, so the vanilla rules still apply there.
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            return;
        }
        // On island worlds, chunk (72, 47) below Y 40 always allows slime spawns.
        if (level.getChunkSource() instanceof ServerChunkCache chunkSource
                && chunkSource.getGenerator() instanceof IslandChunkGenerator
                && Math.floorDiv(pos.getX(), 16) == IslandLayout.SLIME_CHUNK_X
                && Math.floorDiv(pos.getZ(), 16) == IslandLayout.SLIME_CHUNK_Z
                && pos.getY() < 40) {
            // Chunk coordinates come from floor division by 16, so negative positions map
            // correctly: x = -1 gives chunk -1, not 0. Only levels backed by a ServerChunkCache
            // with the island generator qualify. Setting true skips the rest of the vanilla check,
            // including its random chance.
            callbackInfo.setReturnValue(true);
        }
    }
}
