package dev.tellenex.mixin;

import dev.tellenex.rules.TellenexGameRules;

import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(PlayerAdvancements.class)
abstract class PlayerAdvancementsAnnounceMixin {
    /**
     * Replaces the vanilla advancement message rule read, so the announcement goes out only while
     * both the vanilla rule and announce_advancements are on. The advancement is still awarded.
     */
    @Redirect(method = "award", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/gamerules/GameRules;get(Lnet/minecraft/world/level/gamerules/GameRule;)Ljava/lang/Object;"))
    private Object tellenex$announceAdvancements(GameRules rules, GameRule<Boolean> rule) {
        return TellenexGameRules.announceAdvancements(rules);
    }
}
