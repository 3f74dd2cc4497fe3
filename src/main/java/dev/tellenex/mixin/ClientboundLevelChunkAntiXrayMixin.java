package dev.tellenex.mixin;

import dev.tellenex.security.AntiXrayObfuscator;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientboundLevelChunkPacketData.class)
abstract class ClientboundLevelChunkAntiXrayMixin {
    /**
     * The obfuscated bytes replace every section the vanilla method would write. While anti-xray
     * is off, obfuscate gives null and vanilla writes the real sections.
     */
    @Inject(method = "extractChunkData", at = @At("HEAD"), cancellable = true)
    private static void tellenex$writeObfuscatedSections(FriendlyByteBuf buffer, LevelChunk chunk, CallbackInfo callbackInfo) {
        byte[] obfuscated = AntiXrayObfuscator.obfuscate(chunk);
        if (obfuscated != null) {
            buffer.writeBytes(obfuscated);
            callbackInfo.cancel();
        }
    }
}
