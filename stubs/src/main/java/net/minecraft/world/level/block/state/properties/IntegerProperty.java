// Stand-in for Minecraft's IntegerProperty: a block state property over an inclusive integer range.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

public final class IntegerProperty extends Property<Integer> {
    private final List<Integer> values;

    private IntegerProperty(String name, int min, int max) {
        super(name, Integer.class);
        List<Integer> range = new ArrayList<>();
        // Unchecked here; Minecraft's throws unless 0 <= min < max.
        for (int value = min; value <= max; value++) range.add(value);
        this.values = List.copyOf(range);
    }

    public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name, min, max); }

    @Override
    public List<Integer> getPossibleValues() { return values; }
}
