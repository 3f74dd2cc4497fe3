// Stand-in for Minecraft's BlockState: a block with values for its properties; one shared object per combination.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

public final class BlockState {
    /** A state as its block id with the property values, e.g. "minecraft:campfire[lit=false]". */
    public static final Codec<BlockState> CODEC = Codec.STRING.comapFlatMap(BlockState::parse, BlockState::write);

    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(values);
    }

    public Block getBlock() { return owner; }

    public boolean is(Block block) { return owner == block; }

    public boolean is(TagKey<Block> tag) { return BlockTags.contains(tag, owner); }

    public boolean isAir() { return owner.properties().isAir(); }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return owner.getStateDefinition().state(changed);
    }

    /** The state with the property at its next possible value, wrapping round. */
    public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
        List<T> possible = property.getPossibleValues();
        int index = possible.indexOf(getValue(property));
        return setValue(property, possible.get((index + 1) % possible.size()));
    }

    public boolean canBeReplaced() { return owner.properties().isReplaceable(); }

    public boolean canBeReplaced(Fluid fluid) { return canBeReplaced() && !getFluidState().is(fluid); }

    public FluidState getFluidState() { return owner.getFluidState(this); }

    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }

    public boolean canOcclude() { return owner.properties().hasCollision() && owner.properties().canOcclude(); }

    public boolean blocksMotion() { return owner.properties().hasCollision() && !isAir(); }

    /**
     * Minecraft's checks the face of the collision shape; here any occluding block counts as
     * sturdy on every face.
     */
    public boolean isFaceSturdy(LevelReader level, BlockPos position, Direction face) { return canOcclude(); }

    public boolean canSurvive(LevelReader level, BlockPos position) { return owner.canSurvive(this, level, position); }

    public boolean isRandomlyTicking() { return owner.properties().isRandomlyTicking(); }

    public void randomTick(ServerLevel level, BlockPos position, RandomSource random) { owner.randomTick(this, level, position, random); }

    public void tick(ServerLevel level, BlockPos position, RandomSource random) { owner.tick(this, level, position, random); }

    public void onPlace(Level level, BlockPos position, BlockState previousState, boolean movedByPiston) {
        owner.onPlace(this, level, position, previousState, movedByPiston);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    private static DataResult<BlockState> parse(String text) {
        int open = text.indexOf('[');
        Identifier id = Identifier.tryParse(open < 0 ? text : text.substring(0, open));
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
            return DataResult.error(() -> "Unknown block: " + text);
        }
        BlockState state = BuiltInRegistries.BLOCK.getValue(id).defaultBlockState();
        if (open < 0) {
            return DataResult.success(state);
        }
        if (!text.endsWith("]")) {
            return DataResult.error(() -> "Unclosed properties in " + text);
        }
        String inner = text.substring(open + 1, text.length() - 1);
        for (String pair : inner.isEmpty() ? new String[0] : inner.split(",")) {
            int equals = pair.indexOf('=');
            Property<?> property = equals < 0 ? null : state.findProperty(pair.substring(0, equals));
            if (property == null) {
                return DataResult.error(() -> "Unknown property " + pair + " in " + text);
            }
            BlockState changed = state.withNamedValue(property, pair.substring(equals + 1));
            if (changed == null) {
                return DataResult.error(() -> "Bad value " + pair + " in " + text);
            }
            state = changed;
        }
        return DataResult.success(state);
    }

    private Property<?> findProperty(String name) {
        for (Property<?> property : values.keySet()) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    private <T extends Comparable<T>> BlockState withNamedValue(Property<T> property, String name) {
        return property.getValue(name).map(value -> setValue(property, value)).orElse(null);
    }

    private static String write(BlockState state) {
        return state.toString();
    }

    /** The block id with the property values, e.g. "minecraft:campfire[lit=false]". */
    @Override
    public String toString() {
        // Minecraft's starts with the block's own toString, which wraps the id as Block{...}; here
        // the bare registry id is written.
        StringBuilder text = new StringBuilder(String.valueOf(BuiltInRegistries.BLOCK.getKey(owner)));
        if (!values.isEmpty()) {
            text.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
                if (!first) {
                    text.append(',');
                }
                first = false;
                text.append(entry.getKey().getName()).append('=').append(valueName(entry.getKey(), entry.getValue()));
            }
            text.append(']');
        }
        return text.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
