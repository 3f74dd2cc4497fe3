// Stand-in for Minecraft's BookViewScreen: shows one page of a book at a time as text with a page indicator.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.TextAlignment;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BookViewScreen extends Screen {
    private static final int BOOK_WIDTH = 192;
    private static final int TEXT_COLOR = 0xFF000000;

    private BookAccess bookAccess;
    private int currentPage;

    public BookViewScreen(BookAccess bookAccess) {
        super(Component.translatable("book.view.title"));
        this.bookAccess = bookAccess;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // The alignment is ignored, so the indicator starts at x instead of ending there;
        // Minecraft also wraps the page text and draws the book texture and page buttons.
        ActiveTextCollector collector = (alignment, x, y, text) -> graphics.text(font, text, x, y, TEXT_COLOR);
        visitText(collector, false);
        visitText(collector, true);
    }

    /** The back pass lays out the page indicator and the page's text; the front pass has nothing to add. */
    private void visitText(ActiveTextCollector collector, boolean atFront) {
        if (atFront) {
            return;
        }
        int left = (width - BOOK_WIDTH) / 2;
        collector.accept(TextAlignment.RIGHT, left + 148, 18,
                Component.translatable("book.pageIndicator", currentPage + 1, Math.max(1, bookAccess.getPageCount())));
        if (currentPage < bookAccess.getPageCount()) {
            collector.accept(TextAlignment.LEFT, left + 36, 32, bookAccess.getPage(currentPage));
        }
    }

    public record BookAccess(List<Component> pages) {
        public int getPageCount() {
            return pages.size();
        }

        public Component getPage(int page) {
            return page >= 0 && page < pages.size() ? pages.get(page) : Component.empty();
        }
    }
}
