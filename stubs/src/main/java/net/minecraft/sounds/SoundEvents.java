// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays (values only; levels record what was played).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final Holder<SoundEvent> AMBIENT_CAVE = holder("ambient.cave");
    public static final SoundEvent AMBIENT_UNDERWATER_LOOP_ADDITIONS_RARE = event("ambient.underwater.loop.additions.rare");
    public static final SoundEvent BEACON_AMBIENT = event("block.beacon.ambient");
    public static final SoundEvent BELL_BLOCK = event("block.bell.use");
    public static final Holder<SoundEvent> BREEZE_WIND_CHARGE_BURST = holder("entity.breeze.wind_burst");
    public static final SoundEvent CHAIN_BREAK = event("block.chain.break");
    public static final SoundEvent CHAIN_PLACE = event("block.chain.place");
    public static final SoundEvent ENDERMAN_STARE = event("entity.enderman.stare");
    public static final Holder<SoundEvent> GENERIC_EXPLODE = holder("entity.generic.explode");
    public static final SoundEvent GENERIC_EXTINGUISH_FIRE = event("entity.generic.extinguish_fire");
    public static final SoundEvent GENERIC_SPLASH = event("entity.generic.splash");
    public static final SoundEvent LEAD_BREAK = event("item.lead.break");
    public static final SoundEvent LEAD_TIED = event("item.lead.tied");
    public static final SoundEvent LIGHTNING_BOLT_IMPACT = event("entity.lightning_bolt.impact");
    public static final Holder<SoundEvent> NOTE_BLOCK_BASS = holder("block.note_block.bass");
    public static final Holder<SoundEvent> NOTE_BLOCK_HAT = holder("block.note_block.hat");
    public static final SoundEvent SCULK_CATALYST_BLOOM = event("block.sculk_catalyst.bloom");
    public static final SoundEvent WIND_CHARGE_THROW = event("entity.wind_charge.throw");
    public static final SoundEvent WOOD_BREAK = event("block.wood.break");

    private SoundEvents() {
    }

    /**
     * Makes the event without registering it, unlike Minecraft, which puts each vanilla sound in
     * the built-in sound event registry.
     */
    private static SoundEvent event(String name) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(name));
    }

    /**
     * A direct holder carries no registry key, unlike Minecraft's registered reference holders.
     */
    private static Holder<SoundEvent> holder(String name) {
        return Holder.direct(event(name));
    }
}
