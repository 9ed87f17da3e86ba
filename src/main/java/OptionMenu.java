/*
 * A vertical option menu in which each row shows one label from that row's option list. setup must
 * run first: it fixes the layout, resets the result flags and places every row off-screen to the
 * right. After that the caller runs update and then draw on each frame. update slides the rows in
 * and takes no input until the last row has arrived; it then handles taps and keys and sets
 * selectedRow and selections along with selectionMade, rowChanged and valueChanged for the caller
 * to read. setSelection can set a row's value in advance.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionMenu {
	private static int originX, originY;
	/**
	 * How far each row still has to slide in from the right; draw subtracts it from the row's x.
	 */
	private static int[] slideOffsets;
	/**
	 * selections[row] indexes options[row], and options[row][selections[row]] indexes labels.
	 */
	static byte[] selections;
	static byte rowCount;
	static byte selectedRow;
	static boolean selectionMade;
	private static int tickCount = 0;
	private static short textStyle;
	private static byte fontId;
	private static byte normalColor, highlightColor;
	private static byte letterSpacing;
	/**
	 * When true, confirming a row with more than one option moves to its next value instead of
	 * setting selectionMade. setup does not reset it.
	 */
	static boolean cycleEnabled;
	private static boolean rowChanged;
	static boolean valueChanged;
	private static byte[][] options;
	private static byte rowHeight;
	private static int totalHeight;
	private static byte visibleRows;
	private static int scrollOffset;
	private static byte titleId;
	private static String[] labels;
	private static int bounce;

	private OptionMenu() {
	}

	public static void setup(String[] labelList, byte[][] optionList,
			byte title, short x, short y, int selected, int count, int style,
			int font, int normal, int highlight, int spacing, int height) {
		labels = labelList;
		options = optionList;
		titleId = title;

		originX = 15;
		originY = y;
		rowHeight = 32;
		totalHeight = (rowCount = (byte) count) * rowHeight;
		selectedRow = 0;
		visibleRows = rowCount;
		// Centres the list on y. For example, 4 rows of 32 give totalHeight 128, so originY
		// becomes y - 48 and the rows sit at y-48, y-16, y+16 and y+48.
		originY -= (totalHeight >> 1) - (rowHeight >> 1);
		scrollOffset = 0;
		selectionMade = false;
		rowChanged = false;
		valueChanged = false;
		textStyle = 6;
		fontId = 0;
		normalColor = 0;
		highlightColor = 0;
		letterSpacing = 2;

		selections = new byte[rowCount];
		for (int index = 0; index < rowCount; index++)
			if (optionList[index] != null)
				selections[index] = 0;

		// rows slide in from the right, each one further out than the last
		slideOffsets = new int[rowCount];
		for (int index = 0; index < rowCount; ++index)
			slideOffsets[index] = (index * 240) + 240;
	}

	public static void update() {
		for (int index = 0; index < rowCount; index++)
			if (slideOffsets[index] > 0) {
				// Each step moves a third of the remaining distance plus 1, at most 60 px; 240
				// becomes 180, 120, then 79.
				slideOffsets[index] -= Math.min(60,
						(slideOffsets[index] / 3) + 1);
				// The last row starts furthest out and so arrives last; until it does, no input is
				// taken.
				if (rowCount - 1 == index)
					return;
			}

		rowChanged = false;
		valueChanged = false;
		byte row = 0;

		while (row < rowCount) {
			// Each row's tap area is the full width and rowHeight tall, centred on that row's y.
			if (Device.isPointerInRect(0, (originY + row * rowHeight)
					- (rowHeight >> 1), 240, (originY + row * rowHeight)
					+ (rowHeight >> 1), true, false)) {
				if (selectedRow != row) {
					selectedRow = row;
					rowChanged = true;
					if (cycleEnabled && options[selectedRow].length == 1) {
						selections[selectedRow] = (byte) ((options[selectedRow].length
								+ selections[selectedRow] + 1) % options[selectedRow].length);
						valueChanged = true;
					}
				}

				// After the branch above, selectedRow always equals row, so any tap either
				// confirms the row or moves it to its next value.
				if (selectedRow == row)
					if (!cycleEnabled || options[selectedRow].length == 1)
						selectionMade = true;
					else {
						selections[selectedRow] = (byte) ((options[selectedRow].length
								+ selections[selectedRow] + 1) % options[selectedRow].length);
						valueChanged = true;
					}
				break;
			}

			row++;
		}

		if (!selectionMade) {
			// Keys 0 or 11 go to the previous row and keys 1 or 17 to the next, both wrapping.
			// Keys 2 or 13 and 3 or 15 change the value, but only on rows with more than one
			// option.
			if (!Device.consumeKey((byte) 0, true)
					&& !Device.consumeKey((byte) 11, true)) {
				if (!Device.consumeKey((byte) 1, true)
						&& !Device.consumeKey((byte) 17, true)) {
					if (options[selectedRow].length > 1)
						if (!Device.consumeKey((byte) 2, true)
								&& !Device.consumeKey((byte) 13, true)) {
							if (Device.consumeKey((byte) 3, true)
									|| Device.consumeKey((byte) 15, true)) {
								selections[selectedRow] = (byte) ((options[selectedRow].length
										+ selections[selectedRow] + 1) % options[selectedRow].length);
								valueChanged = true;
							}
						} else {
							byte previous = selections[selectedRow];
							// Wraps backwards: with 3 options and selection 0, (3 + 0 - 1) % 3
							// gives 2.
							selections[selectedRow] = (byte) ((options[selectedRow].length
									+ selections[selectedRow] - 1) % options[selectedRow].length);
							if (selections[selectedRow] != previous)
								valueChanged = true;
						}
				} else {
					selectedRow = (byte) ((rowCount + selectedRow + 1) % rowCount);
					// The list scrolls only when fewer rows are visible than exist, so the
					// selected row stays inside the window.
					if (visibleRows < rowCount)
						if (selectedRow == 0)
							scrollOffset = 0;
						else if ((selectedRow - scrollOffset) >= visibleRows - 1
								&& scrollOffset < rowCount - visibleRows)
							scrollOffset++;
					rowChanged = true;
				}
			} else {
				selectedRow = (byte) ((rowCount + selectedRow - 1) % rowCount);
				if (visibleRows < rowCount)
					if (selectedRow == rowCount - 1)
						scrollOffset = rowCount - visibleRows;
					else if ((selectedRow - scrollOffset) <= 0
							&& scrollOffset > 0)
						scrollOffset--;
				rowChanged = true;
			}

			// Keys 5, 4 or 14, or soft key 0, confirm the row or move it to its next value,
			// following the same cycleEnabled rule as a tap.
			if (Device.consumeKey((byte) 5, true)
					|| Device.consumeKey((byte) 4, true)
					|| Device.consumeKey((byte) 14, true)
					|| Device.isSoftKeyPressed(0, true))
				if (cycleEnabled && options[selectedRow].length != 1) {
					selections[selectedRow] = (byte) ((options[selectedRow].length
							+ selections[selectedRow] + 1) % options[selectedRow].length);
					valueChanged = true;
				} else
					selectionMade = true;
		}

		// Restarting tickCount replays the bounce on the newly selected row or value.
		if (rowChanged || valueChanged)
			tickCount = 0;

		tickCount++;
	}

	public static void draw(Graphics g) {
		if (titleId != -1)
			Renderer.drawText(g, 1, GameCanvas.primaryStrings[titleId], originX
					- 7, originY - rowHeight, 0, 64, -1);

		// Over successive ticks bounce goes 0, 0, 1, 1, 2, 2, 3 and then holds, raising the
		// selected row by up to 3 px.
		bounce = Math.min(3, tickCount / 2);
		int rowY = originY;

		for (int row = 0; row < rowCount; row++) {
			// Each row is indented 7 px further than the one above it, on top of its remaining
			// slide distance.
			int rowX = (originX - slideOffsets[row]) + (row * 7);
			int adjustedY = rowY - (row == selectedRow ? bounce : 0);
			// Works out to -slideOffsets[row], so the row's backdrop starts at the left edge and
			// slides in with it.
			int triangleX = rowX - originX - (row * 7);
			int highlighted = row == selectedRow ? 1 : 0;
			int rowWidth = 120 + (row * 7);
			int centerY = rowY;
			// With rowHeight 32 this gives 27 px, so halfHeight is 13.
			int rowHeightPx = rowHeight - 4 - (1 - (rowHeight % 2));
			int halfHeight = rowHeightPx >> 1;

			if (highlighted != 0) {
				// the selected row gets a shadow and is drawn raised by the bounce
				MainMenu.applyBackdrop();
				Renderer.fillRect(triangleX, centerY - halfHeight, rowWidth,
						rowHeightPx);
				Renderer.fillTriangle(triangleX + rowWidth, centerY - halfHeight,
						triangleX + rowWidth, centerY + halfHeight, triangleX
								+ rowWidth + rowHeightPx, centerY);
				Renderer.setColor(0);
				Renderer.fillRect(triangleX, (centerY - halfHeight) - bounce,
						rowWidth, rowHeightPx);
				Renderer.fillTriangle(triangleX + rowWidth, (centerY - halfHeight)
						- bounce, triangleX + rowWidth, (centerY + halfHeight)
						- bounce, triangleX + rowWidth + rowHeightPx, centerY
						- bounce);
			} else {
				Renderer.setColor(0);
				Renderer.fillRect(triangleX, centerY - halfHeight, rowWidth,
						rowHeightPx);
				Renderer.fillTriangle(triangleX + rowWidth, centerY - halfHeight,
						triangleX + rowWidth, centerY + halfHeight, triangleX
								+ rowWidth + rowHeightPx, centerY);
			}

			byte textColor = row == selectedRow ? highlightColor : normalColor;
			Renderer.drawText(g, fontId, labels[options[row][selections[row]]],
					rowX, adjustedY, letterSpacing, textStyle + (textColor << 8),
					-1);
			int textWidth = Renderer.textWidth(fontId,
					labels[options[row][selections[row]]], letterSpacing);

			// The arrows appear only on the selected row when it has more than one option, and
			// then on 3 of every 4 frames, which makes them blink.
			if (options[row].length > 1 && row == selectedRow
					&& (GameCanvas.frameCount & 3) >= 1) {
				Renderer.drawFrame(15, (rowX - 7), adjustedY, 0, 0);
				Renderer.drawFrame(16, (rowX + textWidth + 7), adjustedY, 0, 0);
			}

			rowY += rowHeight;
		}

	}

	/**
	 * The value is stored as given; the caller must keep option below options[index].length, or
	 * draw will index outside the array.
	 */
	public static void setSelection(int index, int option) {
		selections[index] = (byte) option;
	}
}
