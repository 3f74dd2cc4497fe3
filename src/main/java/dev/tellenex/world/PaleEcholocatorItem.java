package dev.tellenex.world;

import dev.tellenex.Tellenex;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public final class PaleEcholocatorItem extends Item {
    public PaleEcholocatorItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client only acknowledges the use. The pulse and its delayed echo run on the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        // PaleEchoService sends the no-signal, waiting or pulse message itself, so every server
        // use counts as a success.
        Tellenex.runtime().context().services().require(PaleEchoService.class).pulse(serverPlayer);
        return InteractionResult.SUCCESS;
    }
}
