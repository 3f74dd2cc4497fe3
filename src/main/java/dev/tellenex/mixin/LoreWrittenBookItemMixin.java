/*
 * Records a lore discovery when a player uses a written book in hand, passing the held stack to
 * the lore registry before vanilla opens the book.
 */
package dev.tellenex.mixin;

import dev.tellenex.story.LoreBooks;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.WrittenBookItem;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WrittenBookItem.class)
abstract class LoreWrittenBookItemMixin {
    @Inject(method = "use", at = @At("HEAD"))
    private void tellenex$discoverLoreDocument(
            Level level,
            Player player,
            InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> callbackInfo
    ) {
        // use runs on both client and server, and only the server player is marked. The injection
        // never cancels, so the book still opens.
        if (player instanceof ServerPlayer serverPlayer) {
            // Reads the stack from the hand that triggered the use, so off-hand books count too.
            LoreBooks.markRead(serverPlayer, player.getItemInHand(hand));
        }
    }
}
