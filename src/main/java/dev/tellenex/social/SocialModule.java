/*
 * Sets up the social module, which depends on core, events and network. initialize builds each
 * service, registers it in the shared service registry and then hooks its callbacks. The order
 * matters: the restraint and sit services must exist before AdminItemService, which takes both.
 * The restraint service reads its settings from the TellenexConfig already in the registry.
 */
package dev.tellenex.social;

import dev.tellenex.core.TellenexConfig;
import dev.tellenex.core.TellenexModule;
import dev.tellenex.core.ModuleContext;

import java.util.List;

public final class SocialModule implements TellenexModule {

  @Override
  public String id() {
    return "social";
  }

  @Override
  public List<String> dependencies() {
    return List.of("core", "events", "network");
  }

  @Override
  public void initialize(ModuleContext context) {
    AdminItems.register();
    var restraintService = new RestraintService(context.services().require(TellenexConfig.class).restraints());
    context.services().register(RestraintService.class, restraintService);
    restraintService.registerCallbacks();
    var sitService = new SitService();
    context.services().register(SitService.class, sitService);
    sitService.registerCallbacks();
    var adminItemService = new AdminItemService(sitService, restraintService);
    context.services().register(AdminItemService.class, adminItemService);
    adminItemService.registerCallbacks();
    var tabListService = new TabListService();
    context.services().register(TabListService.class, tabListService);
    tabListService.registerCallbacks();
    context.logger().info("Initialized Tellenex module: {}", id());
  }
}
