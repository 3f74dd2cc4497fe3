// Stand-in for Minecraft's LevelChunkSection: the 16x16x16 block states of one chunk section (null cells are air).
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private BlockState[] states;
    private int nonEmptyBlockCount;

    public LevelChunkSection() {
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    public BlockState getBlockState(int x, int y, int z) {
        if (states == null) {
            return Blocks.AIR.defaultBlockState();
        }
        BlockState state = states[index(x, y, z)];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Sets the cell and gives back the state it had; {@code useLocks} is ignored. */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        if (states == null) {
            if (state.isAir()) {
                return Blocks.AIR.defaultBlockState();
            }
            states = new BlockState[4096];
        }
        int index = index(x, y, z);
        BlockState previous = states[index] == null ? Blocks.AIR.defaultBlockState() : states[index];
        states[index] = state.isAir() ? null : state;
        if (previous.isAir() && !state.isAir()) nonEmptyBlockCount++;
        if (!previous.isAir() && state.isAir()) nonEmptyBlockCount--;
        return previous;
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return setBlockState(x, y, z, state, true);
    }

    public boolean hasOnlyAir() { return nonEmptyBlockCount == 0; }

    /** Whether any state in the section (air included) may pass the test. */
    public boolean maybeHas(Predicate<BlockState> test) {
        if (test.test(Blocks.AIR.defaultBlockState()) && nonEmptyBlockCount < 4096) {
            return true;
        }
        if (states == null) {
            return false;
        }
        for (BlockState state : states) {
            if (state != null && test.test(state)) {
                return true;
            }
        }
        return false;
    }

    public LevelChunkSection copy() {
        LevelChunkSection copy = new LevelChunkSection();
        copy.states = states == null ? null : Arrays.copyOf(states, states.length);
        copy.nonEmptyBlockCount = nonEmptyBlockCount;
        return copy;
    }

    /** Writes a palette of state names, then one palette index per cell. */
    public void write(FriendlyByteBuf buffer) {
        // Unlike Minecraft, which writes the non-empty block count, then paletted block states by
        // registry id, then the biome container, this stub writes state names as strings, one
        // varint per cell and no biomes.
        List<BlockState> palette = new ArrayList<>();
        int[] indices = paletteIndices(palette);
        buffer.writeVarInt(palette.size());
        for (BlockState state : palette) {
            buffer.writeUtf(state.toString());
        }
        for (int index : indices) {
            buffer.writeVarInt(index);
        }
    }

    public int getSerializedSize() {
        List<BlockState> palette = new ArrayList<>();
        paletteIndices(palette);
        int size = 5 + 4096 * (palette.size() > 127 ? 2 : 1);
        for (BlockState state : palette) {
            size += 5 + state.toString().length();
        }
        return size;
    }

    private int[] paletteIndices(List<BlockState> palette) {
        Map<BlockState, Integer> ids = new HashMap<>();
        int[] indices = new int[4096];
        for (int index = 0; index < 4096; index++) {
            BlockState state = states == null || states[index] == null ? Blocks.AIR.defaultBlockState() : states[index];
            indices[index] = ids.computeIfAbsent(state, added -> {
                palette.add(added);
                return palette.size() - 1;
            });
        }
        return indices;
    }
}
