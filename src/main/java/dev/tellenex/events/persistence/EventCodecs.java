/*
 * Builds the codecs that turn event snapshots to and from saved data. Small private codecs for the
 * UUID, phase, area variants and area type feed the public AREA, INTENSITY and TIMINGS codecs, and
 * all of them are combined into SNAPSHOT. Decoding errors surface as DataResult errors with a
 * readable message rather than as exceptions wherever the codecs themselves check the input.
 */
package dev.tellenex.events.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.tellenex.events.EventArea;
import dev.tellenex.events.EventIntensity;
import dev.tellenex.events.EventPhase;
import dev.tellenex.events.EventSnapshot;
import dev.tellenex.events.EventTimings;

import java.util.UUID;

/**
 * Codecs for persisted event state. Enums are stored by name rather than by ordinal.
 */
public final class EventCodecs {
    /**
     * UUID.fromString throws on malformed text, so the exception is caught and turned into a
     * decode error; for example "abc" yields "Invalid UUID: abc".
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(
            value -> {
                try {
                    return DataResult.success(UUID.fromString(value));
                } catch (IllegalArgumentException exception) {
                    return DataResult.error(() -> "Invalid UUID: " + value);
                }
            },
            UUID::toString
    );

    /**
     * Renaming a phase constant makes older saved names fail here with "Unknown event phase",
     * while reordering the constants changes nothing.
     */
    private static final Codec<EventPhase> PHASE_CODEC = Codec.STRING.comapFlatMap(
            value -> {
                try {
                    return DataResult.success(EventPhase.valueOf(value));
                } catch (IllegalArgumentException exception) {
                    return DataResult.error(() -> "Unknown event phase: " + value);
                }
            },
            EventPhase::name
    );

    /**
     * Rejects an unknown "type" before dispatch looks up a variant codec, so areaCodec only ever
     * receives one of these four strings.
     */
    private static final Codec<String> AREA_TYPE_CODEC = Codec.STRING.validate(type -> switch (type) {
        case "global", "dimension", "region", "radius" -> DataResult.success(type);
        default -> DataResult.error(() -> "Unknown event area type: " + type);
    });

    /**
     * Decodes any global area to this one shared instance and encodes it with no fields besides
     * its type.
     */
    private static final MapCodec<EventArea.Global> GLOBAL_AREA_CODEC = MapCodec.unit(new EventArea.Global());

    private static final MapCodec<EventArea.Dimension> DIMENSION_AREA_CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(Codec.STRING.fieldOf("dimension").forGetter(EventArea.Dimension::dimensionId))
            .apply(instance, EventArea.Dimension::new));

    private static final MapCodec<EventArea.Region> REGION_AREA_CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(
                    Codec.STRING.fieldOf("dimension").forGetter(EventArea.Region::dimensionId),
                    Codec.INT.fieldOf("min_x").forGetter(EventArea.Region::minX),
                    Codec.INT.fieldOf("min_z").forGetter(EventArea.Region::minZ),
                    Codec.INT.fieldOf("max_x").forGetter(EventArea.Region::maxX),
                    Codec.INT.fieldOf("max_z").forGetter(EventArea.Region::maxZ)
            )
            .apply(instance, EventArea.Region::new));

    private static final MapCodec<EventArea.Radius> RADIUS_AREA_CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(
                    Codec.STRING.fieldOf("dimension").forGetter(EventArea.Radius::dimensionId),
                    Codec.DOUBLE.fieldOf("center_x").forGetter(EventArea.Radius::centerX),
                    Codec.DOUBLE.fieldOf("center_z").forGetter(EventArea.Radius::centerZ),
                    Codec.DOUBLE.fieldOf("radius").forGetter(EventArea.Radius::radius)
            )
            .apply(instance, EventArea.Radius::new));

    /**
     * The variant fields are written into the same map as the "type" key; for example a region
     * becomes {type: "region", dimension, min_x, min_z, max_x, max_z}.
     */
    public static final Codec<EventArea> AREA = AREA_TYPE_CODEC.dispatch(
            "type",
            EventCodecs::areaType,
            EventCodecs::areaCodec
    );

    /**
     * Values outside 0.0 to 1.0 are rejected by the range check rather than reaching the
     * EventIntensity constructor.
     */
    public static final Codec<EventIntensity> INTENSITY = Codec.doubleRange(0.0D, 1.0D).xmap(
            EventIntensity::new,
            EventIntensity::value
    );

    /**
     * Decoded values still pass through the EventTimings constructor, so a negative duration or an
     * active duration of zero is rejected there, not by this codec.
     */
    public static final Codec<EventTimings> TIMINGS = RecordCodecBuilder.create(instance -> instance
            .group(
                    Codec.LONG.fieldOf("delay").forGetter(EventTimings::delayTicks),
                    Codec.LONG.fieldOf("warning").forGetter(EventTimings::warningTicks),
                    Codec.LONG.fieldOf("active").forGetter(EventTimings::activeTicks),
                    Codec.LONG.fieldOf("recovery").forGetter(EventTimings::recoveryTicks)
            )
            .apply(instance, EventTimings::new));

    /**
     * Every field is required, so a snapshot missing any key fails to decode; decoded components
     * then go through the EventSnapshot constructor's null checks.
     */
    public static final Codec<EventSnapshot> SNAPSHOT = RecordCodecBuilder.create(instance -> instance
            .group(
                    UUID_CODEC.fieldOf("instance_id").forGetter(EventSnapshot::instanceId),
                    Codec.STRING.fieldOf("type_id").forGetter(EventSnapshot::typeId),
                    PHASE_CODEC.fieldOf("phase").forGetter(EventSnapshot::phase),
                    AREA.fieldOf("area").forGetter(EventSnapshot::area),
                    INTENSITY.fieldOf("intensity").forGetter(EventSnapshot::intensity),
                    TIMINGS.fieldOf("timings").forGetter(EventSnapshot::timings),
                    Codec.LONG.fieldOf("created_at").forGetter(EventSnapshot::createdAtTick),
                    Codec.LONG.fieldOf("phase_started_at").forGetter(EventSnapshot::phaseStartedAtTick),
                    Codec.LONG.fieldOf("phase_ends_at").forGetter(EventSnapshot::phaseEndsAtTick)
            )
            .apply(instance, EventSnapshot::new));

    private EventCodecs() {
    }

    private static String areaType(EventArea area) {
        // Has no default branch, so it compiles only while these four types cover every EventArea,
        // and adding a variant forces an update here.
        return switch (area) {
            case EventArea.Global ignored -> "global";
            case EventArea.Dimension ignored -> "dimension";
            case EventArea.Region ignored -> "region";
            case EventArea.Radius ignored -> "radius";
        };
    }

    private static MapCodec<? extends EventArea> areaCodec(String type) {
        return switch (type) {
            case "global" -> GLOBAL_AREA_CODEC;
            case "dimension" -> DIMENSION_AREA_CODEC;
            case "region" -> REGION_AREA_CODEC;
            case "radius" -> RADIUS_AREA_CODEC;
            // Reached only if the type strings accepted by AREA_TYPE_CODEC and the cases listed
            // here stop matching.
            default -> throw new IllegalStateException("Validated event area type became unknown: " + type);
        };
    }
}
