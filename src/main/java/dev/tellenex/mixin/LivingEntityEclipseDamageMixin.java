/*
 * Rescales damage taken by living entities through the hostile-night service. It re-enters
 * hurtServer with the scaled amount and returns that call's result in place of the original. A
 * per-entity flag stops the nested call from being scaled a second time.
 */
package dev.tellenex.mixin;

import dev.tellenex.cosmos.HostileNightService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class LivingEntityEclipseDamageMixin {
    /**
     * True only while the nested hurtServer call runs, which prevents endless recursion.
     */
    @Unique
    private boolean tellenex$scalingEclipseDamage;

    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void tellenex$scaleEclipseDamage(
            ServerLevel level,
            DamageSource source,
            float amount,
            CallbackInfoReturnable<Boolean> callbackInfoReturnable
    ) {
        if (this.tellenex$scalingEclipseDamage) {
            return;
        }
        float scaled = HostileNightService.scaleEnemyDamage(level, source, amount);
        // With an exact match, an unchanged amount lets vanilla proceed without the extra call.
        if (Float.compare(scaled, amount) == 0) {
            return;
        }
        // Set before the nested call so its HEAD injection returns at once. The finally resets it
        // even if damage throws; otherwise later hits would never be scaled.
        this.tellenex$scalingEclipseDamage = true;
        try {
            callbackInfoReturnable.setReturnValue(((LivingEntity) (Object) this).hurtServer(level, source, scaled));
        } finally {
            this.tellenex$scalingEclipseDamage = false;
        }
    }
}
