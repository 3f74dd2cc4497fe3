package dev.tellenex.disasters;

import dev.tellenex.Tellenex;
import dev.tellenex.events.EventManager;
import dev.tellenex.events.EventPhase;
import dev.tellenex.events.EventSnapshot;
import dev.tellenex.testing.TellenexFixture;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Steps the disaster tests share: typed lines, started event ids, phases and entities of the overworld. */
final class DisasterSteps {
    private DisasterSteps() {
    }

    static List<String> enter(String... lines) {
        return TellenexFixture.enter(lines);
    }

    static void stop(UUID id, String mode) {
        enter("/tellenex events stop " + id + " " + mode);
    }

    static void setBlock(BlockPos pos, BlockState state) {
        enter(":setblock " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    static EventManager manager() {
        return Tellenex.runtime().context().services().require(EventManager.class);
    }

    /** The event's phase now; COMPLETED once it is no longer running. */
    static EventPhase phase(UUID id) {
        return manager().snapshots().stream().filter(event -> event.instanceId().equals(id)).map(EventSnapshot::phase)
                .findFirst().orElse(EventPhase.COMPLETED);
    }

    /** Starts the arc and sets its phase; {@link #cleanUp()} ends it. */
    static void arc(String arc, String phase) {
        enter("/tellenex story arc start " + arc, "/tellenex story arc phase " + phase);
    }

    /** Rolls back and stops every running event, ends the arc and removes what the events left on the player and in the air. */
    static void cleanUp() {
        manager().snapshots().forEach(event -> stop(event.instanceId(), "rollback"));
        enter(":wait 2", "/tellenex story arc finish");
        entities(LightningBolt.class).forEach(Entity::discard);
        entities(FallingBlockEntity.class).forEach(Entity::discard);
        ServerPlayer player = TellenexFixture.player();
        player.removeEffect(MobEffects.WEAKNESS);
        player.removeEffect(MobEffects.SLOWNESS);
        player.setDeltaMovement(Vec3.ZERO);
        player.setHealth(player.getMaxHealth());
    }

    static ServerLevel overworld() {
        return TellenexFixture.server().overworld();
    }

    /** The top block of the column, a few blocks east of the player. */
    static BlockPos surfaceNearPlayer(int east) {
        BlockPos feet = TellenexFixture.player().blockPosition();
        int x = feet.getX() + east;
        return new BlockPos(x, overworld().getHeight(Heightmap.Types.WORLD_SURFACE, x, feet.getZ()) - 1, feet.getZ());
    }

    /** Lets the game run a tick at a time, at most the ticks given, until the condition holds; whether it came to hold. */
    static boolean within(int ticks, BooleanSupplier condition) {
        for (int tick = 0; tick < ticks; tick++) {
            enter(":wait 1");
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a visual lightning bolt stands in the overworld. A storm tries one strike a lightning interval, on a
     * random column, and skips a column under cover.
     */
    static boolean visualLightning() {
        return entities(LightningBolt.class).stream().anyMatch(LightningBolt::isVisualOnly);
    }

    static <T extends Entity> List<T> entities(Class<T> type) {
        return StreamSupport.stream(overworld().getAllEntities().spliterator(), false).filter(type::isInstance).map(type::cast).toList();
    }

}
