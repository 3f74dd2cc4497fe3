/*
 * Fixed tuning values for the wind-charge gun, each picked by whether the shot is charged;
 * GloriousEndItem reads all of them.
 */
package dev.tellenex.social;

public final class GloriousEndModel {
    public static final int NORMAL_AMMO = 1;
    public static final int CHARGED_AMMO = 3;
    /**
     * 24 ticks is 1.2 seconds between normal shots; 160 ticks is 8 seconds after a charged blast.
     */
    public static final int NORMAL_COOLDOWN_TICKS = 24;
    public static final int CHARGED_COOLDOWN_TICKS = 160;
    public static final float NORMAL_DAMAGE = 4.0F;
    public static final float CHARGED_DAMAGE = 2.0F;

    private GloriousEndModel() {
    }

    public static int ammo(boolean charged) {
        return charged ? CHARGED_AMMO : NORMAL_AMMO;
    }

    public static int cooldownTicks(boolean charged) {
        return charged ? CHARGED_COOLDOWN_TICKS : NORMAL_COOLDOWN_TICKS;
    }

    /**
     * Reuses the ammo counts, so durability drops by one per charge spent: 1 for a normal shot, 3
     * for a charged one.
     */
    public static int durabilityCost(boolean charged) {
        return charged ? CHARGED_AMMO : NORMAL_AMMO;
    }
}
