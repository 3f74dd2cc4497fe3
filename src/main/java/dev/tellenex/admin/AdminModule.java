/*
 * Declares the admin module, which depends on ten other module ids. When initialized, it adds the
 * admin command tree through the command-registration callback and logs its id.
 */
package dev.tellenex.admin;

import dev.tellenex.core.TellenexModule;
import dev.tellenex.core.ModuleContext;

import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

public final class AdminModule implements TellenexModule {
    @Override
    public String id() {
        return "admin";
    }

    @Override
    public List<String> dependencies() {
        return List.of("core", "network", "events", "story", "world", "climate", "disasters", "cosmos", "disease", "social");
    }

    @Override
    public void initialize(ModuleContext context) {
        // The environment argument is ignored, so the commands register in every environment.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> AdminCommands.register(dispatcher));
        context.logger().info("Initialized Tellenex module: {}", id());
    }
}
