/*
 * Handheld thermometer that shows the player's last stored temperature snapshot as an overlay
 * message, computing nothing itself. The basic variant reports only ambient temperature; the
 * advanced one adds perceived, body and target body temperatures. When no snapshot exists for the
 * player, a calculating message is shown instead.
 */
package dev.tellenex.climate;

import dev.tellenex.Tellenex;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public final class ThermometerItem extends Item {
    /**
     * Chooses the advanced translation key with four readings instead of the basic key with one.
     */
    private final boolean advanced;

    public ThermometerItem(Item.Properties properties, boolean advanced) {
        super(properties);
        this.advanced = advanced;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client returns SUCCESS at once; the message comes from the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }

        final var temperature = Tellenex.runtime().context().services()
                .require(WorldTemperatureService.class);
        // Reads whatever snapshot was last stored, so the reading lags the world by up to one
        // update.
        temperature.playerTemperature(serverPlayer.getUUID())
                .ifPresentOrElse(
                        snapshot -> {
                            final Component message = advanced
                                    ? Component.translatable(
                                            "item.tellenex.advanced_thermometer.reading",
                                            format(snapshot.ambientCelsius()),
                                            format(snapshot.perceivedCelsius()),
                                            format(snapshot.bodyCelsius()),
                                            format(snapshot.targetBodyCelsius()))
                                    : Component.translatable(
                                            "item.tellenex.thermometer.reading",
                                            format(snapshot.ambientCelsius()));
                            serverPlayer.sendOverlayMessage(message);
                        },
                        () -> serverPlayer.sendOverlayMessage(
                                Component.translatable("item.tellenex.thermometer.calculating")));
        return InteractionResult.SUCCESS;
    }

    private static String format(double value) {
        // Locale.ROOT keeps a decimal point on any server locale, and the sign is always shown.
        // For example, 3.14 gives "+3.1 °C" and -12.25 gives "-12.3 °C".
        return String.format(Locale.ROOT, "%+.1f °C", value);
    }
}
