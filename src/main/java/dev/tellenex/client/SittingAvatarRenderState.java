/*
 * Lets an avatar render state carry a sitting flag.
 */
package dev.tellenex.client;

public interface SittingAvatarRenderState {
    boolean tellenex$isSitting();

    void tellenex$setSitting(boolean sitting);
}
