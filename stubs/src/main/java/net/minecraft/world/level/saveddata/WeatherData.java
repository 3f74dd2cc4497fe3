// Stand-in for Minecraft's WeatherData: whether it rains and thunders, and the timers until that changes.
package net.minecraft.world.level.saveddata;

import net.minecraft.util.RandomSource;

public class WeatherData extends SavedData {
    private int clearWeatherTime;
    private int rainTime = 24000;
    private int thunderTime = 24000;
    private boolean raining;
    private boolean thundering;

    public int getClearWeatherTime() { return clearWeatherTime; }
    public void setClearWeatherTime(int ticks) { this.clearWeatherTime = ticks; setDirty(); }
    public int getRainTime() { return rainTime; }
    public void setRainTime(int ticks) { this.rainTime = ticks; setDirty(); }
    public int getThunderTime() { return thunderTime; }
    public void setThunderTime(int ticks) { this.thunderTime = ticks; setDirty(); }
    public boolean isRaining() { return raining; }
    public void setRaining(boolean raining) { this.raining = raining; setDirty(); }
    public boolean isThundering() { return thundering; }
    public void setThundering(boolean thundering) { this.thundering = thundering; setDirty(); }

    /**
     * One tick of weather: a clear-weather timer keeps it dry until it runs out; otherwise the rain
     * and thunder timers count down and flip their weather when they reach zero.
     */
    public void tick(RandomSource random) {
        if (clearWeatherTime > 0) {
            clearWeatherTime--;
            raining = false;
            thundering = false;
            return;
        }
        if (rainTime > 0) {
            rainTime--;
        } else {
            raining = !raining;
            rainTime = raining ? 12000 + random.nextInt(12000) : 12000 + random.nextInt(168000);
        }
        if (thunderTime > 0) {
            thunderTime--;
        } else {
            thundering = !thundering;
            thunderTime = thundering ? 3600 + random.nextInt(12000) : 12000 + random.nextInt(168000);
        }
    }
}
