package dev.tellenex.disease;

/** Pure treatment outcomes for each disease type. */
public final class DiseaseTreatmentModel {
    /** Chance of an active biological sample drop. */
    public static final double ACTIVE_SAMPLE_DROP_CHANCE = 0.45;

    private DiseaseTreatmentModel() {
        // Static access is deliberate.
    }

    /**
     * Any type other than INFECTION, null included, takes the radiation path. Current exposure
     * outranks dose, and any positive dose counts as curable.
     */
    public static DiseaseTreatmentResult result(
            DiseaseType type,
            boolean infected,
            double radiationDose,
            double currentExposure) {
        if (type == DiseaseType.INFECTION) {
            return infected ? DiseaseTreatmentResult.CURED : DiseaseTreatmentResult.NOT_AFFECTED;
        }
        if (currentExposure > 0.0) {
            return DiseaseTreatmentResult.STILL_EXPOSED;
        }
        return radiationDose > 0.0 ? DiseaseTreatmentResult.CURED : DiseaseTreatmentResult.NOT_AFFECTED;
    }
}
