// Stand-in for Minecraft's ServerboundPlaceRecipePacket: a recipe-book request to fill a crafting grid.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundPlaceRecipePacket(int containerId, String recipeId, boolean useMaxItems) implements Packet<Object> {
}
