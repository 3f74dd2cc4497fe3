// Stand-in for Fabric API's ResourceManagerHelper: reload listeners per pack type.
package net.fabricmc.fabric.api.resource;

import net.fabricmc.fabric.impl.resource.ResourceManagerHelperImpl;
import net.minecraft.server.packs.PackType;

public interface ResourceManagerHelper {
    static ResourceManagerHelper get(PackType type) {
        return ResourceManagerHelperImpl.get(type);
    }

    void registerReloadListener(IdentifiableResourceReloadListener listener);
}
