// Stand-in for Minecraft's SubmitNodeCollector: takes the models renderers submit (nothing is drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeCollector {
    public SubmitNodeCollector order(int order) {
        return this;
    }

    public <S> void submitModel(EntityModel<? super S> model, S state, PoseStack poses, RenderType renderType, int light,
            int color, int outlineColor) {
    }
}
