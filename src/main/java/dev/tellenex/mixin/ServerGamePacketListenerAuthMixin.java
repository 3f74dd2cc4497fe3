/*
 * Drops gameplay packets from players the auth service does not yet consider authenticated. One
 * injection is attached at HEAD to each listed handler, so movement, interaction, inventory, chat,
 * command, book and sign packets are all discarded until the player authenticates. Handlers not
 * named here keep running.
 */
package dev.tellenex.mixin;

import dev.tellenex.Tellenex;
import dev.tellenex.auth.AuthService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
abstract class ServerGamePacketListenerAuthMixin {
    /**
     * Shadow of the listener's own player field, whose UUID identifies the connection being
     * checked.
     */
    @Shadow
    public ServerPlayer player;

    /**
     * Each name must match a handler in the target class. The callback takes only CallbackInfo, so
     * the same method fits handlers with different packet parameters.
     */
    @Inject(method = {
            "handleMovePlayer",
            "handleMoveVehicle",
            "handlePlayerInput",
            "handlePlayerAction",
            "handleUseItemOn",
            "handleUseItem",
            "handleAttack",
            "handleInteract",
            "handleAnimate",
            "handleSetCarriedItem",
            "handleContainerClick",
            "handleContainerButtonClick",
            "handleContainerClose",
            "handlePlaceRecipe",
            "handleSetCreativeModeSlot",
            "handlePlayerCommand",
            "handleChat",
            "handleChatCommand",
            "handleSignedChatCommand",
            "handleTeleportToEntityPacket",
            "handleSpectatorAction",
            "handleEditBook",
            "handleSignUpdate"
    }, at = @At("HEAD"), cancellable = true)
    private void tellenex$blockGameplayUntilAuthenticated(CallbackInfo ci) {
        // Looked up on every call rather than cached.
        AuthService auth = Tellenex.runtime().context().services().require(AuthService.class);
        // Cancelling discards the packet and sends nothing back to the client.
        if (!auth.isAuthenticated(this.player.getUUID())) {
            ci.cancel();
        }
    }
}
