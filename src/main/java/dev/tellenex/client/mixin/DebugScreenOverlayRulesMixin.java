/*
 * When the client rules say to hide coordinates, strips the debug-screen lines that reveal
 * position, chunk and the targeted block, fluid or entity before the overlay draws its lines.
 */
package dev.tellenex.client.mixin;

import dev.tellenex.client.ClientRulesState;

import java.util.List;

import net.minecraft.client.gui.components.DebugScreenOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(DebugScreenOverlay.class)
abstract class DebugScreenOverlayRulesMixin {

    @ModifyVariable(
            method = "extractLines",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private List<String> tellenex$hideCoordinateLines(List<String> lines) {
        // With the rule off, the list passes through unchanged; otherwise a new list from toList,
        // which cannot be modified, replaces the argument.
        if (!ClientRulesState.hideCoordinates()) {
            return lines;
        }
        return lines.stream()
                .filter(line -> !coordinateLine(line))
                .toList();
    }

    /**
     * Matching is by line prefix only, so these labels have to equal the start of the text the
     * overlay produces.
     */
    private static boolean coordinateLine(String line) {
        return line.startsWith("XYZ:")
                || line.startsWith("Block:")
                || line.startsWith("Chunk:")
                || line.startsWith("Targeted Block:")
                || line.startsWith("Targeted Fluid:")
                || line.startsWith("Targeted Entity:");
    }
}
