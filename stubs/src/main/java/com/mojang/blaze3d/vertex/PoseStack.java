// Stand-in for Blaze3D's PoseStack: the transform stack renderers are handed (plain: holds nothing).
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
