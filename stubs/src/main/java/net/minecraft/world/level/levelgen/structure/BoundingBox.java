// Stand-in for Minecraft's BoundingBox: an inclusive block box with its corners and a column overlap test.
package net.minecraft.world.level.levelgen.structure;

public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    /** Whether the box overlaps the columns from (minX, minZ) to (maxX, maxZ), both inclusive. */
    public boolean intersects(int minX, int minZ, int maxX, int maxZ) {
        return this.maxX >= minX && this.minX <= maxX && this.maxZ >= minZ && this.minZ <= maxZ;
    }
}
