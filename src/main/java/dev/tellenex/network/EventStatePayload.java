/*
 * Syncs event snapshots to clients, either as a full list with replace set to true (built by full)
 * or as one changed event with replace set to false (built by delta). Encoding writes the version,
 * the replace flag, a count and then each event field by field, with the area as a tagged variant
 * and the phase as an enum ordinal. Decoding reverses that order and bounds the count, the
 * strings, the area tag and the ordinal before it builds any objects. The constructor caps the
 * list at 64 events and keeps an unmodifiable copy.
 */
package dev.tellenex.network;

import dev.tellenex.Tellenex;
import dev.tellenex.events.EventArea;
import dev.tellenex.events.EventIntensity;
import dev.tellenex.events.EventPhase;
import dev.tellenex.events.EventSnapshot;
import dev.tellenex.events.EventTimings;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Purely declarative event data. It contains no target-selection or effect commands. */
public record EventStatePayload(int protocolVersion, boolean replace, List<EventSnapshot> events) implements CustomPacketPayload {
	public static final int CURRENT_PROTOCOL_VERSION = 1;
	/**
	 * This limit bounds both the constructor input and the decoded count, so decoding never sizes
	 * a list for more than 64 entries.
	 */
	public static final int MAX_EVENTS_PER_PAYLOAD = 64;
	/**
	 * This limit covers the type id and every dimension id, when written and when read.
	 */
	private static final int MAX_IDENTIFIER_LENGTH = 128;
	public static final Type<EventStatePayload> TYPE = new Type<>(Tellenex.id("event_state"));
	public static final StreamCodec<RegistryFriendlyByteBuf, EventStatePayload> CODEC = new StreamCodec<>() {
		/** Reads one bounded event snapshot payload. */
		@Override
		public EventStatePayload decode(RegistryFriendlyByteBuf buffer) {
			return read(buffer);
		}

		/** Writes one bounded event snapshot payload. */
		@Override
		public void encode(RegistryFriendlyByteBuf buffer, EventStatePayload payload) {
			payload.write(buffer);
		}
	};

	/** Validates and defensively copies an event payload. */
	public EventStatePayload {
		if (protocolVersion != CURRENT_PROTOCOL_VERSION) {
			throw new IllegalArgumentException("Unsupported Tellenex protocol version: " + protocolVersion);
		}
		Objects.requireNonNull(events, "events");
		// The size is checked before copying, so a full list of 65 events fails here.
		if (events.size() > MAX_EVENTS_PER_PAYLOAD) {
			throw new IllegalArgumentException("Too many events in one payload: " + events.size());
		}
		// List.copyOf yields an unmodifiable list and throws on a null element, so the caller's
		// list cannot alter the payload afterwards.
		events = List.copyOf(events);
	}

	/** Creates a complete event list. */
	public static EventStatePayload full(List<EventSnapshot> events) {
		return new EventStatePayload(CURRENT_PROTOCOL_VERSION, true, events);
	}

	/** Creates a single changed-event update. */
	public static EventStatePayload delta(EventSnapshot event) {
		// List.of also refuses a null event.
		return new EventStatePayload(CURRENT_PROTOCOL_VERSION, false, List.of(event));
	}

