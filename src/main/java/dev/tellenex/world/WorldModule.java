/*
 * Sets up the world module: it forces block and item registration, registers the island biome
 * source and chunk generator codecs, and hooks two events that act only when the overworld, or the
 * level in use, runs IslandChunkGenerator. It then creates five world services, lets each register
 * its own callbacks, and publishes each in the shared service registry so other modules can look
 * them up. The order of construction is fixed because the heat arc resource service needs the
 * season progress service and the story arc service when it is built.
 */
package dev.tellenex.world;

import dev.tellenex.Tellenex;
import dev.tellenex.core.TellenexModule;
import dev.tellenex.core.ModuleContext;
import dev.tellenex.story.StoryArcService;
import dev.tellenex.world.persistence.IslandWorldSavedData;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class WorldModule implements TellenexModule {
	@Override
	public String id() {
		return "world";
	}

	@Override
	public java.util.List<String> dependencies() {
		return java.util.List.of("core", "events", "network", "story");
	}

	@Override
	public void initialize(ModuleContext context) {
		// These calls trigger the static initializers of the block and item classes, so the blocks
		// and items are in their registries before the tab listeners are added.
		WorldBlocks.register();
		WorldItems.register();

		// The same id is used in two different registries, so the two entries stay distinct;
		// registering the codecs lets world generation settings refer to this biome source and
		// generator by that id.
		Registry.register(BuiltInRegistries.BIOME_SOURCE, Tellenex.id("island"), IslandBiomeSource.CODEC);
		Registry.register(BuiltInRegistries.CHUNK_GENERATOR, Tellenex.id("island"), IslandChunkGenerator.CODEC);

		registerBuildHeightRule();
		registerSpawnInitialization();

		OceanBoundaryService oceanBoundary = new OceanBoundaryService();
		oceanBoundary.registerCallbacks();
		context.services().register(OceanBoundaryService.class, oceanBoundary);

		SeasonProgressService seasonProgress = new SeasonProgressService();
		seasonProgress.registerCallbacks();
		context.services().register(SeasonProgressService.class, seasonProgress);

		// require fetches StoryArcService from the registry that other modules fill, so it must
		// already be registered by this point; seasonProgress is passed in directly, so it has to
		// be built first.
		HeatArcResourceService heatResources = new HeatArcResourceService(context.services().require(StoryArcService.class), seasonProgress);
		heatResources.registerCallbacks();
		context.services().register(HeatArcResourceService.class, heatResources);

		IslandResourceService islandResources = new IslandResourceService();
		islandResources.registerCallbacks();
		context.services().register(IslandResourceService.class, islandResources);

		PaleEchoService paleEcho = new PaleEchoService();
		paleEcho.registerCallbacks();
		context.services().register(PaleEchoService.class, paleEcho);

		context.logger().info("Initialized Tellenex module: {}", id());
	}

	// On first start of an island world, moves the world spawn to a fixed column once.
	private static void registerSpawnInitialization() {
		net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			ServerLevel level = server.overworld();
			if (!(level.getChunkSource().getGenerator() instanceof IslandChunkGenerator)) {
				return;
			}

			// computeIfAbsent returns the saved island data and creates it if the world has none,
			// so the flag persists across restarts and later starts keep whatever spawn has been
			// set since.
			IslandWorldSavedData state = server.getDataStorage().computeIfAbsent(IslandWorldSavedData.TYPE);
			if (state.spawnInitialized()) {
				return;
			}

			// The heightmap gives the first Y above the highest motion-blocking block that is not
			// leaves in the start column, so the spawn sits on the ground rather than on a tree
			// canopy; the two zeros are the yaw and pitch at respawn.
			int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, IslandLayout.START_X, IslandLayout.START_Z);
			level.setRespawnData(net.minecraft.world.level.storage.LevelData.RespawnData.of(
					Level.OVERWORLD,
					new BlockPos(IslandLayout.START_X, y, IslandLayout.START_Z),
					0.0f,
					0.0f
			));
			// The flag is set only after the spawn, so a start that throws before this point tries
			// again next time.
			state.markSpawnInitialized();
		});
	}

	// In island worlds, refuses block placement above Y 532.
	private static void registerBuildHeightRule() {
		UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
			// Calls on the client pass straight through; the check runs only in a server level and
			// only in worlds built by the island generator.
			if (!(level instanceof ServerLevel serverLevel)) {
				return net.minecraft.world.InteractionResult.PASS;
			}
			if (!(serverLevel.getChunkSource().getGenerator() instanceof IslandChunkGenerator)) {
				return net.minecraft.world.InteractionResult.PASS;
			}
			// Only a held BlockItem is checked, so other items or an empty hand are never blocked
			// here.
			if (!(player.getItemInHand(hand).getItem() instanceof net.minecraft.world.item.BlockItem)) {
				return net.minecraft.world.InteractionResult.PASS;
			}

			BlockPos clicked = hit.getBlockPos();
			// Works out where the block would land: a replaceable clicked block such as short
			// grass is replaced in place, otherwise the block goes against the clicked face.
			// Clicking the top of a solid block at MAX_BUILD_Y gives MAX_BUILD_Y + 1, which
			// returns FAIL.
			BlockPos placement = level.getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(hit.getDirection());
			if (placement.getY() > IslandLayout.MAX_BUILD_Y) {
				return net.minecraft.world.InteractionResult.FAIL;
			}
			// PASS lets normal use handling go on, while the FAIL above stops the placement.
			return net.minecraft.world.InteractionResult.PASS;
		});
	}
}
