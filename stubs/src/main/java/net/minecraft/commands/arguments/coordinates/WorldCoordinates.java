// Stand-in for Minecraft's WorldCoordinates: three absolute or ~relative values.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public record WorldCoordinates(boolean relativeX, double x, boolean relativeY, double y, boolean relativeZ, double z)
        implements Coordinates {
    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 origin = source.getPosition();
        return new Vec3(relativeX ? origin.x + x : x, relativeY ? origin.y + y : y, relativeZ ? origin.z + z : z);
    }

    public static WorldCoordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        boolean[] relative = new boolean[3];
        double[] values = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            if (axis > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw reader.error("Incomplete (expected 3 coordinates)");
                }
                reader.skip();
            }
            if (reader.canRead() && reader.peek() == '^') {
                throw reader.error("Local coordinates (^) are not supported");
            }
            if (reader.canRead() && reader.peek() == '~') {
                relative[axis] = true;
                reader.skip();
                if (!reader.canRead() || reader.peek() == ' ') {
                    continue;
                }
            }
            // Absolute values may have decimals here and are floored later, while Minecraft's
            // block position argument accepts only whole numbers for them.
            values[axis] = reader.readDouble();
        }
        return new WorldCoordinates(relative[0], values[0], relative[1], values[1], relative[2], values[2]);
    }
}
