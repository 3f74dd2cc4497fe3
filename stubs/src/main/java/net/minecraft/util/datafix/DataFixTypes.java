// Stand-in for Minecraft's DataFixTypes: the kind of data an upgrade applies to (none are upgraded here).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA
}
