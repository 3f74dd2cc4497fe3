/*
 * Sets up the notes module. It declares a dependency on the network module, and at initialization
 * it registers PNG server networking, hooks publication commands into command registration, and
 * logs once.
 */
package dev.tellenex.notes;

import dev.tellenex.core.TellenexModule;
import dev.tellenex.core.ModuleContext;

import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

public final class NotesModule implements TellenexModule {
    @Override
    public String id() {
        return "notes";
    }

    @Override
    public List<String> dependencies() {
        return List.of("network");
    }

    @Override
    public void initialize(ModuleContext context) {
        PngServerNetworking.register();
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                PublicationCommands.register(dispatcher)
        );
        context.logger().info("Initialized Tellenex module: {}", id());
    }
}
