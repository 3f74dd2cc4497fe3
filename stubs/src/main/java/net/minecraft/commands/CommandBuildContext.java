// Stand-in for Minecraft's CommandBuildContext: handed to command registration callbacks; nothing is read from it.
package net.minecraft.commands;

public interface CommandBuildContext {
}
