/*
 * Sets up the rules feature as a module that depends on core and network. Initialization first
 * registers the custom game rules, then publishes a single RulesService in the shared service
 * registry, hooks up its sync callbacks and registers the commands against that same instance.
 */
package dev.tellenex.rules;

import dev.tellenex.core.TellenexModule;
import dev.tellenex.core.ModuleContext;

import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

public final class RulesModule implements TellenexModule {
    @Override
    public String id() {
        return "rules";
    }

    @Override
    public List<String> dependencies() {
        return List.of("core", "network");
    }

    @Override
    public void initialize(ModuleContext context) {
        // Loads the rules class so its game rule fields are created and registered when the module
        // starts.
        TellenexGameRules.register();
        RulesService rules = new RulesService();
        context.services().register(RulesService.class, rules);
        rules.registerCallbacks();
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                RulesCommands.register(dispatcher, rules));
        context.logger().info("Initialized Tellenex module: {}", this.id());
    }
}
