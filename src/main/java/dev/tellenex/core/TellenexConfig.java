/*
 * Holds the whole server configuration as an immutable tree of records, one nested record per
 * feature area. Each record checks its own values in a compact constructor and throws
 * IllegalArgumentException when any rule fails. Nested records are validated as they are built, so
 * the outer constructor only checks the version and that no section is null, and any
 * TellenexConfig that exists has passed every check. defaults() assembles a complete tree at the
 * current schema version. Several sections convert seconds to ticks at 20 ticks per second, and
 * Security rewrites its mod-id list into a normalized form.
 */
package dev.tellenex.core;

import java.util.List;

public record TellenexConfig(
        int schemaVersion,
        EventCore events,
        Climate climate,
        Cosmos cosmos,
        Restraints restraints,
        Security security,
        Campfires campfires,
        Auth auth,
        Updates updates
) {
    /**
     * defaults() stamps this value into new configs; the constructor only requires a version of at
     * least 1, so a config carrying an older number is still accepted.
     */
    public static final int CURRENT_SCHEMA_VERSION = 11;

    /**
     * Only presence and a positive version are checked here, because each section enforced its own
     * ranges when it was constructed.
     */
    public TellenexConfig {
        if (schemaVersion < 1) throw new IllegalArgumentException("schemaVersion must be positive");
        if (events == null) throw new IllegalArgumentException("events configuration is required");
        if (climate == null) throw new IllegalArgumentException("climate configuration is required");
        if (cosmos == null) throw new IllegalArgumentException("cosmos configuration is required");
        if (restraints == null) throw new IllegalArgumentException("restraints configuration is required");
        if (security == null) throw new IllegalArgumentException("security configuration is required");
        if (campfires == null) throw new IllegalArgumentException("campfires configuration is required");
        if (auth == null) throw new IllegalArgumentException("auth configuration is required");
        if (updates == null) throw new IllegalArgumentException("updates configuration is required");
    }

    /**
     * Builds every section positionally, so each argument list must follow its record's component
     * order exactly; two adjacent values of the same type that were swapped would still compile
     * and could still pass validation. The defaults satisfy every section's rules, e.g. body
     * temperatures 28.0 < 37.0 < 39.0 and meteor durations 30 ≤ 300 ≤ 3600, so this call does not
     * throw.
     */
    public static TellenexConfig defaults() {
        return new TellenexConfig(
                CURRENT_SCHEMA_VERSION,
                new EventCore(20, 8, false, false, false, false, false),
                new Climate(20, 20.0, true, 37.0, 28.0, 39.0, 0.03,
                        0.08, 3.0, 0.15, 6.0, 4.0, 180, 4.0, 35.5,
                        28.0, 600, 10, 8, 24, 7, 15, -25.0,
                        -5.0, 3.0, 8, -15.0, -40.0, 25.0, 5.25,
                        new ArmorWarmth(0.75, 2.00, 1.50, 0.75,
                                1.50, 4.00, 3.00, 1.50), 40.0, 0.0, 16, 1.18, 1.82),
                new Cosmos(0.65, 300, 30, 3_600, 12.0, 20, 16,
                        1, 3, 96, true),
                new Restraints(0.50, 4.0, 7.0, 3.25, 420, 6,
                        4.0, 7.0, 12.0, true, false),
                new Security(true, true, true, true, true, 200,
                        4.75, 6.5, 16, 18.0, 100, 8.0, 30.0,
                        0.25, 900, 6, 40.0, 0.75,
                        List.of("meteor-client", "bleachhack", "wurst", "liquidbounce",
                                "aristois", "impact", "inertia", "mathax", "sigma",
                                "coffeeclient", "thunderhack", "future", "rusherhack",
                                "seedcrackerx", "baritone")),
                new Campfires(false, true, 600, 600),
                new Auth(true, true, 120, 300, 5, 300),
                new Updates(true, "https://updates.example/releases/manifest.json",
                "stable", 360, true, true, true, false, 64L * 1024L * 1024L, false));
    }

    /**
     * Both integers must be at least 1, while the five flags carry no constraints.
     */
    public record EventCore(
            int schedulerIntervalTicks,
            int maxConcurrentEvents,
            boolean allowAutomaticMajorEvents,
            boolean allowAutomaticMinorEvents,
            boolean allowRandomBlizzards,
            boolean allowRandomSandstorms,
            boolean allowRandomDisasters
    ) {
        public EventCore {
            if (schedulerIntervalTicks < 1) throw new IllegalArgumentException("schedulerIntervalTicks must be positive");
            if (maxConcurrentEvents < 1) throw new IllegalArgumentException("maxConcurrentEvents must be positive");
        }
    }

    /**
     * Mixes tick counts, radii, Celsius thresholds and fog and overlay timings. Components not
     * named in the constructor's range and ordering rules are only required to be finite, and
     * armorWarmth only to be present.
     */
    public record Climate(
            int updateIntervalTicks,
            double normalEnvironmentCelsius,
            boolean hazardsRequireActiveArc,
            double normalBodyCelsius,
            double minimumBodyCelsius,
            double maximumBodyCelsius,
            double dryThermalResponse,
            double wetThermalResponse,
            double shelterWarmthCelsius,
            double windChillPerDegree,
            double maximumWindChillCelsius,
            double wetChillCelsius,
            int wetDurationSeconds,
            double heatDryingTicksPerWarmth,
            double coldDamageStartBodyCelsius,
            double coldDamageMaximumBodyCelsius,
            int coldDamageSlowestIntervalTicks,
            int coldDamageFastestIntervalTicks,
            int surfaceUpdateRadius,
            int surfaceColumnsPerPlayer,
            int campfireIceHeatRadius,
            int lavaIceHeatRadius,
            double heatProtectionDisabledAtOrBelowCelsius,
            double globalSnowStartCelsius,
            double snowLayerStepCelsius,
            int maximumSnowLayers,
            double fogStartCelsius,
            double fogMaximumCelsius,
            double fogInitialDistanceChunks,
            double fogMinimumDistanceBlocks,
            ArmorWarmth armorWarmth,
            double heatParticleStartCelsius,
            double snowMeltCelsius,
            int warmSnowMeltLayersPerVisit,
            double heatOverlayFadeInSeconds,
            double heatOverlayFadeOutSeconds
    ) {
        public Climate {
            // Every count, radius and interval must be at least 1, snow layers are capped at 8 and
            // melt layers per visit at 64. All failures here share one message, which does not say
            // which field is wrong.
            if (updateIntervalTicks < 1 || wetDurationSeconds < 1
                    || coldDamageSlowestIntervalTicks < 1
                    || coldDamageFastestIntervalTicks < 1
                    || surfaceUpdateRadius < 1 || surfaceColumnsPerPlayer < 1
                    || campfireIceHeatRadius < 1 || lavaIceHeatRadius < 1
                    || warmSnowMeltLayersPerVisit < 1 || warmSnowMeltLayersPerVisit > 64
                    || maximumSnowLayers < 1 || maximumSnowLayers > 8)
                throw new IllegalArgumentException(
                        "Climate integer values are outside their supported range");
            // NaN and the infinities are rejected before the ordering checks below, since every
            // comparison with NaN is false and a NaN would otherwise pass them.
            if (!finite(normalEnvironmentCelsius, normalBodyCelsius, minimumBodyCelsius,
                    maximumBodyCelsius, dryThermalResponse, wetThermalResponse,
                    shelterWarmthCelsius, windChillPerDegree, maximumWindChillCelsius,
                    wetChillCelsius, heatDryingTicksPerWarmth, coldDamageStartBodyCelsius,
                    coldDamageMaximumBodyCelsius, heatProtectionDisabledAtOrBelowCelsius,
                    globalSnowStartCelsius, snowLayerStepCelsius,
                    fogStartCelsius, fogMaximumCelsius, fogInitialDistanceChunks,
                    fogMinimumDistanceBlocks, heatParticleStartCelsius, snowMeltCelsius,
                    heatOverlayFadeInSeconds, heatOverlayFadeOutSeconds))
                throw new IllegalArgumentException("Climate values must be finite");
            // Enforces strict orderings: minimum body < normal body < maximum body (defaults 28.0
            // < 37.0 < 39.0), cold damage peaks at a lower body temperature than where it starts
            // (28.0 below 35.5), and fog peaks at a colder environment than where it begins (-40.0
            // below -15.0). Thermal responses must lie in (0, 1], fog distances and fade times
            // must be positive, and normalEnvironmentCelsius is limited to -100..100.
            if (normalEnvironmentCelsius < -100.0
                    || normalEnvironmentCelsius > 100.0
                    || minimumBodyCelsius >= normalBodyCelsius
                    || normalBodyCelsius >= maximumBodyCelsius
                    || coldDamageMaximumBodyCelsius >= coldDamageStartBodyCelsius
                    || dryThermalResponse <= 0.0
                    || dryThermalResponse > 1.0
                    || wetThermalResponse <= 0.0
                    || wetThermalResponse > 1.0
                    || snowLayerStepCelsius <= 0.0
                    || fogMaximumCelsius >= fogStartCelsius
                    || fogInitialDistanceChunks <= 0.0
                    || fogMinimumDistanceBlocks <= 0.0
                    || heatOverlayFadeInSeconds <= 0.0
                    || heatOverlayFadeOutSeconds <= 0.0)
                throw new IllegalArgumentException("Climate values are internally inconsistent");
            // ArmorWarmth validates its own values when it is built, so only its presence is
            // checked here.
            if (armorWarmth == null)
                throw new IllegalArgumentException("armorWarmth configuration is required");
        }

        // Converts at 20 ticks per second without rounding; the default 180 seconds gives 3600
        // ticks.
        public int wetDurationTicks() { return wetDurationSeconds * 20; }

        // ArmorWarmth's constructor also uses this, which works because a private member of a
        // nested record is reachable anywhere inside the enclosing top-level record. It returns
        // true for an empty argument list.
        private static boolean finite(double... values) {
            for (double value : values) if (!Double.isFinite(value)) return false;
            return true;
        }
    }

    /**
     * Leather pieces get separate values, and all eight must be finite and at least 0.0, with zero
     * allowed.
     */
    public record ArmorWarmth(
            double helmetCelsius,
            double chestplateCelsius,
            double leggingsCelsius,
            double bootsCelsius,
            double leatherHelmetCelsius,
            double leatherChestplateCelsius,
            double leatherLeggingsCelsius,
            double leatherBootsCelsius
    ) {
        public ArmorWarmth {
            if (!Climate.finite(helmetCelsius, chestplateCelsius, leggingsCelsius,
                    bootsCelsius, leatherHelmetCelsius, leatherChestplateCelsius,
                    leatherLeggingsCelsius, leatherBootsCelsius)
                    || helmetCelsius < 0.0
                    || chestplateCelsius < 0.0
                    || leggingsCelsius < 0.0
                    || bootsCelsius < 0.0
                    || leatherHelmetCelsius < 0.0
                    || leatherChestplateCelsius < 0.0
                    || leatherLeggingsCelsius < 0.0
                    || leatherBootsCelsius < 0.0)
                throw new IllegalArgumentException(
                        "Armor warmth values must be finite and non-negative");
        }
    }

    /**
     * Intensity is a fraction in 0..1, durations in seconds must satisfy 1 ≤ minimum ≤ default ≤
     * maximum, and crater radii must satisfy 1 ≤ minimum ≤ maximum (defaults 1 and 3).
     */
    public record Cosmos(
            double defaultMeteorIntensity,
            int defaultMeteorDurationSeconds,
            int minimumMeteorDurationSeconds,
            int maximumMeteorDurationSeconds,
            double impactsPerMinuteAtMaximumIntensity,
            int minimumImpactDistanceBlocks,
            int impactCandidateAttempts,
            int minimumCraterRadius,
            int maximumCraterRadius,
            int maximumChangedBlocksPerImpact,
            boolean terrainDamage
    ) {
        public Cosmos {
            // impactsPerMinuteAtMaximumIntensity must be strictly positive, while
            // defaultMeteorIntensity may be exactly 0.0; terrainDamage is the only component left
            // unchecked.
            if (!Double.isFinite(defaultMeteorIntensity)
                    || !Double.isFinite(impactsPerMinuteAtMaximumIntensity)
                    || defaultMeteorIntensity < 0.0
                    || defaultMeteorIntensity > 1.0
                    || impactsPerMinuteAtMaximumIntensity <= 0.0
                    || defaultMeteorDurationSeconds < minimumMeteorDurationSeconds
                    || maximumMeteorDurationSeconds < defaultMeteorDurationSeconds
                    || minimumMeteorDurationSeconds < 1
                    || minimumImpactDistanceBlocks < 1
                    || impactCandidateAttempts < 1
                    || minimumCraterRadius < 1
                    || maximumCraterRadius < minimumCraterRadius
                    || maximumChangedBlocksPerImpact < 1)
                throw new IllegalArgumentException("Cosmos values are outside their supported ranges");
        }
    }

    /**
     * Application times are given in seconds and turned into ticks by the two helpers below.
     */
    public record Restraints(
            double requiredHealthFraction,
            double collarApplicationSeconds,
            double handcuffApplicationSeconds,
            double applicationRange,
            int handcuffIntegrity,
            int maximumStruggleInputsPerSecond,
            double leashPullDistance,
            double leashStrongPullDistance,
            double leashBreakDistance,
            boolean collarPersistsOnDeath,
            boolean handcuffsPersistOnDeath
    ) {
        public Restraints {
            // requiredHealthFraction must lie strictly between 0 and 1, so 0.0 and 1.0 themselves
            // are rejected. Leash distances must strictly increase from pull through strong pull
            // to break, with pull at least 1.0 (defaults 4.0 < 7.0 < 12.0).
            if (!finite(requiredHealthFraction, collarApplicationSeconds, handcuffApplicationSeconds,
                    applicationRange, leashPullDistance, leashStrongPullDistance,
                    leashBreakDistance)
                    || requiredHealthFraction <= 0.0
                    || requiredHealthFraction >= 1.0
                    || collarApplicationSeconds <= 0.0
                    || handcuffApplicationSeconds <= 0.0
                    || applicationRange <= 0.0
                    || handcuffIntegrity < 1
                    || maximumStruggleInputsPerSecond < 1
                    || leashPullDistance < 1.0
                    || leashStrongPullDistance <= leashPullDistance
                    || leashBreakDistance <= leashStrongPullDistance)
                throw new IllegalArgumentException("Restraint values are outside their supported ranges");
        }

        public int collarApplicationTicks() {
            // Rounds to the nearest tick, then clamps to at least 1 so a very short time still
            // takes a tick. For example, 0.01 seconds gives 0.2, which rounds to 0 and is clamped
            // to 1, while the default 4.0 seconds gives 80 ticks.
            return Math.max(1, (int) Math.round(collarApplicationSeconds * 20.0));
        }

        public int handcuffApplicationTicks() {
            // Uses the same rounding and one-tick floor as the collar; the default 7.0 seconds
            // gives 140 ticks.
            return Math.max(1, (int) Math.round(handcuffApplicationSeconds * 20.0));
        }

        /**
         * Performs the same test as Climate.finite: NaN or infinity in any argument makes it
         * return false.
         */
        private static boolean finite(double... values) {
            for (double value : values) if (!Double.isFinite(value)) return false;
            return true;
        }
    }

    /**
     * Holds client, movement, reach and x-ray detection settings, plus the list of denied client
     * mod ids.
     */
    public record Security(
            boolean enabled,
            boolean requireClientIntegrity,
            boolean enforceDeniedClientMods,
            boolean movementChecks,
            boolean antiXrayObfuscation,
            int handshakeTimeoutTicks,
            double maximumAttackReach,
            double maximumBlockReach,
            int maximumAttacksPerSecond,
            double maximumHorizontalBlocksPerSecond,
            int maximumHoverTicks,
            double alertScore,
            double kickScore,
            double scoreDecayPerSecond,
            int xrayWindowSeconds,
            int xrayMinimumRareVeins,
            double xrayMaximumBlocksPerRareVein,
            double xrayMinimumTunneledFraction,
            List<String> deniedClientModIds
    ) {
        /**
         * Reassigning the deniedClientModIds parameter here makes the normalized list, not the
         * caller's, become the field, and Stream.toList yields an unmodifiable list. Trimming
         * comes before the empty filter, so whitespace-only ids are dropped, and lower-casing
         * comes before distinct, so " Foo " and "foo" collapse into a single "foo" at the first
         * occurrence's position.
         */
        public Security {
            // The handshake timeout and hover limit must be at least 20 ticks, the x-ray window at
            // least 60 seconds with at least 2 rare veins, and block reach may not be shorter than
            // attack reach (defaults 6.5 and 4.75). kickScore must be strictly above alertScore
            // (30.0 above 8.0), and the tunneled fraction lies in 0..1. A null list throws here,
            // before the normalization below calls stream() on it.
            if (handshakeTimeoutTicks < 20 || maximumAttacksPerSecond < 1
                    || maximumHoverTicks < 20 || xrayWindowSeconds < 60
                    || xrayMinimumRareVeins < 2 || deniedClientModIds == null
                    || !finite(maximumAttackReach, maximumBlockReach,
                    maximumHorizontalBlocksPerSecond, alertScore, kickScore,
                    scoreDecayPerSecond, xrayMaximumBlocksPerRareVein,
                    xrayMinimumTunneledFraction)
                    || maximumAttackReach < 3.0
                    || maximumBlockReach < maximumAttackReach
                    || maximumHorizontalBlocksPerSecond < 5.0
                    || alertScore <= 0.0 || kickScore <= alertScore
                    || scoreDecayPerSecond < 0.0
                    || xrayMaximumBlocksPerRareVein <= 0.0
                    || xrayMinimumTunneledFraction < 0.0
                    || xrayMinimumTunneledFraction > 1.0)
                throw new IllegalArgumentException("Security values are outside their supported ranges");
            // Mod ids are stored trimmed, lower-case, non-empty and without duplicates.
            deniedClientModIds = deniedClientModIds.stream()
                    .map(String::trim).map(String::toLowerCase)
                    .filter(id -> !id.isEmpty()).distinct().toList();
        }

        private static boolean finite(double... values) {
            for (double value : values) if (!Double.isFinite(value)) return false;
            return true;
        }
    }

    /**
     * Both burn durations are bounded to 1..86,400 seconds, and the two flags are unconstrained.
     */
    public record Campfires(
            boolean playerPlacedStartsLit,
            boolean timedBurning,
            int burnDurationSeconds,
            int soulBurnDurationSeconds
    ) {
        public Campfires {
            if (burnDurationSeconds < 1 || burnDurationSeconds > 86_400
                    || soulBurnDurationSeconds < 1
                    || soulBurnDurationSeconds > 86_400)
                throw new IllegalArgumentException(
                        "Campfire burn durations must be between 1 second and 24 hours");
        }

        public int burnDurationTicks(boolean soul) {
            // Picks the soul or normal duration and multiplies by 20. With both defaults at 600
            // seconds, either choice gives 12,000 ticks, and the 86,400-second cap keeps the
            // largest product, 1,728,000, inside int range.
            return (soul ? soulBurnDurationSeconds : burnDurationSeconds) * 20;
        }
    }

    /**
     * Every integer has both a lower and an upper bound; for example, the challenge timeout must
     * be 10..300 seconds and failed attempts 1..100, while the two flags are free.
     */
    public record Auth(
            boolean enabled,
            boolean requireClientAuth,
            int challengeTimeoutSeconds,
            int bindingCodeLifetimeSeconds,
            int maximumFailedAttempts,
            int failureWindowSeconds
    ) {
        public Auth {
            // Binding codes must live 30..3,600 seconds and the failure window must be 30..86,400
            // seconds; the defaults 120, 300, 5 and 300 sit inside every range.
            if (challengeTimeoutSeconds < 10 || challengeTimeoutSeconds > 300
                    || bindingCodeLifetimeSeconds < 30
                    || bindingCodeLifetimeSeconds > 3_600
                    || maximumFailedAttempts < 1
                    || maximumFailedAttempts > 100
                    || failureWindowSeconds < 30
                    || failureWindowSeconds > 86_400)
                throw new IllegalArgumentException("Auth values are outside their supported ranges");
        }
    }

    public record Updates(
            boolean enabled,
            String manifestUrl,
            String channel,
            int checkIntervalMinutes,
            boolean automaticDownload,
            boolean applyOnShutdown,
            boolean requireExactVersion,
            boolean allowDowngrade,
            long maximumDownloadBytes,
            boolean autoStopForUpdate
    ) {
        public Updates {
            if (manifestUrl == null
                    || !manifestUrl.startsWith("https://")
                    || manifestUrl.length() > 2_048
                    || channel == null
                    || channel.isBlank()
                    || channel.length() > 32
                    || checkIntervalMinutes < 5
                    || checkIntervalMinutes > 10_080
                    || maximumDownloadBytes < 1_048_576L
                    || maximumDownloadBytes > 512L * 1_048_576L)
                throw new IllegalArgumentException("Update values are outside their supported ranges");
        }
    }
}
