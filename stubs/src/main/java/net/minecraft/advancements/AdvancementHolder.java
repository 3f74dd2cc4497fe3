// Stand-in for Minecraft's AdvancementHolder: an advancement's id with the title its announcement shows.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public record AdvancementHolder(Identifier id, Component title) {
}
