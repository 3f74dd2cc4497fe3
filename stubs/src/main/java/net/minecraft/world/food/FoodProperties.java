// Stand-in for Minecraft's FoodProperties: nutrition and saturation of a food, and whether it can be eaten when full.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
