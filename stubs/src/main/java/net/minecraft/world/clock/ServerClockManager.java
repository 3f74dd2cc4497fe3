// Stand-in for Minecraft's world clock manager: the tick total of each clock, advanced once per server tick.
package net.minecraft.world.clock;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

public final class ServerClockManager {
    private final Map<ResourceKey<WorldClock>, Long> totals = new LinkedHashMap<>();

    public void setTotalTicks(Holder<WorldClock> clock, long ticks) {
        totals.put(key(clock), ticks);
    }

    public long getTotalTicks(Holder<WorldClock> clock) {
        return totals.getOrDefault(key(clock), 0L);
    }

    /** The overworld clock's total, which levels report as their clock time. */
    public long overworldTicks() {
        return totals.getOrDefault(WorldClocks.OVERWORLD, 0L);
    }

    /** Every clock advances by one tick. */
    public void tick() {
        totals.putIfAbsent(WorldClocks.OVERWORLD, 0L);
        totals.replaceAll((key, ticks) -> ticks + 1);
    }

    /** Clock totals by clock name, for saving. */
    public Map<String, Long> snapshot() {
        Map<String, Long> copy = new LinkedHashMap<>();
        totals.forEach((key, ticks) -> copy.put(key.identifier().toString(), ticks));
        return copy;
    }

    /** Restores saved totals; unknown clock names are skipped. */
    public void restore(Map<String, Long> saved) {
        Long overworld = saved.get(WorldClocks.OVERWORLD.identifier().toString());
        if (overworld != null) {
            totals.put(WorldClocks.OVERWORLD, overworld);
        }
    }

    private static ResourceKey<WorldClock> key(Holder<WorldClock> clock) {
        return clock.unwrapKey().orElseThrow(() -> new IllegalArgumentException("Unregistered clock " + clock));
    }
}
