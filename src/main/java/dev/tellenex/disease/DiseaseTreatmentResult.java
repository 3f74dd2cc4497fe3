package dev.tellenex.disease;

/** Explicit outcome available to the feedback layer. */
public enum DiseaseTreatmentResult {
    /**
     * Lowercased names form medicine translation keys.
     */
    CURED,
    NOT_AFFECTED,
    STILL_EXPOSED
}
