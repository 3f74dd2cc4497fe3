// Stand-in for Minecraft's DamageTypeTags: the damage type tags the mod checks, with their members fixed here.
package net.minecraft.tags;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    private static final ResourceKey<Registry<DamageType>> DAMAGE_TYPE =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("damage_type"));
    private static final Map<TagKey<DamageType>, Set<DamageType>> MEMBERS = new HashMap<>();

    /** None of the damage the plain engine deals comes from a projectile. */
    public static final TagKey<DamageType> IS_PROJECTILE = create("is_projectile");

    private DamageTypeTags() {
    }

    public static boolean contains(TagKey<DamageType> tag, DamageType type) {
        return MEMBERS.getOrDefault(tag, Set.of()).contains(type);
    }

    private static TagKey<DamageType> create(String path, DamageType... members) {
        TagKey<DamageType> tag = TagKey.create(DAMAGE_TYPE, Identifier.withDefaultNamespace(path));
        MEMBERS.put(tag, Set.of(members));
        return tag;
    }
}
