/*
 * Lets the vanilla book screen show a journal PNG in place of page text. When the current page's
 * text parses to a hash string, the text hook cancels vanilla's text pass, re-adding only the page
 * indicator. The render hook then draws the image, or a loading or unavailable message, inside the
 * page area. Both hooks parse the current page independently, so a page is handled either as text
 * or as an image.
 */
package dev.tellenex.client.mixin;

import dev.tellenex.client.JournalPngTextures;
import dev.tellenex.notes.JournalPngPage;

import java.util.Optional;

import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.TextAlignment;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BookViewScreen.class)
abstract class BookViewScreenMixin {

    /**
     * Layout for a 192-pixel-wide book whose top sits 2 pixels below the screen top. The page area
     * starts 36 pixels right of and 30 pixels below the book corner and measures 114 by 128.
     */
    private static final int BOOK_WIDTH = 192;
    private static final int BOOK_TOP = 2;
    private static final int PAGE_X_OFFSET = 36;
    private static final int PAGE_Y_OFFSET = 30;
    private static final int PAGE_WIDTH = 114;
    private static final int PAGE_HEIGHT = 128;
    /**
     * Gap kept on every side, which leaves the image 110 by 124 pixels to fit in.
     */
    private static final int IMAGE_PADDING = 2;

    @Shadow
    private BookViewScreen.BookAccess bookAccess;
    @Shadow
    private int currentPage;

    @Inject(method = "visitText", at = @At("HEAD"), cancellable = true)
    private void tellenex$replaceImageDirectiveText(
            ActiveTextCollector textCollector,
            boolean atFront,
            CallbackInfo callbackInfo
    ) {
        // Pages that do not parse to a hash fall through to vanilla text rendering untouched.
        if (tellenex$currentHash().isEmpty()) {
            return;
        }
        // The page indicator is re-added only when atFront is false, right-aligned 148 pixels from
        // the book's left edge. The total is clamped to at least 1, so an empty book reads page 1
        // of 1.
        if (!atFront) {
            BookViewScreen screen = (BookViewScreen) (Object) this;
            int left = (screen.width - BOOK_WIDTH) / 2;
            textCollector.accept(
                    TextAlignment.RIGHT,
                    left + 148,
                    BOOK_TOP + 16,
                    Component.translatable(
                                    "book.pageIndicator",
                                    currentPage + 1,
                                    Math.max(
                                            1,
                                            bookAccess.getPageCount()
                                    )
                            )
                            .withStyle(
                                    style -> style.withoutShadow()
                                            .withColor(0xFF000000)
                            )
            );
        }
        // Cancelling skips vanilla's text pass, so the raw directive text is not printed over the
        // image.
        callbackInfo.cancel();
    }

    @Inject(
            method = "extractRenderState",
            at = @At("TAIL")
    )
    private void tellenex$extractJournalImage(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick,
            CallbackInfo callbackInfo
    ) {
        // Runs at TAIL, after vanilla has extracted the book, so the image or message is added
        // after it.
        Optional<String> hash = tellenex$currentHash();
        if (hash.isEmpty()) {
            return;
        }

        BookViewScreen screen = (BookViewScreen) (Object) this;
        int left = (screen.width - BOOK_WIDTH) / 2;
        int pageLeft = left + PAGE_X_OFFSET;
        int pageTop = BOOK_TOP + PAGE_Y_OFFSET;
        JournalPngTextures.Result result = JournalPngTextures.resolve(hash.get());
        if (result.status() == JournalPngTextures.Status.READY) {
            JournalPngTextures.Texture texture = result.texture();
            // Takes the smaller fit ratio so the whole image fits the padded page with its aspect
            // ratio kept; small images are scaled up as well. For example, a 220 by 62 image gets
            // min(110/220, 124/62) = 0.5 and is drawn at 110 by 31, starting 2 pixels in and 48
            // pixels down from the page corner.
            double scale = Math.min(
                    (PAGE_WIDTH - IMAGE_PADDING * 2.0)
                            / texture.width(),
                    (PAGE_HEIGHT - IMAGE_PADDING * 2.0)
                            / texture.height()
            );
            // Rounded sizes are kept at least 1 pixel, so a very thin image still draws.
            int width = Math.max(
                    1,
                    (int) Math.round(texture.width() * scale)
            );
            int height = Math.max(
                    1,
                    (int) Math.round(texture.height() * scale)
            );
            int x = pageLeft + (PAGE_WIDTH - width) / 2;
            int y = pageTop + (PAGE_HEIGHT - height) / 2;
            // The last two arguments give the texture's own size, so the full texture is stretched
            // into the scaled width and height.
            graphics.blit(
                    RenderPipelines.GUI_TEXTURED,
                    texture.identifier(),
                    x,
                    y,
                    0.0F,
                    0.0F,
                    width,
                    height,
                    texture.width(),
                    texture.height()
            );
            return;
        }

        // Any status other than READY or LOADING shows the unavailable message, centred in the
        // page area.
        Component message = result.status() == JournalPngTextures.Status.LOADING
                ? Component.translatable("message.tellenex.png.page_loading")
                : Component.translatable("message.tellenex.png.page_unavailable");
        graphics.centeredText(
                screen.getFont(),
                message,
                pageLeft + PAGE_WIDTH / 2,
                pageTop + PAGE_HEIGHT / 2,
                0xFF3F3324
        );
    }

    /**
     * Parses the text of the page currently shown; each hook calls it afresh, so turning the page
     * switches immediately between text and image handling.
     */
    private Optional<String> tellenex$currentHash() {
        return JournalPngPage.parse(bookAccess.getPage(currentPage).getString());
    }
}
