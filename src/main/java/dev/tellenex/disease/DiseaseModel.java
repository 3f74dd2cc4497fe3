package dev.tellenex.disease;

import java.util.UUID;

import net.minecraft.util.RandomSource;

/** Canonical disease transmission, immunity, incubation, and severity rules. */
public final class DiseaseModel {
    /** Fraction of players innately immune to infection. */
    public static final double INNATE_IMMUNITY_RATE = 0.18;

    /** Maximum contact distance for infectious sources and newly exposed players. */
    public static final double CONTAGION_RADIUS_BLOCKS = 5.0;

    /** Ticks before an infection shows any stage. */
    public static final long INCUBATION_TICKS = 1_200L;

    /** End of the mild presentation. */
    public static final long MILD_END_TICKS = 3_600L;

    /** End of the moderate presentation. */
    public static final long MODERATE_END_TICKS = 7_200L;

    /** End of the severe presentation. */
    public static final long SEVERE_END_TICKS = 9_600L;

    /** End of the natural infectious period. */
    public static final long INFECTION_END_TICKS = 12_000L;

    /** Bitmask values for symptoms that are drawn independently for each player. */
    public static final int PROFILE_HEALTH_REDUCTION = 1;
    /**
     * Each symptom is a distinct bit. Six bits in all, so a full profile is 63, the upper bound
     * hasProfile checks.
     */
    public static final int PROFILE_ITEM_DROP = 1 << 1;
    public static final int PROFILE_FORCED_SIT = 1 << 2;
    public static final int PROFILE_SLOWNESS = 1 << 3;
    public static final int PROFILE_NAUSEA = 1 << 4;
    public static final int PROFILE_SLEEP_RESISTANCE = 1 << 5;

    /** Accumulated dose at which mild sickness begins. */
    public static final double RADIATION_MILD_THRESHOLD = 0.08;

    /** Accumulated dose at which moderate sickness begins. */
    public static final double RADIATION_MODERATE_THRESHOLD = 0.40;

    /** Accumulated dose at which severe sickness begins. */
    public static final double RADIATION_SEVERE_THRESHOLD = 0.72;

    /**
     * With the current constants the product peaks at 0.06 × 2.5 × 1.5 = 0.225, so this cap only
     * takes effect if those constants rise.
     */
    private static final double MAXIMUM_INFECTION_PROBABILITY = 0.30;
    private static final double INFECTION_DISTANCE_FLOOR = 0.35;
    private static final double INFECTION_SOURCE_MULTIPLIER_PER_SOURCE = 0.30;
    /**
     * Reached at six sources: 1 + 5 × 0.30 = 2.5.
     */
    private static final double INFECTION_SOURCE_MULTIPLIER_CEILING = 2.50;
    private static final double INFECTION_ENCLOSED_MULTIPLIER = 1.50;
    private static final int MAXIMUM_INITIAL_INFECTIONS = 8;
    private static final double RADIATION_DOSE_GAIN_PER_SECOND = 0.025;
    private static final double RADIATION_DOSE_DECAY_PER_SECOND = 0.0025;

    private DiseaseModel() {
        // Static access is deliberate.
    }

    /** Derives stable innate immunity from the player id and world seed. */
    public static boolean isInnatelyImmune(UUID playerId, long worldSeed) {
        if (playerId == null) {
            throw new IllegalArgumentException("Disease immunity requires a player id");
        }
        // The same id and seed always give the same answer across restarts. The shifts and
        // multiplies spread the bits before the modulo.
        long hash = playerId.getMostSignificantBits()
                ^ Long.rotateLeft(playerId.getLeastSignificantBits(), 21)
                ^ worldSeed;
        hash ^= hash >>> 33;
        hash *= 0xFF51AFD7ED558CCDL;
        hash ^= hash >>> 33;
        hash *= 0xC4CEB9FE1A85EC53L;
        hash ^= hash >>> 33;
        // floorMod keeps negative hashes in 0..9999. The cutoff is round(0.18 × 10000) = 1800, so
        // 1800 of 10000 buckets are immune.
        return Math.floorMod(hash, 10_000L) < Math.round(INNATE_IMMUNITY_RATE * 10_000.0);
    }

    /** Infection visibility starts after incubation and is capped by the host's susceptibility. */
    public static int infectionStage(long elapsedTicks, double susceptibility) {
        if (elapsedTicks < 0L
                || !Double.isFinite(susceptibility)
                || susceptibility < 0.0
                || susceptibility > 1.0) {
            throw new IllegalArgumentException("Infection progression values are invalid");
        }
        if (elapsedTicks < INCUBATION_TICKS || elapsedTicks >= INFECTION_END_TICKS) {
            return 0;
        }
        // From 9600 to 11999 ticks the stage falls back to 1 before ending at 12000. Example: 5000
        // ticks is naturally stage 2.
        int naturalStage = elapsedTicks < MILD_END_TICKS ? 1
                : elapsedTicks < MODERATE_END_TICKS ? 2
                : elapsedTicks < SEVERE_END_TICKS ? 3
                : 1;
        // Susceptibility 0.2 caps at 1, 0.5 at 2, and 0.6 or more at 3. Example: 5000 ticks at 0.4
        // gives min(2, 2) = 2.
        int susceptibilityCap = susceptibility < 0.25 ? 1 : susceptibility < 0.60 ? 2 : 3;
        return Math.min(naturalStage, susceptibilityCap);
    }

