// Stand-in for Minecraft's DamageSource: a damage type with the entity that caused it and the one that dealt it.
package net.minecraft.world.damagesource;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final DamageType type;
    private final Entity causingEntity;
    private final Entity directEntity;

    public DamageSource(DamageType type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(DamageType type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(DamageType type) {
        this(type, null, null);
    }

    public DamageType type() { return type; }
    public String getMsgId() { return type.msgId(); }
    public Entity getEntity() { return causingEntity; }
    public Entity getDirectEntity() { return directEntity; }
    /**
     * Checks the fixed sets in DamageTypeTags, unlike Minecraft, where damage type tags come from
     * loaded data.
     */
    public boolean is(TagKey<DamageType> tag) { return DamageTypeTags.contains(tag, type); }

    @Override
    public String toString() { return "DamageSource (" + type.msgId() + ")"; }
}
