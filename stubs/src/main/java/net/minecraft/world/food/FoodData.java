// Stand-in for Minecraft's FoodData: food level, saturation and exhaustion; four exhaustion cost one saturation, then one food.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float saturationLevel) { this.saturationLevel = saturationLevel; }
    public float getExhaustionLevel() { return exhaustionLevel; }

    public void eat(FoodProperties food) {
        foodLevel = Math.min(20, foodLevel + food.nutrition());
        saturationLevel = Math.min(foodLevel, saturationLevel + food.saturation());
    }

    public void addExhaustion(float amount) {
        exhaustionLevel = Math.min(40.0F, exhaustionLevel + amount);
        // Spends exhaustion at once here, one point per four; Minecraft spends one per tick and
        // takes no food on peaceful.
        while (exhaustionLevel >= 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) {
                saturationLevel = Math.max(0.0F, saturationLevel - 1.0F);
            } else {
                foodLevel = Math.max(0, foodLevel - 1);
            }
        }
    }
}
