// Stand-in for Fabric Loader's ModOrigin: the class path roots (folders or jars) a mod was loaded from.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {
    List<Path> getPaths();
}