	/** Returns the stable custom-payload identifier. */
	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(protocolVersion);
		buffer.writeBoolean(replace);
		// The count is written before the events, so read can validate it before it allocates
		// anything.
		buffer.writeVarInt(events.size());
		for (EventSnapshot event : events) {
			writeEvent(buffer, event);
		}
	}

	private static EventStatePayload read(RegistryFriendlyByteBuf buffer) {
		int version = buffer.readVarInt();
		if (version != CURRENT_PROTOCOL_VERSION) {
			throw new DecoderException("Unsupported Tellenex protocol version: " + version);
		}
		boolean replace = buffer.readBoolean();
		int count = buffer.readVarInt();
		// A count above 64 is rejected before the ArrayList is sized with it, so a corrupt count
		// cannot force a large allocation.
		if (count < 0 || count > MAX_EVENTS_PER_PAYLOAD) {
			throw new DecoderException("Invalid Tellenex event count: " + count);
		}
		List<EventSnapshot> events = new ArrayList<>(count);
		for (int index = 0; index < count; index++) {
			events.add(readEvent(buffer));
		}
		return new EventStatePayload(version, replace, events);
	}

	private static void writeEvent(RegistryFriendlyByteBuf buffer, EventSnapshot event) {
		buffer.writeUUID(event.instanceId());
		buffer.writeUtf(event.typeId(), MAX_IDENTIFIER_LENGTH);
		// The phase travels as its ordinal, so reordering or inserting EventPhase constants
		// changes what a peer on the same protocol version reads.
		buffer.writeVarInt(event.phase().ordinal());
		writeArea(buffer, event.area());
		buffer.writeDouble(event.intensity().value());
		// Timings go out as delay, warning, active and recovery, followed by the created,
		// phase-start and phase-end ticks, and readEvent consumes them in that order.
		buffer.writeLong(event.timings().delayTicks());
		buffer.writeLong(event.timings().warningTicks());
		buffer.writeLong(event.timings().activeTicks());
		buffer.writeLong(event.timings().recoveryTicks());
		buffer.writeLong(event.createdAtTick());
		buffer.writeLong(event.phaseStartedAtTick());
		buffer.writeLong(event.phaseEndsAtTick());
	}

	private static EventSnapshot readEvent(RegistryFriendlyByteBuf buffer) {
		UUID instanceId = buffer.readUUID();
		String typeId = buffer.readUtf(MAX_IDENTIFIER_LENGTH);
		EventPhase phase = readEnum(buffer, EventPhase.values(), "event phase");
		EventArea area = readArea(buffer);
		EventIntensity intensity = new EventIntensity(buffer.readDouble());
		EventTimings timings = new EventTimings(buffer.readLong(), buffer.readLong(), buffer.readLong(), buffer.readLong());
		// The three trailing longs are read left to right, matching the created, phase-start and
		// phase-end order that writeEvent uses.
		return new EventSnapshot(instanceId, typeId, phase, area, intensity, timings, buffer.readLong(), buffer.readLong(), buffer.readLong());
	}

	private static void writeArea(RegistryFriendlyByteBuf buffer, EventArea area) {
		// The tag byte names the area variant: 0 is Global with no data, 1 is Dimension with an
		// id, 2 is Region with an id and four int bounds, and 3 is Radius with an id and three
		// doubles. readArea must use the same numbering.
		switch (area) {
			case EventArea.Global ignored -> buffer.writeByte(0);
			case EventArea.Dimension dimension -> {
				buffer.writeByte(1);
				buffer.writeUtf(dimension.dimensionId(), MAX_IDENTIFIER_LENGTH);
			}
			case EventArea.Region region -> {
				buffer.writeByte(2);
				buffer.writeUtf(region.dimensionId(), MAX_IDENTIFIER_LENGTH);
				buffer.writeInt(region.minX());
				buffer.writeInt(region.minZ());
				buffer.writeInt(region.maxX());
				buffer.writeInt(region.maxZ());
			}
			case EventArea.Radius radius -> {
				buffer.writeByte(3);
				buffer.writeUtf(radius.dimensionId(), MAX_IDENTIFIER_LENGTH);
				buffer.writeDouble(radius.centerX());
				buffer.writeDouble(radius.centerZ());
				buffer.writeDouble(radius.radius());
			}
		}
	}

	private static EventArea readArea(RegistryFriendlyByteBuf buffer) {
		// readUnsignedByte yields 0 to 255, and any tag outside 0 to 3 ends decoding with a
		// DecoderException.
		return switch (buffer.readUnsignedByte()) {
			case 0 -> new EventArea.Global();
			case 1 -> new EventArea.Dimension(buffer.readUtf(MAX_IDENTIFIER_LENGTH));
			case 2 -> new EventArea.Region(
					buffer.readUtf(MAX_IDENTIFIER_LENGTH), buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readInt());
			case 3 -> new EventArea.Radius(
					buffer.readUtf(MAX_IDENTIFIER_LENGTH), buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
			default -> throw new DecoderException("Unknown Tellenex event area type");
		};
	}

	private static <T> T readEnum(RegistryFriendlyByteBuf buffer, T[] values, String description) {
		int ordinal = buffer.readVarInt();
		// An ordinal outside the array, for example 5 when EventPhase has fewer constants, throws
		// instead of indexing out of bounds.
		if (ordinal < 0 || ordinal >= values.length) {
			throw new DecoderException("Invalid " + description + " ordinal: " + ordinal);
		}
		return values[ordinal];
	}
}