    /** Converts intensity, distance, source count and shelter into the probability of one exposure roll. */
    public static double contagionChance(
            double susceptibility,
            double distanceBlocks,
            int infectiousSources,
            boolean enclosed) {
        if (!Double.isFinite(susceptibility)
                || susceptibility < 0.0
                || susceptibility > 1.0
                || !Double.isFinite(distanceBlocks)
                || distanceBlocks < 0.0
                || infectiousSources < 1) {
            throw new IllegalArgumentException("Disease contagion values are invalid");
        }
        // Inside the radius the distance factor falls from 1.0 toward 0.35, then drops to zero at
        // 5 blocks.
        if (distanceBlocks >= CONTAGION_RADIUS_BLOCKS) {
            return 0.0;
        }
        double proximity = 1.0 - distanceBlocks / CONTAGION_RADIUS_BLOCKS;
        double sourceMultiplier = Math.min(
                INFECTION_SOURCE_MULTIPLIER_CEILING,
                1.0 + (infectiousSources - 1) * INFECTION_SOURCE_MULTIPLIER_PER_SOURCE);
        double shelterMultiplier = enclosed ? INFECTION_ENCLOSED_MULTIPLIER : 1.0;
        // Example: susceptibility 0.5, 2.5 blocks, 3 sources, enclosed gives 0.034 × 0.675 × 1.6 ×
        // 1.5 ≈ 0.055.
        double distanceWeightedProbability = (0.008 + susceptibility * 0.052)
                * (INFECTION_DISTANCE_FLOOR + proximity * (1.0 - INFECTION_DISTANCE_FLOOR));
        return Math.min(MAXIMUM_INFECTION_PROBABILITY,
                distanceWeightedProbability * sourceMultiplier * shelterMultiplier);
    }

    /** Initial source count deliberately rises with both population and intensity. */
    public static int initialPlayerInfections(int susceptiblePlayers, double intensity) {
        if (susceptiblePlayers < 0
                || !Double.isFinite(intensity)
                || intensity < 0.0
                || intensity > 1.0) {
            throw new IllegalArgumentException("Initial infection values are invalid");
        }
        if (susceptiblePlayers == 0 || intensity <= 0.0) {
            return 0;
        }
        // At least one source whenever anyone is susceptible, and at most 8. Example: 20 players
        // at 0.5 gives ceil(1.8) = 2. 100 players at 1.0 gives 15, capped to 8.
        return Math.min(
                MAXIMUM_INITIAL_INFECTIONS,
                Math.max(1, (int) Math.ceil(susceptiblePlayers * (0.03 + intensity * 0.12))));
    }

    /** Applies exposure gain or slow recovery deterministically once per second. */
    public static double updatedRadiationDose(double currentDose, double exposure) {
        if (!Double.isFinite(currentDose)
                || currentDose < 0.0
                || currentDose > 1.0
                || !Double.isFinite(exposure)
                || exposure < 0.0
                || exposure > 1.0) {
            throw new IllegalArgumentException("Radiation dose values are invalid");
        }
        // Exposure below the mild threshold counts as none and lets the dose decay. Example: dose
        // 0.5 becomes 0.525 at exposure 1.0, and 0.4975 at exposure 0.05.
        if (exposure >= RADIATION_MILD_THRESHOLD) {
            return Math.min(1.0, currentDose + exposure * RADIATION_DOSE_GAIN_PER_SECOND);
        }
        // A full dose of 1.0 takes 400 calls to decay to zero.
        return Math.max(0.0, currentDose - RADIATION_DOSE_DECAY_PER_SECOND);
    }

    /** Draws an independent symptom profile for one newly infected player. */
    public static int randomInfectionProfile(RandomSource random) {
        if (random == null) {
            throw new IllegalArgumentException("Infection profile random source is required");
        }
        int profile = 0;
        // Always makes six draws in this fixed order. Reordering changes which profiles a given
        // random sequence yields.
        if (random.nextDouble() < 0.45) {
            profile |= PROFILE_HEALTH_REDUCTION;
        }
        if (random.nextDouble() < 0.25) {
            profile |= PROFILE_ITEM_DROP;
        }
        if (random.nextDouble() < 0.20) {
            profile |= PROFILE_FORCED_SIT;
        }
        if (random.nextDouble() < 0.60) {
            profile |= PROFILE_SLOWNESS;
        }
        if (random.nextDouble() < 0.55) {
            profile |= PROFILE_NAUSEA;
        }
        if (random.nextDouble() < 0.45) {
            profile |= PROFILE_SLEEP_RESISTANCE;
        }
        return profile;
    }

    /**
     * The symptom may combine bits. The result is true if any of them is present.
     */
    public static boolean hasProfile(int profile, int symptom) {
        if (profile < 0 || profile > 63 || symptom < 1 || symptom > 63) {
            throw new IllegalArgumentException("Infection profile values are invalid");
        }
        return (profile & symptom) != 0;
    }

    /** Derives a stable threshold from 5 to 10 failed sleep attempts. */
    public static int sleepAttemptsRequired(UUID playerId, long worldSeed) {
        // A null id throws NullPointerException here rather than IllegalArgumentException.
        // floorMod keeps negative hashes in 0..5, so the result is 5..10.
        long hash = playerId.getMostSignificantBits()
                ^ Long.rotateLeft(playerId.getLeastSignificantBits(), 13)
                ^ worldSeed;
        return 5 + (int) Math.floorMod(hash, 6L);
    }

    public static int radiationSicknessStage(double dose) {
        if (!Double.isFinite(dose) || dose < 0.0 || dose > 1.0) {
            throw new IllegalArgumentException("Radiation dose must be between zero and one");
        }
        // Thresholds are inclusive: a dose of exactly 0.40 is stage 2.
        if (dose >= RADIATION_SEVERE_THRESHOLD) {
            return 3;
        }
        if (dose >= RADIATION_MODERATE_THRESHOLD) {
            return 2;
        }
        return dose >= RADIATION_MILD_THRESHOLD ? 1 : 0;
    }
}
