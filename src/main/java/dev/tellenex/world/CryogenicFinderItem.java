/*
 * Item that, on the server in the overworld and at or below the finder's activation temperature,
 * shows a turn, direction and signal reading toward the snow island. It also draws a line of
 * snowflake particles along the course. The temperature comes from the runtime's
 * WorldTemperatureService. The yaw is passed through NavigationInterferenceService before the
 * reading, so interference changes the turn hint, but not the particle line.
 */
package dev.tellenex.world;

import dev.tellenex.Tellenex;
import dev.tellenex.climate.WorldTemperatureService;
import dev.tellenex.disasters.NavigationInterferenceService;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public final class CryogenicFinderItem extends Item {
	public CryogenicFinderItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// The client returns success and does nothing more; the reading and the particles happen
		// only on the server.
		if (level.isClientSide()) return InteractionResult.SUCCESS;
		if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
			return InteractionResult.PASS;
		}
		if (!level.dimension().equals(Level.OVERWORLD)) {
			// Outside the overworld, the island locator's no-signal message is reused.
			serverPlayer.sendOverlayMessage(Component.translatable("item.tellenex.island_locator.no_signal"));
			return InteractionResult.SUCCESS;
		}
		double ambient = Tellenex.runtime().context().services().require(WorldTemperatureService.class)
			.ambientTemperatureCelsius(serverLevel, serverPlayer.blockPosition());
		// Returning success here still uses up the interaction even though no reading is shown.
		if (!CryogenicFinderModel.active(ambient)) {
			serverPlayer.sendOverlayMessage(Component.translatable("item.tellenex.cryogenic_finder.too_warm"));
			return InteractionResult.SUCCESS;
		}
		IslandLocatorModel.Reading reading = CryogenicFinderModel.reading(
			serverPlayer.getX(),
			serverPlayer.getZ(),
			NavigationInterferenceService.adjustedYaw(serverPlayer)
		);
		spawnCourseParticles(serverLevel, serverPlayer);
		serverPlayer.sendOverlayMessage(Component.translatable(
			"item.tellenex.cryogenic_finder.reading",
			Component.translatable(reading.turn().translationKey()),
			Component.translatable(reading.direction().translationKey()),
			Component.translatable(reading.signal().translationKey())
		));
		return InteractionResult.SUCCESS;
	}

	private static void spawnCourseParticles(ServerLevel level, ServerPlayer player) {
		CryogenicFinderModel.Direction course = CryogenicFinderModel.course(player.getX(), player.getZ());
		// Eleven puffs, from step 2 to step 12, are laid along the course vector. The vector is
		// one block long unless the player is within a block of the centre, so the line starts two
		// blocks out.
		for (int step = 2; step <= 12; step++) {
			level.sendParticles(
				ParticleTypes.SNOWFLAKE,
				player.getX() + course.x() * step,
				player.getY() + 0.15,
				player.getZ() + course.z() * step,
				2,
				0.08,
				0.03,
				0.08,
				0.01
			);
		}
	}
}
