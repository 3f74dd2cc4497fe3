// Stand-in for Minecraft's LevelTicks: scheduled ticks of a level, due at a game time, run in order.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;

public final class LevelTicks<T> {
    private final List<Scheduled<T>> scheduled = new ArrayList<>();
    private long time;

    private record Scheduled<T>(BlockPos position, T type, long dueTime) {
    }

    /** Schedules a tick unless the same one is already pending. */
    public void schedule(BlockPos position, T type, int delay) {
        if (!hasScheduledTick(position, type)) {
            scheduled.add(new Scheduled<>(position.immutable(), type, time + Math.max(1, delay)));
        }
    }

    public boolean hasScheduledTick(BlockPos position, T type) {
        for (Scheduled<T> tick : scheduled) {
            if (tick.type() == type && tick.position().equals(position)) {
                return true;
            }
        }
        return false;
    }

    /** Advances to the given game time and runs every tick that is due, oldest first. */
    public void tick(long gameTime, BiConsumer<BlockPos, T> runner) {
        this.time = gameTime;
        List<Scheduled<T>> due = new ArrayList<>();
        for (Iterator<Scheduled<T>> iterator = scheduled.iterator(); iterator.hasNext();) {
            Scheduled<T> tick = iterator.next();
            if (tick.dueTime() <= gameTime) {
                due.add(tick);
                iterator.remove();
            }
        }
        for (Scheduled<T> tick : due) {
            runner.accept(tick.position(), Objects.requireNonNull(tick.type()));
        }
    }
}
