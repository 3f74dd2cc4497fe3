/*
 * Drives client-side particles and sound for storm, magnetic storm and blood rain events. At the
 * end of each client tick it finds the strongest active event of each type whose area covers the
 * player in the current dimension. It eases three stored intensities toward those targets at a
 * fixed rate per tick, then spawns effects wherever the accessibility-scaled intensity exceeds
 * 0.02. Public getters expose the scaled values to other client code. reset zeroes the stored
 * values, and tick calls it itself whenever no world or player is loaded.
 */
package dev.tellenex.client;

import dev.tellenex.disasters.AtmosphericEventModel;
import dev.tellenex.events.EventAreaModel;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;

public final class AtmosphericClientEffects {
    /**
     * One shared random source supplies every particle offset and blood-drop speed.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Dust options take a packed RGB colour and a particle size scale.
     */
    private static final DustParticleOptions AURORA_GREEN = new DustParticleOptions(0x57F5C3, 1.15F);
    private static final DustParticleOptions AURORA_VIOLET = new DustParticleOptions(0xB067FF, 1.05F);
    private static final DustParticleOptions BLOOD_DROP = new DustParticleOptions(0x8F1018, 0.85F);
    /**
     * Raw eased intensities, stored unscaled; accessibility settings are applied only when they
     * are read through the getters.
     */
    private static double stormIntensity;
    private static double magneticIntensity;
    private static double bloodRainIntensity;

