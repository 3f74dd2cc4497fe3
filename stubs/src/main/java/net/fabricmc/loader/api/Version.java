// Stand-in for Fabric Loader's Version: a dotted numeric version with optional -prerelease and +build, ordered.
package net.fabricmc.loader.api;

import net.fabricmc.loader.impl.SemanticVersionImpl;

public interface Version extends Comparable<Version> {
    String getFriendlyString();

    /** Reads "1.2.3", "1.2.3-beta.1" or "1.2+build"; throws on anything else. */
    static Version parse(String text) throws VersionParsingException {
        return SemanticVersionImpl.parse(text);
    }
}
