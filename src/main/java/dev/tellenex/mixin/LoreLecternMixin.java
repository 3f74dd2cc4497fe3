/*
 * Records a lore discovery when a server-side player uses a lectern without an item, passing the
 * lectern's book to the lore registry. The callback is never cancelled, so the vanilla lectern
 * interaction still runs afterwards.
 */
package dev.tellenex.mixin;

import dev.tellenex.story.LoreBooks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LecternBlock.class)
abstract class LoreLecternMixin {
    @Inject(method = "useWithoutItem", at = @At("HEAD"))
    private void tellenex$discoverLoreDocument(
            BlockState state,
            Level level,
            BlockPos position,
            Player player,
            BlockHitResult hit,
            CallbackInfoReturnable<InteractionResult> callbackInfo
    ) {
        // Client-side calls are skipped so marking happens once, on the server. A missing block
        // entity, or one that is not a lectern, is ignored.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(position) instanceof LecternBlockEntity lectern) {
            // The lectern's stack is passed as it is, even when the lectern holds no book, so
            // markRead has to cope with that case.
            LoreBooks.markRead(serverPlayer, lectern.getBook());
        }
    }
}
