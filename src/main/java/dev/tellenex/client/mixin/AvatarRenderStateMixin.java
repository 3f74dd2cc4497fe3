/*
 * Adds sitting, collar, collar-colour and handcuff values to each avatar render state and exposes
 * them through the two mod interfaces, so renderer code can cast a vanilla AvatarRenderState and
 * read or write them. AvatarRendererSitMixin fills them during extraction, and its render-offset
 * hook reads the sitting flag back.
 */
package dev.tellenex.client.mixin;

import dev.tellenex.client.RestraintAvatarRenderState;
import dev.tellenex.client.SittingAvatarRenderState;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(AvatarRenderState.class)
abstract class AvatarRenderStateMixin
        implements SittingAvatarRenderState, RestraintAvatarRenderState {

    @Unique
    private boolean tellenex$sitting;
    @Unique
    private boolean tellenex$collar;
    /**
     * Holds whatever colour int the extractor last set; it is 0 until a setter runs, because Java
     * zero-initialises int fields.
     */
    @Unique
    private int tellenex$collarColor;
    @Unique
    private boolean tellenex$handcuffs;

    @Override
    public boolean tellenex$isSitting() {
        return tellenex$sitting;
    }

    @Override
    public void tellenex$setSitting(boolean sitting) {
        tellenex$sitting = sitting;
    }

    @Override
    public boolean tellenex$hasCollar() {
        return tellenex$collar;
    }

    @Override
    public void tellenex$setCollar(boolean value) {
        tellenex$collar = value;
    }

    @Override
    public int tellenex$collarColor() {
        return tellenex$collarColor;
    }

    @Override
    public void tellenex$setCollarColor(int value) {
        tellenex$collarColor = value;
    }

    @Override
    public boolean tellenex$hasHandcuffs() {
        return tellenex$handcuffs;
    }

    @Override
    public void tellenex$setHandcuffs(boolean value) {
        tellenex$handcuffs = value;
    }
}
