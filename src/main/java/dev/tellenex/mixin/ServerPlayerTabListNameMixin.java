package dev.tellenex.mixin;

import dev.tellenex.social.TabListService;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
abstract class ServerPlayerTabListNameMixin {
    /**
     * Every player's tab-list name is the mod's colored name, read each time a player-info packet
     * is built.
     */
    @Inject(method = "getTabListDisplayName", at = @At("HEAD"), cancellable = true)
    private void tellenex$tabListDisplayName(CallbackInfoReturnable<Component> callbackInfo) {
        callbackInfo.setReturnValue(TabListService.displayName((ServerPlayer) (Object) this));
    }
}
