package dev.tellenex.mixin;

import dev.tellenex.rules.TellenexGameRules;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ServerPlayer.class)
abstract class ServerPlayerDeathMessageMixin {
    /**
     * Replaces the vanilla death message rule read, so the message is broadcast only while both
     * the vanilla rule and show_death_messages are on. The death itself still happens.
     */
    @Redirect(method = "die", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/gamerules/GameRules;get(Lnet/minecraft/world/level/gamerules/GameRule;)Ljava/lang/Object;"))
    private Object tellenex$showDeathMessages(GameRules rules, GameRule<Boolean> rule) {
        if (rule != GameRules.SHOW_DEATH_MESSAGES) {
            return rules.get(rule);
        }
        return TellenexGameRules.showDeathMessages(rules);
    }
}
