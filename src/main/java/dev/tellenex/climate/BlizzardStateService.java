/*
 * Holds the visual blizzard intensity for each event instance and reports the strongest. All
 * access is synchronized on the instance.
 */
package dev.tellenex.climate;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class BlizzardStateService {
	private final Map<UUID, Double> intensities = new LinkedHashMap<>();

	public synchronized void update(UUID eventId, double intensity) {
		if (!Double.isFinite(intensity) || intensity < 0.0D || intensity > 1.0D) {
			throw new IllegalArgumentException("Blizzard intensity must be between zero and one");
		}
		// A zero intensity removes the entry, so the map holds only positive values.
		if (intensity == 0.0D) intensities.remove(eventId);
		else intensities.put(eventId, intensity);
	}

	public synchronized void remove(UUID eventId) {
		intensities.remove(eventId);
	}

	public synchronized double intensity() {
		// This is the maximum over all events, or 0.0 when none remain.
		return intensities.values().stream().mapToDouble(Double::doubleValue).max().orElse(0.0D);
	}

	public synchronized void clear() {
		intensities.clear();
	}
}
