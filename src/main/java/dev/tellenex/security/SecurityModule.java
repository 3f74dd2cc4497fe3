package dev.tellenex.security;

import dev.tellenex.auth.AuthService;
import dev.tellenex.core.TellenexConfig;
import dev.tellenex.core.TellenexModule;
import dev.tellenex.core.ModuleContext;

import java.util.List;

public final class SecurityModule implements TellenexModule {
    @Override
    public String id() {
        return "security";
    }

    @Override
    public List<String> dependencies() {
        // initialize requires TellenexConfig and AuthService from the service registry, so those
        // modules must be set up first.
        return List.of("auth", "core", "network");
    }

    @Override
    public void initialize(ModuleContext context) {
        TellenexConfig.Security config = context.services().require(TellenexConfig.class).security();
        AntiXrayObfuscator.configure(config.enabled() && config.antiXrayObfuscation());

        AntiCheatService antiCheat = new AntiCheatService(config, context.services().require(AuthService.class), context.logger());
        // Registered so other modules can look it up through the service registry.
        context.services().register(AntiCheatService.class, antiCheat);
        antiCheat.registerCallbacks();

        context.logger().info("Initialized Tellenex module: {}", id());
    }
}
