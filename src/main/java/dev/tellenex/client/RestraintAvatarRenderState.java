/*
 * Restraint flags and collar colour carried on an avatar render state, which RestraintRenderLayer
 * casts to and reads.
 */
package dev.tellenex.client;

public interface RestraintAvatarRenderState {
    boolean tellenex$hasCollar();

    void tellenex$setCollar(boolean value);

    /**
     * Packed RGB; the render layer adds full alpha.
     */
    int tellenex$collarColor();

    void tellenex$setCollarColor(int value);

    boolean tellenex$hasHandcuffs();

    void tellenex$setHandcuffs(boolean value);
}
