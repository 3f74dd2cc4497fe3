package dev.tellenex.auth;

import dev.tellenex.core.TellenexConfig;
import dev.tellenex.core.TellenexModule;
import dev.tellenex.core.ModuleContext;

import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

public final class AuthModule implements TellenexModule {
    @Override
    public String id() {
        return "auth";
    }

    @Override
    public List<String> dependencies() {
        return List.of("core", "network");
    }

    @Override
    public void initialize(ModuleContext context) {
        // TellenexConfig must already be in the service registry when auth initializes. The
        // service is registered before its callbacks so other modules can look it up.
        AuthService service = new AuthService(context.services().require(TellenexConfig.class).auth(), context.logger());
        context.services().register(AuthService.class, service);
        service.registerCallbacks();
        // The commands capture this same service instance.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                AuthCommands.register(dispatcher, service));
        context.logger().info("Initialized Tellenex module: {}", id());
    }
}