    private AtmosphericClientEffects() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(AtmosphericClientEffects::tick);
    }

    public static float stormIntensity() {
        return scaled(stormIntensity, ClientAccessibility.settings().visualDistortionIntensity());
    }

    /**
     * Magnetic effects are scaled by both the distortion and flash settings, so a raw 0.8 with
     * both settings at 0.5 reads as 0.8 × 0.25 = 0.2.
     */
    public static float magneticIntensity() {
        return scaled(
                magneticIntensity,
                ClientAccessibility.settings().visualDistortionIntensity()
                        * ClientAccessibility.settings().flashIntensity()
        );
    }

    public static float bloodRainIntensity() {
        return scaled(bloodRainIntensity, ClientAccessibility.settings().visualDistortionIntensity());
    }

    public static void reset() {
        stormIntensity = 0;
        magneticIntensity = 0;
        bloodRainIntensity = 0;
    }

    private static void tick(Minecraft client) {
        // Zeroing here means a newly joined world starts from no effect instead of inheriting the
        // last world's intensities.
        if (client.level == null || client.player == null) {
            reset();
            return;
        }
        // While paused, the intensities are frozen and no particles or sounds are produced.
        if (client.isPaused()) {
            return;
        }
        long gameTick = client.level.getGameTime();
        // Per-tick step limits: rising from 0 to 1 takes about 29 ticks for storm (0.035), 40
        // ticks for magnetic (0.025) and 25 ticks for blood rain (0.040).
        stormIntensity = approach(stormIntensity, eventIntensity(client, "storm", gameTick), 0.035D);
        magneticIntensity = approach(magneticIntensity, eventIntensity(client, "magnetic_storm", gameTick), 0.025D);
        bloodRainIntensity = approach(bloodRainIntensity, eventIntensity(client, "blood_rain", gameTick), 0.040D);

        // The threshold is checked on the scaled value, so a distortion setting of 0 suppresses
        // these particles entirely.
        if (stormIntensity() > 0.02F) {
            spawnStormParticles(client, stormIntensity());
        }
        if (magneticIntensity() > 0.02F) {
            spawnAuroraParticles(client, magneticIntensity());
            // The hum plays once every 120 game ticks at volume 0.22 × scaled intensity × sound
            // setting; a scaled 0.5 with sound at 1 gives 0.11.
            if (Math.floorMod(gameTick, 120L) == 0L) {
                client.player.playSound(
                        SoundEvents.BEACON_AMBIENT,
                        (float) (0.22D * magneticIntensity() * ClientAccessibility.settings().atmosphericSoundVolume()),
                        0.55F
                );
            }
        }
        // Blood rain also requires the block at the player's eyes to see the sky, so it stops
        // under a roof.
        if (bloodRainIntensity() > 0.02F && exposedToSky(client)) {
            spawnBloodRainParticles(client, bloodRainIntensity());
        }
    }

    /**
     * Takes the maximum over matching events, so overlapping events do not add up; with none
     * matching the target is 0.
     */
    private static double eventIntensity(Minecraft client, String typeId, long gameTick) {
        String dimensionId = client.level.dimension().identifier().toString();
        return TellenexClient.eventState().snapshots().stream()
                .filter(event -> event.typeId().equals(typeId))
                .filter(event -> EventAreaModel.contains(
                        event.area(),
                        dimensionId,
                        client.player.getX(),
                        client.player.getZ()
                ))
                .mapToDouble(event -> AtmosphericEventModel.visualIntensity(event, gameTick))
                .max()
                .orElse(0D);
    }

    private static void spawnStormParticles(Minecraft client, double visualIntensity) {
        // Count is 1 + floor(intensity × 4), so 0.5 gives 3 particles and 1.0 gives 5. The wind
        // heading turns 0.012 radians per game tick, one full turn in about 524 ticks, at a speed
        // between 0.15 and 0.4.
        int count = 1 + (int) Math.floor(visualIntensity * 4D);
        double angle = client.level.getGameTime() * 0.012D;
        double windX = Math.cos(angle) * (0.15D + visualIntensity * 0.25D);
        double windZ = Math.sin(angle) * (0.15D + visualIntensity * 0.25D);
        for (int index = 0; index < count; index++) {
            double x = client.player.getX() + randomRange(10D);
            double y = client.player.getY() + RANDOM.nextDouble() * 7D;
            double z = client.player.getZ() + randomRange(10D);
            client.level.addParticle(
                    index % 3 == 0 ? ParticleTypes.CLOUD : ParticleTypes.RAIN,
                    x,
                    y,
                    z,
                    windX,
                    -0.45D,
                    windZ
            );
        }
    }

    private static void spawnAuroraParticles(Minecraft client, double visualIntensity) {
        int count = 1 + (int) Math.floor(visualIntensity * 3D);
        for (int index = 0; index < count; index++) {
            // Offsetting each index by 1.7 radians spreads the particles along a sine band that
            // swings ±18 blocks in z.
            double phase = client.level.getGameTime() * 0.025D + index * 1.7D;
            double x = client.player.getX() + randomRange(22D);
            double y = client.player.getY() + 14D + RANDOM.nextDouble() * 16D;
            double z = client.player.getZ() + Math.sin(phase) * 18D + randomRange(3D);
            client.level.addParticle(
                    (index + client.level.getGameTime() / 20L) % 2L == 0L ? AURORA_GREEN : AURORA_VIOLET,
                    x,
                    y,
                    z,
                    Math.cos(phase) * 0.025D,
                    0.015D,
                    Math.sin(phase) * 0.025D
            );
        }
    }

    private static void spawnBloodRainParticles(Minecraft client, double visualIntensity) {
        // At least two drops spawn; full intensity gives 2 + 6 = 8.
        int count = 2 + (int) Math.floor(visualIntensity * 6D);
        for (int index = 0; index < count; index++) {
            double x = client.player.getX() + randomRange(9D);
            double y = client.player.getY() + 5D + RANDOM.nextDouble() * 7D;
            double z = client.player.getZ() + randomRange(9D);
            // Each drop falls at a speed between 1 and 2, with no sideways motion.
            client.level.addParticle(BLOOD_DROP, x, y, z, 0D, -1D - RANDOM.nextDouble(), 0D);
        }
    }

    private static boolean exposedToSky(Minecraft client) {
        return client.level.canSeeSky(BlockPos.containing(client.player.getEyePosition()));
    }

    private static double randomRange(double radius) {
        // Returns a uniform offset in [-radius, radius).
        return (RANDOM.nextDouble() * 2D - 1D) * radius;
    }

    /**
     * Moves by at most maximumChange toward target without overshooting; for example, current
     * 0.98, target 1 and step 0.035 yields exactly 1.
     */
    static double approach(double current, double target, double maximumChange) {
        if (current < target) {
            return Math.min(target, current + maximumChange);
        }
        return Math.max(target, current - maximumChange);
    }

    private static float scaled(double intensity, double setting) {
        // The product is clamped into 0..1 before narrowing to float.
        return (float) Math.clamp(intensity * setting, 0D, 1D);
    }
}
