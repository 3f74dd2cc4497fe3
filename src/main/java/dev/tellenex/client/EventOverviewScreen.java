/*
 * A scrollable panel that lists the store's event snapshots, one row per event. Each frame
 * re-sorts the snapshots by phase rank, then type id, then creation tick, and draws only the rows
 * that fit. The rows show a translated or derived name, the phase, the area, an intensity band and
 * the time left. Rendering and mouseScrolled share firstVisibleRow. Both clamp it against the
 * layout's maximum first row for the current event count, so a shrinking list cannot leave it past
 * the end.
 */
package dev.tellenex.client;

import dev.tellenex.clientconfig.EventOverviewLayout;
import dev.tellenex.events.EventArea;
import dev.tellenex.events.EventPhase;
import dev.tellenex.events.EventSnapshot;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/** Text overview of events with predictable order and scrolling. */
public final class EventOverviewScreen extends Screen {
    private static final int ROW_HEIGHT = 52;
    private static final int HEADER_HEIGHT = 46;
    private static final int FOOTER_HEIGHT = 18;
    /**
     * COMPLETED and CANCELLED share rank 4, so among finished events the type id decides the
     * order, not the phase.
     */
    private static final Comparator<EventSnapshot> DISPLAY_ORDER = Comparator
        .comparingInt((EventSnapshot event) -> phaseOrder(event.phase()))
        .thenComparing(EventSnapshot::typeId)
        .thenComparing(EventSnapshot::createdAtTick);

    private final ClientEventStateStore store;
    /**
     * Index into the sorted list of the top drawn row. Its only state carries from frame to frame;
     * it starts at 0 and is never negative.
     */
    private int firstVisibleRow;

    public EventOverviewScreen(ClientEventStateStore store) {
        super(Component.translatable("screen.tellenex.events.title"));
        this.store = store;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractTransparentBackground(graphics);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // Sorted afresh each frame, so store changes show up at once without any extra
        // notification.
        List<EventSnapshot> events = sortedEvents();
        int panelWidth = EventOverviewLayout.panelWidth(width);
        int panelHeight = EventOverviewLayout.panelHeight(height);
        int left = (width - panelWidth) / 2;
        int top = (height - panelHeight) / 2;
        int listTop = top + HEADER_HEIGHT;
        int listBottom = top + panelHeight - FOOTER_HEIGHT;
        int visibleRows = EventOverviewLayout.visibleRows(panelHeight);
        // Pulls the scroll position back when events vanished since the last frame. For example, a
        // position of 5 becomes 2 if the layout now allows at most 2.
        firstVisibleRow = Math.min(firstVisibleRow, EventOverviewLayout.maximumFirstRow(events.size(), visibleRows));

        graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xED101820);
        graphics.outline(left, top, panelWidth, panelHeight, 0xFF7895A3);
        graphics.centeredText(font, title, width / 2, top + 11, 0xFFE5F5FA);
        graphics.centeredText(
            font,
            Component.translatable("screen.tellenex.events.count", events.size()),
            width / 2,
            top + 27,
            0xFF9BB2BD
        );

        if (events.isEmpty()) {
            graphics.centeredText(
                font,
                Component.translatable("screen.tellenex.events.empty"),
                width / 2,
                (listTop + listBottom) / 2 - 4,
                0xFF9BB2BD
            );
        } else {
            // Clips row drawing to the list area and stays one pixel inside each side, so the rows
            // do not paint over the panel outline.
            graphics.enableScissor(left + 1, listTop, left + panelWidth - 1, listBottom);
            // With 7 events, firstVisibleRow 3 and 5 visible rows, this is min(7, 8) = 7, so rows
            // 3 to 6 are drawn.
            int lastVisibleRow = Math.min(events.size(), firstVisibleRow + visibleRows);
            for (int index = firstVisibleRow; index < lastVisibleRow; index++) {
                // Rows are stacked from listTop, so the first visible row sits at listTop and the
                // next at listTop + 52.
                int y = listTop + (index - firstVisibleRow) * ROW_HEIGHT;
                drawEvent(graphics, events.get(index), left + 10, y, panelWidth - 20);
            }
            graphics.disableScissor();
            drawScrollbar(graphics, left, top, panelWidth, panelHeight, events.size(), visibleRows);
        }

