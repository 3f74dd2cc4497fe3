// Stand-in for Fabric API's ArmorRenderer: keeps the armour renderers registered per item (nothing is drawn).
package net.fabricmc.fabric.api.client.rendering.v1;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.impl.client.rendering.ArmorRenderers;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ArmorRenderer {
    static void register(Factory factory, Item... items) {
        for (Item item : items) {
            ArmorRenderers.register(item, factory);
        }
    }

    /** Copies the wearer's pose onto the armour model and submits it. */
    static <S extends HumanoidRenderState> void submitTransformCopyingModel(HumanoidModel<S> contextModel, S contextState,
            HumanoidModel<S> model, S state, boolean foil, SubmitNodeCollector collector, PoseStack poses,
            RenderType renderType, int light, int overlay, int outlineColor, Object crumblingOverlay) {
        model.root().copyFrom(contextModel.root());
        model.head.copyFrom(contextModel.head);
        model.hat.copyFrom(contextModel.hat);
        model.body.copyFrom(contextModel.body);
        model.rightArm.copyFrom(contextModel.rightArm);
        model.leftArm.copyFrom(contextModel.leftArm);
        model.rightLeg.copyFrom(contextModel.rightLeg);
        model.leftLeg.copyFrom(contextModel.leftLeg);
        // The foil, overlay and crumblingOverlay arguments are ignored and the colour is fixed.
        // Fabric API's method instead passes its glint, overlay and crumbling arguments on to the
        // render queue.
        collector.submitModel(model, state, poses, renderType, light, 0xFFFFFFFF, outlineColor);
    }

    void render(PoseStack poses, SubmitNodeCollector collector, ItemStack stack, HumanoidRenderState state,
            EquipmentSlot slot, int light, HumanoidModel<HumanoidRenderState> contextModel);

    @FunctionalInterface
    interface Factory {
        ArmorRenderer createArmorRenderer(EntityRendererProvider.Context context);
    }
}
