// Stand-in for Minecraft's BlockBehaviour: block settings (Properties) and the overridable block callbacks.
package net.minecraft.world.level.block.state;

import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() { return properties; }

    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }

    protected void onPlace(BlockState state, Level level, BlockPos position, BlockState previousState, boolean movedByPiston) {
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos position, RandomSource random) {
    }

    protected void randomTick(BlockState state, ServerLevel level, BlockPos position, RandomSource random) {
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos position) { return true; }

    /** The settings a block is built with. */
    public static class Properties {
        private ResourceKey<Block> id;
        private MapColor mapColor = MapColor.NONE;
        private SoundType soundType = SoundType.STONE;
        private float destroyTime;
        private float explosionResistance;
        private ToIntFunction<BlockState> lightEmission = state -> 0;
        private Predicate<BlockState> emissiveRendering = state -> false;
        private boolean hasCollision = true;
        private boolean canOcclude = true;
        private boolean isRandomlyTicking;
        private boolean requiresCorrectToolForDrops;
        private boolean replaceable;
        private boolean air;

        protected Properties() {
        }

        public static Properties of() { return new Properties(); }

        /** A copy of every setting of the given block except its id. */
        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties source = block.properties;
            Properties copy = new Properties();
            copy.mapColor = source.mapColor;
            copy.soundType = source.soundType;
            copy.destroyTime = source.destroyTime;
            copy.explosionResistance = source.explosionResistance;
            copy.lightEmission = source.lightEmission;
            copy.emissiveRendering = source.emissiveRendering;
            copy.hasCollision = source.hasCollision;
            copy.canOcclude = source.canOcclude;
            copy.isRandomlyTicking = source.isRandomlyTicking;
            copy.requiresCorrectToolForDrops = source.requiresCorrectToolForDrops;
            copy.replaceable = source.replaceable;
            copy.air = source.air;
            return copy;
        }

        public Properties setId(ResourceKey<Block> key) { this.id = key; return this; }
        public Properties mapColor(MapColor color) { this.mapColor = color; return this; }
        public Properties sound(SoundType sound) { this.soundType = sound; return this; }
        /**
         * Minecraft's clamps a negative explosion resistance to zero; this stub keeps it as given.
         */
        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }
        public Properties strength(float strength) { return strength(strength, strength); }
        public Properties lightLevel(ToIntFunction<BlockState> emission) { this.lightEmission = emission; return this; }
        public Properties emissiveRendering(Predicate<BlockState> emissive) { this.emissiveRendering = emissive; return this; }
        public Properties noCollision() { this.hasCollision = false; this.canOcclude = false; return this; }
        public Properties noOcclusion() { this.canOcclude = false; return this; }
        public Properties randomTicks() { this.isRandomlyTicking = true; return this; }
        public Properties requiresCorrectToolForDrops() { this.requiresCorrectToolForDrops = true; return this; }
        public Properties replaceable() { this.replaceable = true; return this; }
        public Properties air() { this.air = true; return this; }

        public ResourceKey<Block> id() { return id; }
        public MapColor mapColor() { return mapColor; }
        public SoundType soundType() { return soundType; }
        public int lightEmission(BlockState state) { return lightEmission.applyAsInt(state); }
        public boolean hasCollision() { return hasCollision; }
        public boolean canOcclude() { return canOcclude; }
        public boolean isRandomlyTicking() { return isRandomlyTicking; }
        public boolean isReplaceable() { return replaceable; }
        public boolean isAir() { return air; }
    }
}
