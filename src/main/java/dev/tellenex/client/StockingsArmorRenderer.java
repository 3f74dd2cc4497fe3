/*
 * Draws stockings as an armor piece. It uses a humanoid model whose legs alone stay visible,
 * inflated slightly so it wraps the wearer's legs. On each render the pose of the wearer's current
 * model is copied onto this model, so the stockings follow the leg animation. The mesh and texture
 * are fixed, and the layer must have been baked from layerDefinition().
 */
package dev.tellenex.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tellenex.Tellenex;

import net.fabricmc.fabric.api.client.rendering.v1.ArmorRenderer;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class StockingsArmorRenderer implements ArmorRenderer {
    public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(Tellenex.id("stockings"), "main");
    private static final Identifier TEXTURE =
        Tellenex.id("textures/entity/equipment/humanoid/stockings.png");

    private final HumanoidModel<HumanoidRenderState> model;

    /**
     * Hiding the head, hat, body and both arms leaves only the two legs to draw.
     */
    public StockingsArmorRenderer(EntityRendererProvider.Context context) {
        this.model = new HumanoidModel<>(context.bakeLayer(MODEL_LAYER));
        this.model.head.visible = false;
        this.model.hat.visible = false;
        this.model.body.visible = false;
        this.model.rightArm.visible = false;
        this.model.leftArm.visible = false;
    }

    public static LayerDefinition layerDefinition() {
        // The 0.18 deformation grows every cube outward so the stockings render just outside the
        // body. The texture uses the standard 64x64 humanoid size.
        MeshDefinition mesh = HumanoidModel.createMesh(new CubeDeformation(0.18F), 0.0F);
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void render(
        PoseStack poses,
        SubmitNodeCollector collector,
        ItemStack stack,
        HumanoidRenderState state,
        EquipmentSlot slot,
        int light,
        HumanoidModel<HumanoidRenderState> contextModel
    ) {
        // The context model's pose is transferred onto this model before submission. The pass uses
        // a cutout render type, order 0, the given light and the state's outline color.
        ArmorRenderer.submitTransformCopyingModel(
            contextModel,
            state,
            this.model,
            state,
            false,
            collector.order(0),
            poses,
            RenderTypes.entityCutout(TEXTURE),
            light,
            0,
            state.outlineColor,
            null
        );
    }
}
