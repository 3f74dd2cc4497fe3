package dev.tellenex.disease;

/** Distinguishes infection from radiation sickness. */
public enum DiseaseType {
    /**
     * Lowercased names form medicine translation keys.
     */
    INFECTION,
    RADIATION_SICKNESS
}