        graphics.centeredText(
            font,
            Component.translatable("screen.tellenex.events.close_hint"),
            width / 2,
            top + panelHeight - 13,
            0xFF718A95
        );
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        List<EventSnapshot> events = sortedEvents();
        int maximum = EventOverviewLayout.maximumFirstRow(
            events.size(),
            EventOverviewLayout.visibleRows(EventOverviewLayout.panelHeight(height))
        );
        // Scroll input is handed to Screen when the list cannot scroll or the wheel moved only
        // sideways.
        if (maximum == 0 || verticalAmount == 0.0) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        // Wheel up (positive amount) moves toward the top. Each event moves exactly one row,
        // whatever the size of the amount.
        int direction = verticalAmount > 0.0 ? -1 : 1;
        firstVisibleRow = Math.max(0, Math.min(maximum, firstVisibleRow + direction));
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind this screen, so remaining times keep counting down while
        // it is open.
        return false;
    }

    private void drawEvent(GuiGraphicsExtractor graphics, EventSnapshot event, int left, int top, int width) {
        int background = event.phase() == EventPhase.ACTIVE ? 0xD22A2020 : 0xB919252C;
        graphics.fill(left, top + 2, left + width, top + ROW_HEIGHT - 3, background);
        graphics.outline(left, top + 2, width, ROW_HEIGHT - 5, phaseColor(event.phase()));

        Component name = eventName(event.typeId());
        Component phase = Component.translatable("event.tellenex.phase."
            + event.phase().name().toLowerCase(Locale.ROOT));
        graphics.text(font, name, left + 7, top + 7, 0xFFF2F6F7);
        // Right-aligns the phase label with a 7 pixel inset by subtracting its rendered width.
        graphics.text(font, phase, left + width - 7 - font.width(phase), top + 7, phaseColor(event.phase()));

        Component details = Component.translatable(
            "screen.tellenex.events.details",
            areaName(event.area()),
            Component.translatable("screen.tellenex.events.intensity." + intensityName(event.intensity().value()))
        );
        graphics.text(font, details, left + 7, top + 23, 0xFFB8C8CF);
        graphics.text(font, remainingTime(event), left + 7, top + 37, 0xFF91A9B4);
    }

    private void drawScrollbar(
        GuiGraphicsExtractor graphics,
        int left,
        int top,
        int panelWidth,
        int panelHeight,
        int eventCount,
        int visibleRows
    ) {
        // No bar is drawn when every event fits in the visible rows.
        if (eventCount <= visibleRows) {
            return;
        }
        int trackTop = top + HEADER_HEIGHT;
        int trackHeight = panelHeight - HEADER_HEIGHT - FOOTER_HEIGHT;
        // The thumb is sized in proportion to the share of rows shown, with a floor of 16. A 200
        // pixel track, 4 visible rows and 10 events give 80.
        int thumbHeight = Math.max(16, trackHeight * visibleRows / eventCount);
        int travel = trackHeight - thumbHeight;
        int maximum = EventOverviewLayout.maximumFirstRow(eventCount, visibleRows);
        // The thumb's offset is linear in the scroll position. With travel 120, maximum 6 and
        // firstVisibleRow 3, the thumb sits 60 below trackTop.
        int thumbTop = trackTop + (travel * firstVisibleRow / maximum);
        int x = left + panelWidth - 5;
        graphics.fill(x, trackTop, x + 2, trackTop + trackHeight, 0xFF273740);
        graphics.fill(x, thumbTop, x + 2, thumbTop + thumbHeight, 0xFF8BAAB5);
    }

    private Component remainingTime(EventSnapshot event) {
        // Long.MAX_VALUE marks a phase with no known end, and it shows as unknown, as it does when
        // there is no level.
        if (minecraft.level == null || event.phaseEndsAtTick() == Long.MAX_VALUE) {
            return Component.translatable("screen.tellenex.events.time.unknown");
        }
        // A phase end already in the past clamps to 0 and shows as "soon" rather than a negative
        // time.
        long remainingTicks = Math.max(0L, event.phaseEndsAtTick() - minecraft.level.getGameTime());
        if (remainingTicks == 0L) {
            return Component.translatable("screen.tellenex.events.time.soon");
        }
        // Ticks are rounded up to whole seconds at 20 ticks per second, so 21 ticks show as 2
        // seconds, not 1.
        long seconds = Math.max(1L, (remainingTicks + 19L) / 20L);
        long minutes = seconds / 60L;
        long remainingSeconds = seconds % 60L;
        // From one minute up the time is a literal m:ss, so 125 seconds gives "2:05". Below that
        // it uses the translated seconds string.
        Component duration = minutes > 0L
            ? Component.literal(String.format(Locale.ROOT, "%d:%02d", minutes, remainingSeconds))
            : Component.translatable("screen.tellenex.events.time.seconds", seconds);
        return Component.translatable("screen.tellenex.events.time.remaining", duration);
    }

    private static Component eventName(String typeId) {
        // Drops the namespace and turns slashes into dots, so "tellenex:storm/dust" looks up
        // "event.tellenex.type.storm.dust". I18n.get returns the key itself when there is no
        // translation.
        String path = typeId.contains(":") ? typeId.substring(typeId.indexOf(':') + 1) : typeId;
        String key = "event.tellenex.type." + path.replace('/', '.');
        if (!I18n.get(key).equals(key)) {
            return Component.translatable(key);
        }
        // The fallback keeps slashes: "tellenex:storm/dust_devil" with no translation shows as
        // "Storm/dust devil".
        String words = path.replace('_', ' ').replace('-', ' ');
        // An empty path, as in "tellenex:", shows the raw type id.
        return Component.literal(words.isEmpty() ? typeId : Character.toUpperCase(words.charAt(0)) + words.substring(1));
    }

    private static Component areaName(EventArea area) {
        // Region and Radius areas both show as local, naming only their dimension.
        return switch (area) {
            case EventArea.Global ignored -> Component.translatable("screen.tellenex.events.area.global");
            case EventArea.Dimension dimension -> Component.translatable(
                "screen.tellenex.events.area.dimension",
                dimensionName(dimension.dimensionId())
            );
            case EventArea.Region region -> Component.translatable(
                "screen.tellenex.events.area.local",
                dimensionName(region.dimensionId())
            );
            case EventArea.Radius radius -> Component.translatable(
                "screen.tellenex.events.area.local",
                dimensionName(radius.dimensionId())
            );
        };
    }

    private static Component dimensionName(String dimensionId) {
        // "minecraft:the_nether" looks up "dimension.minecraft.the_nether". The raw id is shown
        // when there is no translation for that key.
        String key = "dimension." + dimensionId.replace(':', '.');
        return !I18n.get(key).equals(key) ? Component.translatable(key) : Component.literal(dimensionId);
    }

    private List<EventSnapshot> sortedEvents() {
        return store.snapshots().stream().sorted(DISPLAY_ORDER).toList();
    }

    private static int phaseOrder(EventPhase phase) {
        return switch (phase) {
            case ACTIVE -> 0;
            case WARNING -> 1;
            case RECOVERY -> 2;
            case SCHEDULED -> 3;
            case COMPLETED, CANCELLED -> 4;
        };
    }

    private static int phaseColor(EventPhase phase) {
        return switch (phase) {
            case ACTIVE -> 0xFFFF7770;
            case WARNING -> 0xFFFFC66D;
            case RECOVERY -> 0xFF82C8B8;
            case SCHEDULED -> 0xFF8EB7D5;
            case COMPLETED, CANCELLED -> 0xFF77868D;
        };
    }

    /**
     * The bands are half-open: 0.29 is low, 0.30 moderate, 0.60 strong, and 0.85 or more extreme.
     * Negative values count as low.
     */
    private static String intensityName(double value) {
        if (value < 0.30) {
            return "low";
        }
        if (value < 0.60) {
            return "moderate";
        }
        if (value < 0.85) {
            return "strong";
        }
        return "extreme";
    }
}
