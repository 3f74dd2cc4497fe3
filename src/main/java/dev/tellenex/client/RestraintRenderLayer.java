package dev.tellenex.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tellenex.Tellenex;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * Draws the collar, its heart tag and the handcuffs on avatars whose render state carries them.
 * AvatarRendererRestraintLayerMixin adds one to every avatar renderer.
 */
public final class RestraintRenderLayer extends RenderLayer<AvatarRenderState, HumanoidModel<AvatarRenderState>> {
    public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(Tellenex.id("restraints"), "main");
    private static final Identifier TEXTURE = Tellenex.id("textures/entity/restraints.png");
    private static final int HEART_COLOR = 0xFFE0405E;
    private static final int CUFF_COLOR = 0xFFB9BDC4;

    private final RestraintRenderModel model;
    private final RestraintRenderModel heartModel;
    private final RestraintRenderModel cuffModel;

    public RestraintRenderLayer(
        RenderLayerParent<AvatarRenderState, HumanoidModel<AvatarRenderState>> parent,
        EntityModelSet models
    ) {
        super(parent);
        this.model = new RestraintRenderModel(models.bakeLayer(MODEL_LAYER));
        this.heartModel = new RestraintRenderModel(models.bakeLayer(MODEL_LAYER));
        this.cuffModel = new RestraintRenderModel(models.bakeLayer(MODEL_LAYER));
        // Submissions are drawn later, so each instance keeps its own single piece visible.
        this.model.showCollar();
        this.heartModel.showCollarHeart();
        this.cuffModel.showCuffs();
    }

    public static LayerDefinition layerDefinition() {
        return RestraintRenderModel.layer();
    }

    @Override
    public void submit(
        PoseStack poses,
        SubmitNodeCollector collector,
        int light,
        AvatarRenderState state,
        float yRot,
        float xRot
    ) {
        RestraintAvatarRenderState restraint = (RestraintAvatarRenderState) state;
        if (!restraint.tellenex$hasCollar() && !restraint.tellenex$hasHandcuffs()) {
            return;
        }
        // The pieces sit on the neck and behind the back, so they follow the body's pose,
        // including its lean when sneaking.
        model.root().copyFrom(getParentModel().body);
        heartModel.root().copyFrom(getParentModel().body);
        cuffModel.root().copyFrom(getParentModel().body);
        if (restraint.tellenex$hasCollar()) {
            // The collar colour is packed RGB; full alpha is added here.
            submitVisiblePart(model, poses, collector, light, state, 0xFF000000 | restraint.tellenex$collarColor());
            submitVisiblePart(heartModel, poses, collector, light, state, HEART_COLOR);
        }
        if (restraint.tellenex$hasHandcuffs()) {
            submitVisiblePart(cuffModel, poses, collector, light, state, CUFF_COLOR);
        }
    }

    private void submitVisiblePart(
        RestraintRenderModel part,
        PoseStack poses,
        SubmitNodeCollector collector,
        int light,
        AvatarRenderState state,
        int color
    ) {
        collector.submitModel(part, state, poses, RenderTypes.entityCutout(TEXTURE), light, color, state.outlineColor);
    }
}
