/*
 * Defines a small model holding three separately built accessories: a collar band, a heart charm
 * made of four boxes, and a pair of cuffs joined by a bar. It is drawn over an avatar render
 * state. layer() builds the mesh, and the constructor must receive a root baked from that mesh,
 * because it looks the parts up by the names used there. Each part is posed at the origin. Callers
 * choose which single part draws by calling one show method before each render.
 */
package dev.tellenex.client;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

final class RestraintRenderModel extends EntityModel<AvatarRenderState> {
    private final ModelPart collar;
    private final ModelPart collarHeart;
    private final ModelPart cuffs;

    /**
     * The child names must match the ones registered in layer(), otherwise the lookup cannot
     * resolve the parts.
     */
    RestraintRenderModel(ModelPart root) {
        super(root);
        collar = root.getChild("collar");
        collarHeart = root.getChild("collar_heart");
        cuffs = root.getChild("cuffs");
    }

    static LayerDefinition layer() {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild(
                "collar",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-2.6F, -0.4F, -2.25F, 5.2F, 1.4F, 4.5F, new CubeDeformation(0.05F)),
                PartPose.ZERO
        );
        // The charm's boxes start at z -2.55 to -2.6. The collar's inflated front face is at -2.25
        // - 0.05 = -2.30, so the heart sits in front of it. It shares the collar's texture offset
        // 0,0.
        mesh.getRoot().addOrReplaceChild(
                "collar_heart",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-1.15F, -0.25F, -2.55F, 0.9F, 0.75F, 0.35F)
                        .texOffs(0, 0).addBox(0.25F, -0.25F, -2.55F, 0.9F, 0.75F, 0.35F)
                        .texOffs(0, 0).addBox(-0.75F, 0.2F, -2.58F, 1.5F, 0.75F, 0.4F)
                        .texOffs(0, 0).addBox(-0.35F, 0.85F, -2.6F, 0.7F, 0.45F, 0.42F),
                PartPose.ZERO
        );
        // The two cuffs span x -3.0..-0.8 and 0.8..3.0, which leaves a 1.6 gap. The 2.0-wide bar
        // spans -1.0..1.0, so it overlaps each cuff by 0.2. Each piece reads its own texture rows
        // at 8, 12 and 16.
        mesh.getRoot().addOrReplaceChild(
                "cuffs",
                CubeListBuilder.create()
                        .texOffs(0, 8).addBox(-3.0F, 9.0F, 2.6F, 2.2F, 1.4F, 1.8F, new CubeDeformation(0.08F))
                        .texOffs(0, 12).addBox(0.8F, 9.0F, 2.6F, 2.2F, 1.4F, 1.8F, new CubeDeformation(0.08F))
                        .texOffs(0, 16).addBox(-1.0F, 9.35F, 3.15F, 2.0F, 0.7F, 0.7F),
                PartPose.ZERO
        );
        return LayerDefinition.create(mesh, 32, 32);
    }

    /**
     * Each show method leaves exactly one of the three parts visible. The flags persist on this
     * instance until another show call changes them.
     */
    void showCollar() {
        collar.visible = true;
        collarHeart.visible = false;
        cuffs.visible = false;
    }

    void showCollarHeart() {
        collar.visible = false;
        collarHeart.visible = true;
        cuffs.visible = false;
    }

    void showCuffs() {
        collar.visible = false;
        collarHeart.visible = false;
        cuffs.visible = true;
    }
}
