// Stand-in for Minecraft's PermissionSet: answers whether a holder has a permission.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    PermissionSet NONE = permission -> false;

    boolean hasPermission(Permission permission);

    /** Grants every permission whose level is at most the given operator level. */
    static PermissionSet ofLevel(int level) {
        return permission -> permission.level() <= level;
    }
}
