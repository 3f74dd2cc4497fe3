/*
 * Runs once per client tick to smooth a sandstorm intensity and spray wind-blown sand particles
 * around the player. The tick first decides whether the player is exposed, using the climate
 * snapshot. It then takes the strongest sandstorm event covering the player's position, moves the
 * stored intensity toward that target at a capped rate, and spawns particles while the player is
 * exposed. The intensity and exposure live in static fields shared with intensity() and reset().
 * They are zeroed whenever there is no level or player.
 */
package dev.tellenex.client;

import dev.tellenex.disasters.SandstormModel;
import dev.tellenex.events.EventArea;
import dev.tellenex.events.EventSnapshot;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public final class SandstormClientEffects {
    private static final int SAND_DUST_COLOR = 0xD8AA45;
    private static final RandomSource RANDOM = RandomSource.create();
    private static final DustParticleOptions YELLOW_DUST = new DustParticleOptions(SAND_DUST_COLOR, 1F);
    private static final BlockParticleOption FALLING_SAND = new BlockParticleOption(
        ParticleTypes.FALLING_DUST,
        Blocks.SAND.defaultBlockState()
    );
    /**
     * Fading in from 0 to 1 takes 40 ticks at 0.025 per tick. Fading out takes only 10 ticks at
     * 0.100 per tick.
     */
    private static final double FADE_IN_PER_TICK = 0.025;
    private static final double FADE_OUT_PER_TICK = 0.100;

    private static double intensity;
    private static boolean exposed;

    private SandstormClientEffects() {}

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(SandstormClientEffects::tick);
    }

    /**
     * The stored value tracks the model's target without bounding it, so readers get it clamped to
     * 0..1.
     */
    public static float intensity() {
        return (float) Math.clamp(intensity, 0.0, 1.0);
    }

    public static void reset() {
        intensity = 0.0;
        exposed = false;
    }

    private static void tick(Minecraft client) {
        if (client.level == null || client.player == null) {
            reset();
            return;
        }
        // While paused, the intensity and exposure stay frozen and no particles spawn.
        if (client.isPaused()) {
            return;
        }

        // If there is no climate snapshot, the player counts as exposed.
        exposed = TellenexClient.climateState().current()
            .map(snapshot -> SandstormModel.exposure(snapshot.sheltered(), snapshot.underground()) > 0.0)
            .orElse(true);
        long gameTick = client.level.getGameTime();
        // Outside the overworld the target is 0. Otherwise it is the highest visual intensity
        // among the sandstorm events whose area contains the player, or 0 when none does.
        double eventIntensity = client.level.dimension().equals(Level.OVERWORLD)
            ? TellenexClient.eventState().snapshots().stream()
                .filter(event -> event.typeId().equals("sandstorm"))
                .filter(event -> contains(event, client))
                .mapToDouble(event -> SandstormModel.visualIntensity(event, gameTick))
                .max()
                .orElse(0.0)
            : 0.0;
        // A sheltered player still has a target of 0, so the storm fades out at the faster rate
        // instead of cutting off.
        double targetIntensity = exposed ? eventIntensity : 0.0;
        intensity = approach(
            intensity,
            targetIntensity,
            targetIntensity > intensity ? FADE_IN_PER_TICK : FADE_OUT_PER_TICK
        );
        // The 0.01 floor stops particles for the tiny tail left while fading.
        if (exposed && intensity > 0.01) {
            spawnParticles(client, intensity);
        }
    }

    private static void spawnParticles(Minecraft client, double currentIntensity) {
        int particles = SandstormModel.particleCountPerTick(currentIntensity);
        // The wind direction turns 0.004 radians per game tick, so one full turn takes about 1571
        // ticks. The speed grows from 0.08 at intensity 0 to 0.19 at intensity 1.
        double windAngle = client.level.getGameTime() * 0.004;
        double windSpeed = 0.080 + currentIntensity * 0.110;
        double velocityX = Math.cos(windAngle) * windSpeed;
        double velocityZ = Math.sin(windAngle) * windSpeed;
        for (int index = 0; index < particles; index++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            // Particles start on a ring 2 to 13 blocks around the player, between 1 block below
            // and 5 above the feet.
            double radius = 2.0 + RANDOM.nextDouble() * 11.0;
            double x = client.player.getX() + Math.cos(angle) * radius;
            double y = client.player.getY() - 1.0 + RANDOM.nextDouble() * 6.0;
            double z = client.player.getZ() + Math.sin(angle) * radius;
            double turbulenceX = (RANDOM.nextDouble() - 0.5) * 0.045;
            double turbulenceY = (RANDOM.nextDouble() - 0.5) * 0.025;
            double turbulenceZ = (RANDOM.nextDouble() - 0.5) * 0.045;
            // Indices 0, 4, 8 and so on use falling sand, and the rest use yellow dust. Vertical
            // motion comes only from turbulence.
            client.level.addParticle(
                index % 4 == 0 ? FALLING_SAND : YELLOW_DUST,
                x,
                y,
                z,
                velocityX + turbulenceX,
                turbulenceY,
                velocityZ + turbulenceZ
            );
        }
    }

    /**
     * Region bounds are inclusive. Radius areas compare squared distances. For example, with
     * radius 10, an offset of dx 6 and dz 8 gives 100 <= 100, which counts as inside. Global areas
     * match in any dimension.
     */
    private static boolean contains(EventSnapshot event, Minecraft client) {
        String dimensionId = client.level.dimension().identifier().toString();
        double x = client.player.getX();
        double z = client.player.getZ();
        return switch (event.area()) {
            case EventArea.Global ignored -> true;
            case EventArea.Dimension dimension -> dimension.dimensionId().equals(dimensionId);
            case EventArea.Region region -> region.dimensionId().equals(dimensionId)
                && x >= region.minX() && x <= region.maxX()
                && z >= region.minZ() && z <= region.maxZ();
            case EventArea.Radius radius -> {
                double dx = x - radius.centerX();
                double dz = z - radius.centerZ();
                yield radius.dimensionId().equals(dimensionId)
                    && dx * dx + dz * dz <= radius.radius() * radius.radius();
            }
        };
    }

    /**
     * Moves at most maximumChange toward target and never passes it. For example, 0.98 toward 1.0
     * with a step of 0.025 returns 1.0.
     */
    private static double approach(double current, double target, double maximumChange) {
        if (current < target) {
            return Math.min(target, current + maximumChange);
        }
        return Math.max(target, current - maximumChange);
    }
}
