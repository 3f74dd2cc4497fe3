/*
 * Persists the list of campfire timers in the world's saved data. The service loads it on server
 * start, reads timers(), and after changes hands back a full replacement list. The list is stored
 * as an immutable copy, and the data is marked dirty only when the new list differs, so an
 * unchanged save request causes no rewrite.
 */
package dev.tellenex.campfire;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.tellenex.Tellenex;

import java.util.Collection;
import java.util.List;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class CampfireTimerSavedData extends SavedData {
    /**
     * A missing timers key decodes to an empty list.
     */
    private static final Codec<CampfireTimerSavedData> CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    CampfireTimerEntry.CODEC.listOf()
                            .optionalFieldOf("timers", List.of())
                            .forGetter(CampfireTimerSavedData::timers)
            ).apply(instance, CampfireTimerSavedData::new));
    /**
     * The no-argument constructor is the factory for worlds with no saved timers yet.
     */
    public static final SavedDataType<CampfireTimerSavedData> TYPE =
            new SavedDataType<>(Tellenex.id("campfire_timers"),
                    CampfireTimerSavedData::new,
                    CODEC,
                    null);

    private List<CampfireTimerEntry> timers;

    public CampfireTimerSavedData() {
        this(List.of());
    }

    private CampfireTimerSavedData(List<CampfireTimerEntry> timers) {
        // List.copyOf gives an unmodifiable list and throws on null elements.
        this.timers = List.copyOf(timers);
    }

    public List<CampfireTimerEntry> timers() {
        return timers;
    }

    public void replaceTimers(Collection<CampfireTimerEntry> timers) {
        List<CampfireTimerEntry> replacement = List.copyOf(timers);
        // List equality compares elements in order, so the same timers in a different order still
        // count as a change and mark the data dirty.
        if (!this.timers.equals(replacement)) {
            this.timers = replacement;
            setDirty();
        }
    }
}
