/*
 * Refuses inventory clicks from a player the restraint service marks as handcuffed. Other
 * container packets are left alone.
 */
package dev.tellenex.mixin;

import dev.tellenex.Tellenex;
import dev.tellenex.social.RestraintService;

import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
abstract class ServerGamePacketListenerRestraintMixin {
    @Shadow
    public ServerPlayer player;

    @Inject(method = "handleContainerClick", at = @At("HEAD"), cancellable = true)
    private void tellenex$blockInventoryWhileCuffed(ServerboundContainerClickPacket packet, CallbackInfo ci) {
        RestraintService restraints = Tellenex.runtime().context().services().require(RestraintService.class);
        // Players without handcuffs fall through to vanilla click handling.
        if (!restraints.hasHandcuffs(this.player.getUUID())) {
            return;
        }
        // The client has already applied the click locally, so the full menu state is resent to
        // undo that predicted change before the packet is dropped.
        this.player.containerMenu.broadcastFullState();
        ci.cancel();
    }
}
