// Stand-in for Minecraft's DeltaTracker: the frame timing handed to renderers (plain: nothing is read from it).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DeltaTracker() {
    };
}
