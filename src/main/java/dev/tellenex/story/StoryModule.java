/*
 * Wires the story feature together when the mod starts. It creates the arc, content, cue and
 * observer services, publishes them through the module context, hooks their event callbacks, and
 * registers the story commands with those same instances. The content registry is added as a
 * server data reload listener, so lore and cues load with the data packs and reload with them.
 */
package dev.tellenex.story;

import dev.tellenex.core.TellenexModule;
import dev.tellenex.core.ModuleContext;

import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.server.packs.PackType;

public final class StoryModule implements TellenexModule {
  @Override public String id() {
    return "story";
  }

  @Override public List<String> dependencies() {
    return List.of("core");
  }

  @Override public void initialize(ModuleContext context) {
    StoryArcService storyArcs = new StoryArcService();
    StoryContentRegistry storyContent = new StoryContentRegistry();
    StoryCueService storyCues = new StoryCueService();
    ObserverService observer = new ObserverService();

    context.services().register(StoryArcService.class, storyArcs);
    context.services().register(StoryContentRegistry.class, storyContent);
    context.services().register(StoryCueService.class, storyCues);
    context.services().register(ObserverService.class, observer);

    storyArcs.registerCallbacks();
    observer.registerCallbacks();

    // Cooldowns store game times, so clearing them when the server stops keeps one world's times
    // from blocking cues on the next server started in the same process.
    ServerLifecycleEvents.SERVER_STOPPED.register(server -> storyCues.clear());

    ResourceManagerHelper.get(PackType.SERVER_DATA).registerReloadListener(storyContent);

    CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
        StoryCommands.register(dispatcher, storyContent, storyCues, observer));

    context.logger().info("Initialized Tellenex module: {}", id());
  }
}
