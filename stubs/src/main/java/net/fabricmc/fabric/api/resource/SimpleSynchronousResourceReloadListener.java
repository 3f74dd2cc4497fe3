// Stand-in for Fabric API's SimpleSynchronousResourceReloadListener: reloads in one call with the resource manager.
package net.fabricmc.fabric.api.resource;

import net.minecraft.server.packs.resources.ResourceManager;

public interface SimpleSynchronousResourceReloadListener extends IdentifiableResourceReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
