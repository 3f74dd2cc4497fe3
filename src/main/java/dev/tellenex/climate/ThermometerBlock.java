/*
 * A horizontally facing block that, when used with an empty hand, has the server send the player a
 * screen payload. The payload holds the ambient temperature at the block, a blizzard forecast
 * probability and the current blizzard intensity. The facing is stored in block state, defaults to
 * north and is set at placement, and the codec rebuilds the block from its properties alone.
 */
package dev.tellenex.climate;

import com.mojang.serialization.MapCodec;

import dev.tellenex.Tellenex;
import dev.tellenex.network.ThermometerScreenPayload;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

public final class ThermometerBlock extends HorizontalDirectionalBlock {
    /**
     * Built from the properties constructor and returned by codec().
     */
    public static final MapCodec<ThermometerBlock> CODEC = simpleCodec(ThermometerBlock::new);

    public ThermometerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block faces opposite the placing player's horizontal direction, so its front points
        // back at that player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING has to be registered in the state definition before the constructor and placement
        // can set it.
        builder.add(FACING);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos position,
            Player player,
            BlockHitResult hit) {
        // When the player is not a server player, this returns SUCCESS and does no lookup or
        // sending.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.SUCCESS;
        }

        final var temperature = Tellenex.runtime().context().services()
                .require(WorldTemperatureService.class);
        final var blizzard = Tellenex.runtime().context().services()
                .require(BlizzardStateService.class);
        final var forecast = Tellenex.runtime().context().services()
                .require(BlizzardForecastService.class);

        // The payload is sent only when the client can receive this type; otherwise nothing is
        // sent, but the use still succeeds.
        if (ServerPlayNetworking.canSend(serverPlayer, ThermometerScreenPayload.TYPE)) {
            // Intensity is read once, so the forecast and the payload are based on the same value.
            final double activeIntensity = blizzard.intensity();
            // The ambient reading is taken at the block's position, not at the player's.
            ServerPlayNetworking.send(serverPlayer, new ThermometerScreenPayload(
                    1,
                    temperature.ambientTemperatureCelsius(serverPlayer.level(), position),
                    forecast.probability(temperature.globalTemperatureCelsius(), activeIntensity),
                    activeIntensity));
        }

        return InteractionResult.SUCCESS_SERVER;
    }
}
