/*
 * Tests the client in the same game as the server: state started by commands or sent as payloads
 * must reach the client's stores, screens, camera, HUD tint and fog. To read a value a test builds
 * a fresh Camera, FogRenderer or GuiGraphicsExtractor on demand, with waits of some ticks in
 * between so the client takes the payload in. The finally blocks put things back: they stop
 * started events, send cleared payloads, delete and reload the accessibility file, and wait so
 * fading effects end before the next test.
 */
package dev.tellenex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.Tellenex;
import dev.tellenex.events.EventArea;
import dev.tellenex.events.EventIntensity;
import dev.tellenex.events.EventManager;
import dev.tellenex.events.EventPhase;
import dev.tellenex.events.EventSnapshot;
import dev.tellenex.events.EventTimings;
import dev.tellenex.network.DrunkennessStatePayload;
import dev.tellenex.network.EventStatePayload;
import dev.tellenex.network.OceanBoundaryStatePayload;
import dev.tellenex.social.DrunkennessModel;
import dev.tellenex.testing.TellenexFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.junit.jupiter.api.Test;

class ClientTest {
    @Test
    void keyUOpensTheEventOverviewListingAStartedEvent() {
        String started = TellenexFixture.enter("/tellenex events start test_event 0.5 60").getLast();
        // Takes the id between the text (id and the reply's last two characters; the stop command
        // in the finally block needs it.
        String id = started.substring(started.indexOf("(id ") + 4, started.length() - 2);
        try {
            // Two ticks let the event state reach the client before the key opens the overview;
            // :screen lists the text it shows.
            List<String> screen = TellenexFixture.enter(":wait 2", ":key key.tellenex.open_events", ":screen");

            assertTrue(screen.containsAll(List.of("[screen] Events", "[screen] Test event", "[screen] Everywhere, intensity: moderate")), screen::toString);
        } finally {
            // The screen is closed first so a failed assert leaves no open screen behind.
            client().setScreen(null);
            TellenexFixture.enter("/tellenex events stop " + id + " rollback");
        }
    }

    @Test
    void accessibilitySettingsAreSavedLoadedAtTheNextStartAndABadFileFallsBackToDefaults() throws Exception {
        Path file = TellenexFixture.runDir().resolve("config/tellenex-accessibility.json");
        try {
            assertEquals(List.of("Camera shake set to 0.25."), TellenexFixture.enter("/anathemaaccessibility shake 0.25"));
            // Loading reads the saved file back as the next start would.
            ClientAccessibility.load();
            assertEquals(0.25, ClientAccessibility.settings().cameraShakeIntensity());
            assertEquals(List.of("Flashes: 1.00, camera shake: 0.25, distortion: 1.00, sound: 1.00"), TellenexFixture.enter("/anathemaaccessibility"));

            // Replacing 0.25 with 7.0 writes a shake value the loader rejects, so loading falls
            // back to the default of 1.0.
            Files.writeString(file, Files.readString(file).replace("0.25", "7.0"));
            ClientAccessibility.load();
            assertEquals(1.0, ClientAccessibility.settings().cameraShakeIntensity());
        } finally {
            // Deleting the file and reloading returns the settings to defaults for the other
            // tests.
            Files.deleteIfExists(file);
            ClientAccessibility.load();
        }
    }

    @Test
    void anEarthquakeFromTheServerShakesTheCameraScaledByTheShakeSetting() throws Exception {
        // An active global quake at full intensity, sent straight to the client as a delta, with
        // no event behind it on the server.
        EventSnapshot quake = new EventSnapshot(UUID.randomUUID(), "earthquake", EventPhase.ACTIVE, new EventArea.Global(),
                new EventIntensity(1.0), new EventTimings(0, 0, 6000, 0), 0, 0, 0);
        ServerPlayNetworking.send(TellenexFixture.player(), EventStatePayload.delta(quake));
        try {
            double strongest = 0;
            for (int tick = 0; tick < 30; tick++) {
                TellenexFixture.enter(":wait 1");
                strongest = Math.max(strongest, Math.abs(cameraYawOffset()));
                // Every tick the camera's offset must equal what EarthquakeClientEffects reports,
                // within 1e-4 degrees.
                assertEquals(EarthquakeClientEffects.yawOffsetDegrees(), cameraYawOffset(), 1e-4);
            }
            // At least one of the 30 sampled ticks must turn the camera by more than one degree.
            assertTrue(strongest > 1.0, "strongest yaw offset " + strongest);

            // With shake set to 0 the offset is exactly zero after one tick.
            TellenexFixture.enter("/anathemaaccessibility shake 0", ":wait 1");
            assertEquals(0.0F, cameraYawOffset());
        } finally {
            // The full list of snapshots from EventManager replaces the client's events, which
            // removes the quake the server never had.
            ServerPlayNetworking.send(TellenexFixture.player(), EventStatePayload.full(
                    Tellenex.runtime().context().services().require(EventManager.class).snapshots()));
            Files.deleteIfExists(TellenexFixture.runDir().resolve("config/tellenex-accessibility.json"));
            ClientAccessibility.load();
            TellenexFixture.enter(":wait 40");
        }
    }

