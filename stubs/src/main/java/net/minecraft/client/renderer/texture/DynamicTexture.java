// Stand-in for Minecraft's DynamicTexture: a texture made from an image in memory (its label and image size are kept).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final String label;
    private final NativeImage image;

    public DynamicTexture(Supplier<String> label, NativeImage image) {
        this.label = label.get();
        this.image = image;
    }

    @Override
    public void close() {
        image.close();
        super.close();
    }
}
