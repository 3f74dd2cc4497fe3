// Stand-in for Minecraft's LevelChunk: a chunk held by a level, with its block entities, light-giving blocks and whether a block changed since it was made or saved.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Set<BlockPos> lightSources = new HashSet<>();
    private boolean unsaved;

    public LevelChunk(Level level, ChunkPos chunkPos) {
        super(chunkPos, level);
        this.level = level;
    }

    public Level getLevel() { return level; }

    @Override
    public BlockState setBlockState(BlockPos position, BlockState state, int flags) {
        BlockState previous = super.setBlockState(position, state, flags);
        if (previous == null || previous == state) {
            return previous;
        }
        BlockPos key = position.immutable();
        if (state.getBlock().properties().lightEmission(state) > 0) {
            lightSources.add(key);
        } else {
            lightSources.remove(key);
        }
        if (previous.getBlock() != state.getBlock()) {
            blockEntities.remove(key);
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity blockEntity = entityBlock.newBlockEntity(key, state);
                if (blockEntity != null) {
                    blockEntities.put(key, blockEntity);
                }
            }
        } else {
            BlockEntity blockEntity = blockEntities.get(key);
            if (blockEntity != null) {
                blockEntity.setBlockState(state);
            }
        }
        return previous;
    }

    public BlockEntity getBlockEntity(BlockPos position) {
        return blockEntities.get(position);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    /** Marked by a block set through the level (not by generation); cleared when the chunk is written. */
    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    /** Positions of the blocks in this chunk that give off light. */
    public Set<BlockPos> getLightSources() {
        return lightSources;
    }
}
