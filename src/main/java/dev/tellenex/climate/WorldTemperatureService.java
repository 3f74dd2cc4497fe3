/*
 * Computes global and positional ambient temperatures and keeps each player's latest temperature
 * snapshot. The global value is the normal environment temperature, passed through the story arc
 * service when one exists, plus the sum of all event modifiers. The ambient value adds a biome
 * offset, and the hazard value passes that through ClimateHazardModel with the current hazard
 * strength. Methods that touch the two maps are synchronized on the service.
 */
package dev.tellenex.climate;

import dev.tellenex.story.StoryArcService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class WorldTemperatureService {
    private final double normalEnvironmentCelsius;
    private final StoryArcService storyArcs;
    private final boolean hazardsRequireActiveArc;
    /**
     * Keyed by event id, so each event contributes at most one modifier and setting it again
     * replaces the old value.
     */
    private final Map<UUID, Double> eventModifiersCelsius = new LinkedHashMap<>();
    private final Map<UUID, PlayerTemperatureSnapshot> playerTemperatures = new LinkedHashMap<>();

    public WorldTemperatureService() {
        // Defaults: 20 °C normal environment, no story arcs, and hazards that do not wait for an
        // arc.
        this(TemperatureModel.BASE_REFERENCE_CELSIUS, null, false);
    }

    public WorldTemperatureService(
            double normalEnvironmentCelsius,
            StoryArcService storyArcs,
            boolean hazardsRequireActiveArc) {
        if (!Double.isFinite(normalEnvironmentCelsius)) {
            throw new IllegalArgumentException("Normal environment temperature must be finite");
        }
        this.normalEnvironmentCelsius = normalEnvironmentCelsius;
        this.storyArcs = storyArcs;
        this.hazardsRequireActiveArc = hazardsRequireActiveArc;
    }

    public synchronized void setEventModifier(UUID eventId, double modifierCelsius) {
        if (!Double.isFinite(modifierCelsius)) {
            throw new IllegalArgumentException("Temperature modifier must be finite");
        }
        eventModifiersCelsius.put(eventId, modifierCelsius);
    }

    public synchronized void removeEventModifier(UUID eventId) {
        eventModifiersCelsius.remove(eventId);
    }

    public synchronized double globalModifierCelsius() {
        // An empty map sums to 0.
        return eventModifiersCelsius.values().stream()
                .mapToDouble(Double::doubleValue)
                .sum();
    }

    public synchronized double globalTemperatureCelsius() {
        // When hazards are gated on an arc and no climate arc is active, or there is no arc
        // service, event modifiers are ignored as well.
        if (hazardsRequireActiveArc && (storyArcs == null || !storyArcs.climateArcActive())) {
            return normalEnvironmentCelsius;
        }
        // For example, normal 20 with modifiers -15 and -5 and no arc service gives 0.
        final double baseTemperature = storyArcs == null
                ? normalEnvironmentCelsius
                : storyArcs.environmentTemperature(normalEnvironmentCelsius);
        return baseTemperature + globalModifierCelsius();
    }

    public double ambientTemperatureCelsius(ServerLevel level, BlockPos position) {
        // For example, a biome base temperature of 0.0 subtracts 8 from the global value.
        final double biomeTemperature = level.getBiome(position).value().getBaseTemperature();
        return globalTemperatureCelsius()
                + TemperatureModel.biomeAdjustmentCelsius(biomeTemperature);
    }

    public double climateHazardStrength() {
        // Ungated hazards always have full strength; gated hazards without an arc service have
        // zero.
        if (!hazardsRequireActiveArc) {
            return 1.0D;
        }
        return storyArcs == null ? 0.0D : storyArcs.climateHazardStrength();
    }

    public double hazardAmbientTemperatureCelsius(ServerLevel level, BlockPos position) {
        return ClimateHazardModel.effectiveAmbientCelsius(
                ambientTemperatureCelsius(level, position),
                normalEnvironmentCelsius,
                climateHazardStrength());
    }

    public synchronized void updatePlayer(UUID playerId, PlayerTemperatureSnapshot snapshot) {
        playerTemperatures.put(playerId, snapshot);
    }

    public synchronized Optional<PlayerTemperatureSnapshot> playerTemperature(UUID playerId) {
        return Optional.ofNullable(playerTemperatures.get(playerId));
    }

    public synchronized void removePlayer(UUID playerId) {
        playerTemperatures.remove(playerId);
    }

    public synchronized void retainPlayers(Set<UUID> onlinePlayerIds) {
        // Drops snapshots of players not in the set; the set passed in is left unchanged.
        playerTemperatures.keySet().retainAll(onlinePlayerIds);
    }

    public synchronized void clear() {
        // Clears only runtime data; the constructor settings stay.
        eventModifiersCelsius.clear();
        playerTemperatures.clear();
    }

}
