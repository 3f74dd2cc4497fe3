// Stand-in for Minecraft's BuiltInRegistries: the code-filled registries, each the shared table for its key.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;

/**
 * Only the registries listed here exist as fields, where Minecraft's BuiltInRegistries holds many
 * more, particle types among them.
 */
public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = MappedRegistry.of(Registries.BLOCK);
    public static final Registry<Item> ITEM = MappedRegistry.of(Registries.ITEM);
    public static final Registry<MobEffect> MOB_EFFECT = MappedRegistry.of(Registries.MOB_EFFECT);
    public static final Registry<SoundEvent> SOUND_EVENT = MappedRegistry.of(Registries.SOUND_EVENT);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = MappedRegistry.of(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = MappedRegistry.of(Registries.RECIPE_SERIALIZER);
    /** Game rules registered by mods (GameRuleBuilder), found by id when saved values are loaded. */
    public static final Registry<net.minecraft.world.level.gamerules.GameRule<?>> GAME_RULE = MappedRegistry.of(Registries.GAME_RULE);

    public static final Registry<net.minecraft.world.clock.WorldClock> WORLD_CLOCK = MappedRegistry.of(Registries.WORLD_CLOCK);

    public static final Registry<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.biome.BiomeSource>> BIOME_SOURCE = MappedRegistry.of(Registries.BIOME_SOURCE);
    public static final Registry<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.chunk.ChunkGenerator>> CHUNK_GENERATOR = MappedRegistry.of(Registries.CHUNK_GENERATOR);

    private BuiltInRegistries() {
    }
}
