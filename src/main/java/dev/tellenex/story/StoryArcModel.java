/*
 * Catalogue of story arc and phase ids with their rules. It checks whether ids are known, decides
 * which arcs enable climate hazards, gives a hazard factor per phase and advances phases in list
 * order. It also range-checks hazard strength and temperature, throwing on bad input and otherwise
 * returning the value unchanged.
 */
package dev.tellenex.story;

import java.util.List;
import java.util.Set;

/**
 * Pure catalogue and domain rules for narrative arcs, free of Minecraft imports
 * and world mutations.
 */
public final class StoryArcModel {
    public static final String HEAT_ARC = "heat";
    public static final String METEOR_ARC = "meteor";
    public static final String EPIDEMIC_ARC = "epidemic";
    public static final String COLD_ARC = "cold";

    public static final String SIGNS_PHASE = "signs";
    public static final String ESCALATION_PHASE = "escalation";
    public static final String CRISIS_PHASE = "crisis";
    public static final String RESOLUTION_PHASE = "resolution";

    public static final double MINIMUM_TEMPERATURE_CELSIUS = -40.0D;
    public static final double MAXIMUM_TEMPERATURE_CELSIUS = 50.0D;
    public static final double MINIMUM_HAZARD_STRENGTH = 0.0D;
    public static final double MAXIMUM_HAZARD_STRENGTH = 1.0D;

    private static final List<String> ARC_IDS = List.of(
        HEAT_ARC, METEOR_ARC, EPIDEMIC_ARC, COLD_ARC);
    private static final List<String> PHASE_IDS = List.of(
        SIGNS_PHASE, ESCALATION_PHASE, CRISIS_PHASE, RESOLUTION_PHASE);
    /**
     * Only heat and cold enable climate hazards; meteor and epidemic do not.
     */
    private static final Set<String> CLIMATE_ARCS = Set.of(HEAT_ARC, COLD_ARC);

    private StoryArcModel() {
    }

    public static List<String> arcIds() {
        return ARC_IDS;
    }

    public static List<String> phaseIds() {
        return PHASE_IDS;
    }

    public static boolean isKnownArc(String arcId) {
        return ARC_IDS.contains(arcId);
    }

    public static boolean isKnownPhase(String phaseId) {
        return PHASE_IDS.contains(phaseId);
    }

    public static boolean enablesClimateHazards(String arcId) {
        return CLIMATE_ARCS.contains(arcId);
    }

    /**
     * Maps a narrative phase to its hazard intensity factor.
     */
    public static double phaseHazardFactor(String phaseId) {
        // A null phase fails with a NullPointerException before any case matches, and an unknown
        // id throws IllegalArgumentException. The factor rises to 1.0 in crisis and falls back to
        // 0.25 in resolution.
        return switch (phaseId) {
            case SIGNS_PHASE -> 0.0D;
            case ESCALATION_PHASE -> 0.45D;
            case CRISIS_PHASE -> 1.0D;
            case RESOLUTION_PHASE -> 0.25D;
            default -> throw new IllegalArgumentException("Unknown story phase: " + phaseId);
        };
    }

    public static double validateHazardStrength(double hazardStrength) {
        // Bounds are inclusive, so 0 and 1 pass, and the finiteness test rejects NaN and
        // infinities.
        if (!Double.isFinite(hazardStrength)
            || hazardStrength < MINIMUM_HAZARD_STRENGTH
            || hazardStrength > MAXIMUM_HAZARD_STRENGTH) {
            throw new IllegalArgumentException(
                "Story hazard strength must be between 0 and 1");
        }
        return hazardStrength;
    }

    public static String nextPhase(String phaseId) {
        int index = PHASE_IDS.indexOf(phaseId);
        // Phases advance in PHASE_IDS order: signs, escalation, crisis, resolution. The last phase
        // and any unknown id are returned unchanged, so resolution stays resolution.
        if (index < 0 || index + 1 >= PHASE_IDS.size()) {
            return phaseId;
        }
        return PHASE_IDS.get(index + 1);
    }

    public static double validateTemperature(double temperatureCelsius) {
        // The range -40 to 50 is inclusive: 50.0 passes, while 50.1 and NaN throw.
        if (!Double.isFinite(temperatureCelsius)
            || temperatureCelsius < MINIMUM_TEMPERATURE_CELSIUS
            || temperatureCelsius > MAXIMUM_TEMPERATURE_CELSIUS) {
            throw new IllegalArgumentException(
                "Story temperature must be between " + MINIMUM_TEMPERATURE_CELSIUS
                    + " and " + MAXIMUM_TEMPERATURE_CELSIUS + " \u00b0C");
        }
        return temperatureCelsius;
    }
}
