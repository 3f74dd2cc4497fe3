/*
 * Builds the shared services and context, registers every Tellenex module, initializes them all
 * and returns a runtime that can later stop them. A failure during initialization surfaces as the
 * IllegalStateException from initializeAll, after the modules that had already started have been
 * shut down.
 */
package dev.tellenex.core;

import dev.tellenex.admin.AdminModule;
import dev.tellenex.auth.AuthModule;
import dev.tellenex.campfire.CampfireModule;
import dev.tellenex.climate.ClimateModule;
import dev.tellenex.cosmos.CosmosModule;
import dev.tellenex.disasters.DisastersModule;
import dev.tellenex.disease.DiseaseModule;
import dev.tellenex.events.EventCoreModule;
import dev.tellenex.network.NetworkModule;
import dev.tellenex.notes.NotesModule;
import dev.tellenex.rules.RulesModule;
import dev.tellenex.security.SecurityModule;
import dev.tellenex.social.SocialModule;
import dev.tellenex.story.StoryModule;
import dev.tellenex.update.UpdateModule;
import dev.tellenex.world.WorldModule;

import org.slf4j.Logger;

public final class TellenexBootstrap {
    private TellenexBootstrap() {
    }

    public static TellenexRuntime start(Logger logger) {
        // One registry instance is shared by every module through the same context, so a service
        // registered by one module is visible to modules initialized after it.
        ServiceRegistry services = new ServiceRegistry();
        ModuleContext context = new ModuleContext(logger, services);
        // Registration order only breaks ties, because initializeAll runs each module's
        // dependencies first. Core is registered after climate here, so any module that reads
        // TellenexConfig in initialize must list "core" among its dependencies.
        ModuleRegistry modules = new ModuleRegistry()
                .register(new AdminModule())
                .register(new AuthModule())
                .register(new CampfireModule())
                .register(new ClimateModule())
                .register(new CoreModule())
                .register(new CosmosModule())
                .register(new DiseaseModule())
                .register(new DisastersModule())
                .register(new EventCoreModule())
                .register(new NetworkModule())
                .register(new NotesModule())
                .register(new RulesModule())
                .register(new SecurityModule())
                .register(new SocialModule())
                .register(new StoryModule())
                .register(new UpdateModule())
                .register(new WorldModule());
        // A dependency cycle, a missing dependency or a failing initialize throws from here, so
        // start returns no runtime in those cases.
        modules.initializeAll(context);
        // The runtime keeps this context, so shutdown hands modules the same logger and services
        // they received at startup.
        return new TellenexRuntime(modules, context);
    }
}
