/*
 * Keeps at most one active story arc per server and exposes both mutations and read-only queries
 * over it. Lifecycle callbacks bind the service to the started server's saved data and unbind it
 * when that server stops. Until then, queries report no arc and every mutation throws
 * IllegalStateException. Each mutation rebuilds an immutable StoryArcState from the current one,
 * stamps the supplied tick as its update time and writes it back through
 * StoryArcSavedData.setState. The climate and temperature queries combine the stored values with
 * StoryArcModel rules.
 */
package dev.tellenex.story;

import dev.tellenex.story.persistence.StoryArcSavedData;

import java.util.Optional;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;

/**
 * Owns the server-level narrative state for the story arc.
 * Mutating methods take the game tick explicitly instead of reading a global clock.
 */
public final class StoryArcService {
    /** Seven and a half Minecraft days between the start of an arc and its first manifestation. */
    public static final long FIRST_MANIFESTATION_DELAY_TICKS = 180_000L;

    /**
     * Set only by attach; the SERVER_STOPPED handler compares it by identity, so only the server
     * that attached this service can detach it.
     */
    private MinecraftServer server;
    /**
     * Null before attach, after detach, or when the no-argument constructor is used without
     * lifecycle callbacks; state() reads null as "no arc", while mutators reach it through
     * requireSavedData and fail.
     */
    private StoryArcSavedData savedData;

    public StoryArcService() {
    }

    /**
     * Binds saved data directly, without lifecycle callbacks; server stays null, so a stop event
     * never clears this instance unless attach has run.
     */
    StoryArcService(final StoryArcSavedData savedData) {
        this.savedData = savedData;
    }

    /**
     * Must run before the server starts, because attach is only triggered by SERVER_STARTED;
     * otherwise every mutation fails with "not attached".
     */
    public void registerCallbacks() {
        ServerLifecycleEvents.SERVER_STARTED.register(this::attach);
        ServerLifecycleEvents.SERVER_STOPPED.register(stoppedServer -> {
            // Identity comparison, so a stop event for a different server instance leaves this
            // binding intact.
            if (server == stoppedServer) {
                detach();
            }
        });
    }

    public Optional<StoryArcState> state() {
        return savedData == null ? Optional.empty() : savedData.state();
    }

    public StoryArcState start(final String arcId, final long gameTick, final double normalTemperatureCelsius) {
        if (!StoryArcModel.isKnownArc(arcId)) {
            throw new IllegalArgumentException("Unknown story arc: " + arcId);
        }
        // When no server is attached, state() is empty and this check passes; the failure then
        // comes from requireSavedData instead.
        if (state().isPresent()) {
            throw new IllegalStateException("Another story arc is already active");
        }
        // New arcs begin in phase "signs" at full hazard strength and unpaused; for example,
        // gameTick 24000 gives firstManifestationTick 204000 and updatedAtTick 24000, and a
        // negative tick is rejected by the record constructor.
        final StoryArcState state = new StoryArcState(
                arcId,
                "signs",
                StoryArcModel.validateTemperature(normalTemperatureCelsius),
                1.0D,
                false,
                gameTick,
                gameTick + FIRST_MANIFESTATION_DELAY_TICKS,
                gameTick);
        requireSavedData().setState(state);
        return state;
    }

    public StoryArcState advancePhase(final long gameTick) {
        final StoryArcState current = requireState();
        // The successor comes from StoryArcModel.nextPhase and is then checked again by setPhase
        // like any other phase id.
        return setPhase(StoryArcModel.nextPhase(current.phaseId()), gameTick);
    }

    public StoryArcState setPhase(final String phaseId, final long gameTick) {
        if (!StoryArcModel.isKnownPhase(phaseId)) {
            throw new IllegalArgumentException("Unknown story phase: " + phaseId);
        }
        final StoryArcState current = requireState();
        // Only phaseId and the update tick change; a gameTick earlier than startedAtTick makes the
        // record constructor throw, and the same holds for every other mutator here.
        final StoryArcState replacement = new StoryArcState(
                current.arcId(),
                phaseId,
                current.temperatureCelsius(),
                current.hazardStrength(),
                current.paused(),
                current.startedAtTick(),
                current.firstManifestationTick(),
                gameTick);
        requireSavedData().setState(replacement);
        return replacement;
    }

    public StoryArcState setTemperature(final double temperatureCelsius, final long gameTick) {
        final StoryArcState current = requireState();
        final StoryArcState replacement = new StoryArcState(
                current.arcId(),
                current.phaseId(),
                StoryArcModel.validateTemperature(temperatureCelsius),
                current.hazardStrength(),
                current.paused(),
                current.startedAtTick(),
                current.firstManifestationTick(),
                gameTick);
        requireSavedData().setState(replacement);
        return replacement;
    }

