// Stand-in for Minecraft's BlockTags: the block tags the mod checks, with their vanilla members fixed here.
package net.minecraft.tags;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockTags {
    private static final Map<TagKey<Block>, Set<Block>> MEMBERS = new HashMap<>();

    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld", Blocks.STONE, Blocks.DEEPSLATE, Blocks.TUFF);
    public static final TagKey<Block> DIRT = create("dirt", Blocks.DIRT, Blocks.GRASS_BLOCK, Blocks.PODZOL, Blocks.MYCELIUM, Blocks.MUD);
    public static final TagKey<Block> SAND = create("sand", Blocks.SAND, Blocks.RED_SAND);
    public static final TagKey<Block> SNOW = create("snow", Blocks.SNOW, Blocks.SNOW_BLOCK, Blocks.POWDER_SNOW);
    public static final TagKey<Block> ICE = create("ice", Blocks.ICE, Blocks.PACKED_ICE, Blocks.BLUE_ICE);
    public static final TagKey<Block> LEAVES = create("leaves", Blocks.OAK_LEAVES, Blocks.BIRCH_LEAVES, Blocks.CHERRY_LEAVES);
    public static final TagKey<Block> FENCES = create("fences", Blocks.OAK_FENCE);
    public static final TagKey<Block> BEDS = create("beds", Blocks.RED_BED);

    private BlockTags() {
    }

    /** Whether the block is a member of the tag. */
    public static boolean contains(TagKey<Block> tag, Block block) {
        return MEMBERS.getOrDefault(tag, Set.of()).contains(block);
    }

    /**
     * Fixes the members in code, unlike Minecraft, where tag contents come from data packs when
     * they load; the sets here hold only a few vanilla members.
     */
    private static TagKey<Block> create(String path, Block... members) {
        TagKey<Block> tag = TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(path));
        MEMBERS.put(tag, Set.of(members));
        return tag;
    }
}
