/*
 * Integer layout for an event overview panel: the size is the screen minus a 24-pixel margin,
 * capped and kept at least 1. The row count is the space between header and footer divided by row
 * height, and it bounds scrolling.
 */
package dev.tellenex.clientconfig;

public final class EventOverviewLayout {
	public static final int ROW_HEIGHT = 52;
	public static final int HEADER_HEIGHT = 46;
	public static final int FOOTER_HEIGHT = 18;

	private EventOverviewLayout() {}

	public static int panelWidth(int screenWidth) {
		return Math.max(1, Math.min(430, screenWidth - 24));
	}

	public static int panelHeight(int screenHeight) {
		return Math.max(1, Math.min(330, screenHeight - 24));
	}

	public static int visibleRows(int panelHeight) {
		// At the full 330 height, (330 - 46 - 18) / 52 = 5 rows; at least one row is always
		// reported.
		return Math.max(1, (panelHeight - HEADER_HEIGHT - FOOTER_HEIGHT) / ROW_HEIGHT);
	}

	public static int maximumFirstRow(int eventCount, int visibleRows) {
		// The result is 0 when all events fit, so scrolling never goes negative.
		return Math.max(0, eventCount - visibleRows);
	}
}
