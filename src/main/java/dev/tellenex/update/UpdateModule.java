/*
 * Connects the update feature to the module system, declaring core and network as dependencies.
 * initialize builds one UpdateService from the config's update settings, publishes it in the
 * service registry, registers its callbacks and attaches the update commands to that same
 * instance.
 */
package dev.tellenex.update;

import dev.tellenex.core.TellenexConfig;
import dev.tellenex.core.TellenexModule;
import dev.tellenex.core.ModuleContext;

import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

public final class UpdateModule implements TellenexModule {
	@Override
	public String id() {
		return "updates";
	}

	@Override
	public List<String> dependencies() {
		return List.of("core", "network");
	}

	@Override
	public void initialize(ModuleContext context) {
		// TellenexConfig must already be registered in the service registry when this runs.
		UpdateService service = new UpdateService(context.services().require(TellenexConfig.class).updates(), context.logger());
		context.services().register(UpdateService.class, service);
		service.registerCallbacks();
		// Commands are added on each command registration event, all sharing the single service
		// built above.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> UpdateCommands.register(dispatcher, service));
		context.logger().info("Initialized Tellenex module: {}", id());
	}
}
