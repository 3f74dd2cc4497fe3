// Stand-in for Minecraft's BlockPosArgument: reads a block position of three absolute or ~relative values.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class BlockPosArgument implements ArgumentType<Coordinates> {
    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
    }

    /** Also rejects positions outside the world's height or in chunks that are not loaded. */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        BlockPos position = getBlockPos(context, name);
        ServerLevel level = context.getSource().getLevel();
        if (position.getY() < level.getMinY() || position.getY() > level.getMaxY()) {
            throw new CommandSyntaxException("That position is out of this world");
        }
        if (!level.isLoaded(position)) {
            throw new CommandSyntaxException("That position is not loaded");
        }
        return position;
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        // Local ^ coordinates are refused here, while Minecraft reads them relative to where the
        // source is facing.
        return WorldCoordinates.parse(reader);
    }
}