    public StoryArcState setHazardStrength(final double hazardStrength, final long gameTick) {
        final StoryArcState current = requireState();
        final StoryArcState replacement = new StoryArcState(
                current.arcId(),
                current.phaseId(),
                current.temperatureCelsius(),
                StoryArcModel.validateHazardStrength(hazardStrength),
                current.paused(),
                current.startedAtTick(),
                current.firstManifestationTick(),
                gameTick);
        requireSavedData().setState(replacement);
        return replacement;
    }

    public StoryArcState togglePaused(final long gameTick) {
        final StoryArcState current = requireState();
        // Flipping the flag makes climateHazardStrength report 0 while paused, but
        // environmentTemperature still returns the arc temperature.
        final StoryArcState replacement = new StoryArcState(
                current.arcId(),
                current.phaseId(),
                current.temperatureCelsius(),
                current.hazardStrength(),
                !current.paused(),
                current.startedAtTick(),
                current.firstManifestationTick(),
                gameTick);
        requireSavedData().setState(replacement);
        return replacement;
    }

    /** Ends the waiting period by moving the first manifestation to the given tick. */
    public StoryArcState manifest(final long gameTick) {
        final StoryArcState current = requireState();
        // Already manifested: the state is returned as is, with no write and updatedAtTick left
        // unchanged.
        if (current.manifestedAt(gameTick)) {
            return current;
        }

        // For an arc started at 1000 with first manifestation at 181000, manifest(5000) stores
        // 5000 for both the manifestation and update ticks, so manifestedAt(5000) becomes true; a
        // tick below 1000 would throw.
        final StoryArcState replacement = new StoryArcState(
                current.arcId(),
                current.phaseId(),
                current.temperatureCelsius(),
                current.hazardStrength(),
                current.paused(),
                current.startedAtTick(),
                gameTick,
                gameTick);
        requireSavedData().setState(replacement);
        return replacement;
    }

    public boolean isManifested(final long gameTick) {
        // No arc counts as not manifested here, the opposite default to
        // automaticManifestationsAllowed.
        return state().map(current -> current.manifestedAt(gameTick)).orElse(false);
    }

    /** Without an active arc, automatic manifestations are allowed. */
    public boolean automaticManifestationsAllowed(final long gameTick) {
        // With an arc, automatic manifestations wait until firstManifestationTick is reached.
        return state().map(current -> current.manifestedAt(gameTick)).orElse(true);
    }

    public StoryArcState finish() {
        final StoryArcState current = requireState();
        // The state is read before clearing so it can be returned; without an arc this throws and
        // nothing is cleared.
        requireSavedData().clear();
        return current;
    }

    /** True whenever a climate-driven arc contributes intensity to the active phase. */
    public boolean climateHazardsActive() {
        return climateHazardStrength() > 0.0D;
    }

    /** True for any active arc that enables climate hazards. */
    public boolean climateArcActive() {
        // Unlike climateHazardsActive, this ignores the paused flag and the phase factor.
        return state().map(state -> StoryArcModel.enablesClimateHazards(state.arcId())).orElse(false);
    }

    public double climateHazardStrength() {
        // Zero when there is no arc, the arc is paused or its arc type has no climate hazards;
        // otherwise stored strength times the phase factor, e.g. strength 0.5 with factor 2.0
        // gives 1.0.
        return state()
                .filter(state -> !state.paused() && StoryArcModel.enablesClimateHazards(state.arcId()))
                .map(state -> state.hazardStrength() * StoryArcModel.phaseHazardFactor(state.phaseId()))
                .orElse(0.0D);
    }

    /**
     * Returns the arc temperature when one is active. Otherwise the caller's
     * normal temperature is returned unchanged.
     */
    public double environmentTemperature(final double normalTemperatureCelsius) {
        // The stored temperature wins even while the arc is paused or its arc type enables no
        // climate hazards.
        return state().map(StoryArcState::temperatureCelsius).orElse(normalTemperatureCelsius);
    }

    private void attach(final MinecraftServer startedServer) {
        server = startedServer;
        // computeIfAbsent loads the existing saved data or creates a fresh one, so a world without
        // a saved arc starts with no state.
        savedData = startedServer.getDataStorage().computeIfAbsent(StoryArcSavedData.TYPE);
    }

    private void detach() {
        server = null;
        // After this, queries fall back to their no-arc results and mutators throw.
        savedData = null;
    }

    private StoryArcSavedData requireSavedData() {
        if (savedData == null) {
            throw new IllegalStateException("Story arc state is not attached to a server");
        }
        return savedData;
    }

    private StoryArcState requireState() {
        return state().orElseThrow(() -> new IllegalStateException("No story arc is active"));
    }
}
