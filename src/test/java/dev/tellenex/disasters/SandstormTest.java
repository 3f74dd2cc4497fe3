/*
 * Checks a sandstorm at intensity 1. After 160 ticks, falling sand or red sand flies at y 200 or
 * above, drops no items and moves sideways. The client's sandstorm intensity is above 0.5, and
 * dust particles of one exact colour are sent on the client. Even after a keep stop, every falling
 * block is gone 240 ticks later.
 */
package dev.tellenex.disasters;

import static dev.tellenex.disasters.DisasterSteps.enter;
import static dev.tellenex.disasters.DisasterSteps.entities;
import static dev.tellenex.testing.TellenexFixture.startEvent;
import static dev.tellenex.disasters.DisasterSteps.stop;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.client.SandstormClientEffects;
import dev.tellenex.testing.TellenexFixture;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SandstormTest {
    @AfterEach
    void cleanUp() {
        DisasterSteps.cleanUp();
    }

    @Test
    void aSandstormLaunchesSandHighAlongTheWindFillsTheClientWithDustAndClearsTheSandAfterItsFlight() {
        UUID id = startEvent("/tellenex events start sandstorm 1 15");

        enter(":wait 160");
        List<FallingBlockEntity> sand = entities(FallingBlockEntity.class);
        assertFalse(sand.isEmpty());
        // Every falling block must meet all the conditions, and hypot of the x and z velocity must
        // exceed 0.1 so the sand is carried sideways.
        assertTrue(sand.stream().allMatch(block -> block.getY() >= 200 && !block.dropsItem()
                && (block.getBlockState().is(Blocks.SAND) || block.getBlockState().is(Blocks.RED_SAND))
                && Math.hypot(block.getDeltaMovement().x, block.getDeltaMovement().z) > 0.1));
        assertTrue(SandstormClientEffects.intensity() > 0.5F);
        assertTrue(TellenexFixture.host().client().level.sentParticles().stream()
                .anyMatch(sent -> sent.particle() instanceof DustParticleOptions dust && dust.color() == 0xD8AA45));

        stop(id, "keep");
        // A keep stop still ends the flight, and 240 ticks is enough for no falling sand to
        // remain.
        enter(":wait 240");
        assertTrue(entities(FallingBlockEntity.class).isEmpty());
    }
}
