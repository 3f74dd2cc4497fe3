package dev.tellenex.security;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public final class AntiXrayObfuscator {
    private static volatile boolean enabled;

    private AntiXrayObfuscator() {}

    public static void configure(boolean enabled) {
        AntiXrayObfuscator.enabled = enabled;
    }

    public static boolean enabled() {
        return enabled;
    }

    /**
     * Returns null when disabled; otherwise the bytes of every section written back to back in
     * section order, each in the layout its write method produces.
     */
    public static byte[] obfuscate(LevelChunk chunk) {
        if (!enabled) {
            return null;
        }

        LevelChunkSection[] sections = chunk.getSections();
        // Sized from the unedited sections, so it is only an initial capacity; the unpooled buffer
        // grows if an edited copy serializes larger.
        int size = 0;
        for (LevelChunkSection section : sections) {
            size += section.getSerializedSize();
        }

        FriendlyByteBuf buffer = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer(size));
        for (int index = 0; index < sections.length; index++) {
            LevelChunkSection section = sections[index];
            // maybeHas asks the section whether a matching state could be present, so a section
            // that cannot hold any protected ore is written as is and skips the 4096-block scan.
            if (!section.maybeHas(AntiXrayObfuscator::isProtectedOre)) {
                section.write(buffer);
                continue;
            }

            // Replacements go into this copy so that the live section is never changed.
            LevelChunkSection protectedSection = section.copy();
            // Base world Y of this section: with a minimum Y of -64, section index 5 starts at -64
            // + 5 * 16 = 16.
            int minimumY = chunk.getMinY() + index * 16;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        // Reads from the original section, so ore detection and the exposure test
                        // see real blocks and not replacements made earlier in this loop.
                        BlockState state = section.getBlockState(x, y, z);
                        if (!isProtectedOre(state)) {
                            continue;
                        }

                        BlockPos position = new BlockPos(
                            chunk.getPos().getMinBlockX() + x,
                            minimumY + y,
                            chunk.getPos().getMinBlockZ() + z
                        );
                        // Ore touching air, fluid, a non-occluding block or the world's vertical
                        // limit stays visible; only fully enclosed ore is replaced.
                        if (!isExposedInsideChunk(chunk, position)) {
                            protectedSection.setBlockState(x, y, z, replacementFor(state), false);
                        }
                    }
                }
            }
            protectedSection.write(buffer);
        }

        // Copies the written bytes from index 0 into a plain array before the Netty buffer is
        // released, so the payload does not depend on the buffer.
        byte[] payload = new byte[buffer.readableBytes()];
        buffer.getBytes(0, payload);
        buffer.release();
        return payload;
    }

    public static void revealNeighbors(ServerLevel level, BlockPos brokenPosition) {
        if (!enabled) {
            return;
        }

        // Checks all six faces, since breaking a block can expose ore on any side.
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = brokenPosition.relative(direction);
            if (isProtectedOre(level.getBlockState(neighbor))) {
                level.getChunkSource().blockChanged(neighbor);
            }
        }
    }

    /**
     * Matches on the registry path alone, so a block in any namespace counts: "deepslate_iron_ore"
     * ends with "_ore" and matches, as does "ancient_debris".
     */
    static boolean isProtectedOre(BlockState state) {
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().toLowerCase(Locale.ROOT);
        return path.endsWith("_ore") || path.equals("ancient_debris");
    }

    /**
     * True only for the diamond and emerald ores in both stone and deepslate forms, and for
     * ancient debris.
     */
    static boolean isRareOre(BlockState state) {
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().toLowerCase(Locale.ROOT);
        return path.equals("diamond_ore") || path.equals("deepslate_diamond_ore") ||
            path.equals("emerald_ore") || path.equals("deepslate_emerald_ore") ||
            path.equals("ancient_debris");
    }

    /**
     * Full namespaced id, such as "minecraft:diamond_ore", unlike the path-only checks above.
     */
    static String oreId(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    /**
     * Chooses the host block by path: "deepslate_gold_ore" gives deepslate, "nether_gold_ore"
     * gives netherrack, and any other path, such as "iron_ore", gives stone.
     */
    static BlockState replacementFor(BlockState state) {
        Block block = state.getBlock();
        String path = BuiltInRegistries.BLOCK.getKey(block).getPath();
        if (path.startsWith("deepslate_")) {
            return Blocks.DEEPSLATE.defaultBlockState();
        }
        if (path.equals("nether_quartz_ore") || path.equals("nether_gold_ore") || path.equals("ancient_debris")) {
            return Blocks.NETHERRACK.defaultBlockState();
        }
        return Blocks.STONE.defaultBlockState();
    }

    /**
     * A neighbor outside the world's height range counts as exposed; a neighbor in another chunk
     * that is not loaded is skipped, so it counts as covering the ore.
     */
    private static boolean isExposedInsideChunk(LevelChunk chunk, BlockPos position) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = position.relative(direction);
            if (neighbor.getY() < chunk.getMinY() || neighbor.getY() >= chunk.getMinY() + chunk.getHeight()) {
                return true;
            }
            // Shifting right by 4 floors toward negative infinity, so x = -1 maps to chunk -1, not
            // 0.
            boolean sameChunk = (neighbor.getX() >> 4) == chunk.getPos().x() &&
                (neighbor.getZ() >> 4) == chunk.getPos().z();
            if (!sameChunk && !chunk.getLevel().hasChunkAt(neighbor)) {
                continue;
            }

            BlockState neighborState = sameChunk ? chunk.getBlockState(neighbor) : chunk.getLevel().getBlockState(neighbor);
            // Exposed when the neighbor is air, holds any fluid, including a waterlogged block, or
            // does not occlude, as with glass.
            if (neighborState.isAir() || !neighborState.getFluidState().isEmpty() || !neighborState.canOcclude()) {
                return true;
            }
        }
        return false;
    }
}