    @Test
    void drunkennessFromTheServerTintsTheScreenUnlessDistortionIsOff() throws Exception {
        // MAX_LEVEL is sent straight to the client; the 40-tick wait gives the tint time to show.
        ServerPlayNetworking.send(TellenexFixture.player(), new DrunkennessStatePayload(1, DrunkennessModel.MAX_LEVEL, 6000));
        try {
            TellenexFixture.enter(":wait 40");
            assertTrue(moonshineTintAlpha() > 0);

            TellenexFixture.enter("/anathemaaccessibility distortion 0");
            // Setting distortion to 0 takes effect at once: the next extracted frame has no tint.
            assertEquals(0, moonshineTintAlpha());
        } finally {
            // A level of 0 clears drunkenness, and the 100-tick wait lets the tint fade before
            // other tests.
            ServerPlayNetworking.send(TellenexFixture.player(), new DrunkennessStatePayload(1, 0, 0));
            Files.deleteIfExists(TellenexFixture.runDir().resolve("config/tellenex-accessibility.json"));
            ClientAccessibility.load();
            TellenexFixture.enter(":wait 100");
        }
    }

    @Test
    void oceanBoundaryFogFromTheServerPullsTheFogEndIn() {
        // With the first value at 1.0, fifty ticks are enough for the fog end to settle at 5.0.
        ServerPlayNetworking.send(TellenexFixture.player(), OceanBoundaryStatePayload.of(1.0, 0.0, 0.0, false));
        try {
            TellenexFixture.enter(":wait 50");
            assertEquals(5.0F, fogEnd(), 1e-4);
        } finally {
            ServerPlayNetworking.send(TellenexFixture.player(), OceanBoundaryStatePayload.of(0.0, 0.0, 0.0, false));
            TellenexFixture.enter(":wait 25");
        }
        // Checked after the reset: 25 ticks after the zero payload the fog end has moved back
        // above 5.
        assertTrue(fogEnd() > 5.0F);
    }

    @Test
    void theStateStoresHoldWhatTheServerLastSent() {
        UUID id = TellenexFixture.startEvent("/tellenex events start test_event 0.5 60");
        try {
            TellenexFixture.enter(":wait 40");

            // Climate must be present and radiation reported at severity 0 once the stores have
            // had 40 ticks to fill.
            assertTrue(TellenexClient.climateState().current().isPresent());
            assertEquals(0.0, TellenexClient.radiationState().current().orElseThrow().severity());
            Set<UUID> running = runningEventIds(Tellenex.runtime().context().services().require(EventManager.class).snapshots());
            assertTrue(running.contains(id));
            // The client's running events must be the same set as the server's, not just contain
            // the new one.
            assertEquals(running, runningEventIds(TellenexClient.eventState().snapshots()));
        } finally {
            TellenexFixture.enter("/tellenex events stop " + id + " rollback");
        }
    }

    private static Set<UUID> runningEventIds(Collection<EventSnapshot> events) {
        // Events in a terminal phase are left out on both sides, so the comparison covers only
        // events still running.
        return events.stream().filter(event -> !event.phase().isTerminal()).map(EventSnapshot::instanceId).collect(Collectors.toSet());
    }

    /** The alpha of the full-screen amber tint the HUD draws this frame, 0 when there is none. */
    private static int moonshineTintAlpha() {
        // A fresh extractor at GUI size collects the fills the HUD would draw this frame without
        // rendering them.
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        client().gui.extractRenderState(graphics, DeltaTracker.ZERO);
        return graphics.fills().stream()
                .filter(fill -> fill.minX() == 0 && fill.minY() == 0 && fill.maxX() == Minecraft.GUI_WIDTH && fill.maxY() == Minecraft.GUI_HEIGHT)
                .filter(fill -> (fill.color() & 0xFFFFFF) == 0xC27A1E)
                .mapToInt(fill -> fill.color() >>> 24)
                .max().orElse(0);
    }

    private static float fogEnd() {
        // Sets up fog from a fresh Camera at a zero partial tick and reads environmentalEnd from
        // the result.
        return new FogRenderer().setupFog(new Camera(), 64, DeltaTracker.ZERO, 0.0F, client().level).environmentalEnd;
    }

    /** How far the camera's yaw is turned from the player's own this frame. */
    private static float cameraYawOffset() {
        Camera camera = new Camera();
        // The new camera is updated first so its yaw includes this frame's shake.
        camera.update(DeltaTracker.ZERO);
        return camera.yRot() - client().player.getYRot();
    }

    private static Minecraft client() {
        return TellenexFixture.host().client();
    }
}
