// Stand-in for Minecraft's ResourceManager: the files of the loaded packs (here the class path), found by folder.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    /**
     * Files below {@code directory} in every namespace, keyed by namespace and path from the namespace root
     * (e.g. tellenex:story/lore/intro.json), filtered by {@code filter}.
     */
    Map<Identifier, Resource> listResources(String directory, Predicate<Identifier> filter);
}
