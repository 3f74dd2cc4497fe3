/*
 * Balance figures for the staff with no state: the hop radius, the chain length, and the damage
 * for each position in the chain.
 */
package dev.tellenex.social;

public final class TeslaStaffModel {
    private TeslaStaffModel() {
    }

    /**
     * A storm takes priority over the weather: the radius is 7 whenever a storm is on, otherwise 6
     * with the weather boost and 5 without.
     */
    public static double transitionRadius(boolean weatherBoost, boolean magneticStorm) {
        if (magneticStorm) {
            return 7.0;
        }
        return weatherBoost ? 6.0 : 5.0;
    }

    public static int maximumTargets(boolean magneticStorm) {

        return magneticStorm ? 4 : 3;
    }

    /**
     * Example: index 1 with the weather boost gives 4.0 × 1.25 = 5.0.
     */
    public static float damage(int targetIndex, boolean weatherBoost) {
        float base = switch (targetIndex) {
            case 0 -> 6.0F;
            case 1 -> 4.0F;
            default -> 2.0F;
        };
        return base * (weatherBoost ? 1.25F : 1.0F);
    }
}
