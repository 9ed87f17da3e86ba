import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws every screen on the Graphics that bind takes at the start of each paint. Sprite
 * frames come from bank images, one PNG per bank, loaded in batches that the loading bar follows.
 */
public final class Renderer {
	/**
	 * One row per frame: [0] bank, [1] x and [2] y in the bank image, [3] width, [4] height, [5]
	 * and [6] the anchor, the offset of the draw point from the frame's top-left.
	 */
	static int[][] spriteInfo = new int[170][7];
	private static Font[] fonts = { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM) };
	/**
	 * Line height of font 0 (small) and font 1 (the larger, bold one).
	 */
	static int[] lineHeights = { fonts[0].getHeight(), fonts[1].getHeight() };
	/**
	 * Colour index 0 is the light text, 1 its dark shadow.
	 */
	private static int[] textColors = { 0xFFFFFF, 0x000000 };

	static boolean loading;
	static int loadedCount;
	static int totalCount;
	static int loadTicks;
	private static int[] pendingBanks;
	private static Image[] images;

	static int textLength;
	static int textLineCount;
	private static Vector textLines = new Vector();

	/**
	 * Rows: [0] x, [1] y, [2] vx, [3] vy, [4] ax, [5] ay, [6] w, [7] h, all in 1/256 px, [8]
	 * frames left, [9] colour, [10] kind.
	 */
	private static int[][] particles;

	private static Graphics graphics;

	static {
		// {first frame, count, bank, width, height, anchor x, anchor y}; frames in one bank sit
		// side by side in the order listed here.
		int[][] frames = {
				{ 0, 1, 0, 160, 64, 80, 32 },
				{ 1, 1, 1, 200, 60, 100, 30 },
				{ 10, 1, 5, 32, 20, 0, 20 }, { 11, 1, 5, 32, 20, 32, 20 },
				{ 12, 1, 5, 32, 20, 0, 20 }, { 13, 2, 5, 32, 20, 32, 20 },
				{ 15, 1, 6, 6, 10, 6, 5 }, { 16, 1, 6, 6, 10, 0, 5 },
				{ 18, 1, 10, 64, 64, 32, 32 }, { 19, 1, 11, 64, 64, 32, 32 },
				{ 20, 1, 12, 64, 64, 32, 32 }, { 21, 3, 13, 64, 64, 32, 32 },
				{ 25, 3, 2, 100, 150, 50, 150 },
				{ 28, 3, 14, 24, 24, 12, 12 }, { 31, 16, 17, 6, 8, -2, -10 },
				{ 47, 3, 15, 24, 24, 12, 12 }, { 50, 16, 18, 6, 8, -2, -10 },
				{ 66, 3, 16, 24, 24, 12, 12 }, { 69, 16, 19, 6, 8, -2, -10 },
				{ 85, 2, 21, 240, 192, 0, 192 }, { 87, 2, 22, 240, 192, 0, 192 },
				{ 90, 3, 3, 16, 16, 0, 8 },
				{ 93, 7, 9, 12, 12, 6, 6 },
				{ 100, 2, 24, 24, 24, 12, 12 }, { 102, 1, 24, 48, 48, 24, 24 },
				{ 103, 2, 24, 12, 12, 6, 6 }, { 105, 1, 24, 24, 24, 12, 12 },
				{ 109, 1, 24, 16, 16, 8, 8 }, { 110, 8, 24, 6, 8, -2, 20 },
				{ 118, 3, 24, 64, 48, 32, 24 }, { 121, 8, 24, 6, 8, -2, 20 },
				{ 129, 1, 21, 120, 40, 0, 0 },
				{ 130, 2, 25, 24, 24, 12, 12 }, { 132, 1, 25, 48, 48, 24, 24 },
				{ 133, 2, 25, 12, 12, 6, 6 }, { 135, 1, 25, 24, 24, 12, 12 },
				{ 137, 2, 25, 24, 24, 12, 12 }, { 139, 8, 25, 6, 8, -2, 20 },
				{ 147, 3, 25, 64, 48, 32, 24 }, { 150, 8, 25, 6, 8, -2, 20 },
				{ 158, 1, 22, 120, 40, 0, 0 },
				{ 164, 1, 14, 40, 40, 0, 0 }, { 165, 1, 15, 40, 40, 0, 0 },
				{ 166, 1, 16, 40, 40, 0, 0 },
				{ 168, 1, 20, 48, 24, 24, 12 }, { 169, 1, 20, 24, 12, 12, 6 } };
		int[] bankWidths = new int[27];
		for (int i = 0; i < frames.length; i++)
			for (int frame = frames[i][0]; frame < frames[i][0] + frames[i][1]; frame++) {
				int bank = frames[i][2];
				spriteInfo[frame] = new int[] { bank, bankWidths[bank], 0, frames[i][3],
						frames[i][4], frames[i][5], frames[i][6] };
				bankWidths[bank] += frames[i][3];
			}
	}

	static void init() {
		images = new Image[27];
		pendingBanks = new int[27];
	}

	static void load() {
		particles = new int[64][11];
	}

	static void reset() {
		loading = false;
		loadedCount = 0;
		totalCount = 0;
		loadTicks = 0;
		for (int i = 0; i < particles.length; i++)
			particles[i][8] = 0;
	}

	static void bind(Graphics g) {
		graphics = g;
	}

	// Loading batches

	static void beginLoading() {
		loading = true;
		loadedCount = 0;
		totalCount = 0;
		loadTicks = 0;
	}

	static void loadBank(int bank) {
		pendingBanks[totalCount++] = bank;
	}

	/**
	 * Every caller draws palette 0, so the bank is loaded once whatever palettes are asked for.
	 */
	static void loadImageWithPalettes(int bank, byte[] palettes) {
		loadBank(bank);
	}

	/**
	 * Loads the counted banks, repainting the loading bar after each one. Banks stay loaded.
	 */
	static void finishLoading() {
		while (loadedCount < totalCount) {
			try {
				images[pendingBanks[loadedCount]] = Image.createImage("/" + pendingBanks[loadedCount] + ".png");
			} catch (IOException e) {
			}
			loadedCount++;
			Device.instance.repaint();
			Device.instance.serviceRepaints();
		}
		loading = false;
		loadedCount = 0;
		totalCount = 0;
		loadTicks = 0;
	}

	// Graphics calls on the bound target

	static void setColor(int rgb) {
		graphics.setColor(rgb & 0xFFFFFF);
	}

	static void setRgb(int r, int g, int b) {
		graphics.setColor(r, g, b);
	}

	static void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	static void drawRect(int x, int y, int w, int h) {
		graphics.drawRect(x, y, w, h);
	}

	static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	static void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
		graphics.fillRoundRect(x, y, w, h, arcW, arcH);
	}

	static void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
		graphics.drawRoundRect(x, y, w, h, arcW, arcH);
	}

	/**
	 * Blends rgb over the area; alpha runs from 0 to 256.
	 */
	static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
		int[] row = new int[w];
		int argb = (Math.min(alpha, 255) << 24) | (rgb & 0xFFFFFF);
		for (int i = 0; i < w; i++)
			row[i] = argb;
		for (int i = 0; i < h; i++)
			g.drawRGB(row, 0, w, x, y + i, w, 1, true);
	}

	/**
	 * A vertical gradient from fromRgb at the top to toRgb at the bottom.
	 */
	static void drawGradient(Graphics g, int x, int y, int w, int h, int fromRgb, int toRgb) {
		for (int i = 0; i < h; i++) {
			int color = 0;
			for (int shift = 0; shift <= 16; shift += 8) {
				int from = (fromRgb >> shift) & 0xFF;
				color |= (from + (((toRgb >> shift) & 0xFF) - from) * i / h) << shift;
			}
			g.setColor(color);
			g.fillRect(x, y + i, w, 1);
		}
	}

	/**
	 * A star of the given number of points around cx, cy, turned by angle 1024ths of a turn.
	 */
	static void drawStar(int cx, int cy, int rOuter, int rInner, int points, int angle, int rgb) {
		setColor(rgb);
		int corners = points << 1;
		int lastX = 0, lastY = 0;
		for (int i = 0; i <= corners; i++) {
			double a = (angle % 1024) * Math.PI / 512 + i * Math.PI / points;
			int r = (i & 1) == 0 ? rOuter : rInner;
			int x = cx + (int) (Math.cos(a) * r);
			int y = cy + (int) (Math.sin(a) * r);
			if (i > 0)
				graphics.fillTriangle(cx, cy, lastX, lastY, x, y);
			lastX = x;
			lastY = y;
		}
	}

	/**
	 * n horizontal bands, step pixels tall, spread evenly over w by h.
	 */
	static void drawBand(int step, int w, int h, int n, int argb) {
		setColor(argb);
		for (int i = 0; i < n; i++)
			graphics.fillRect(0, i * h / n, w, step);
	}

	// Sprite frames

	static void drawFrame(int frame, int x, int y, int palette, int transform) {
		int[] info = spriteInfo[frame];
		Image image = images[info[0]];
		if (image == null || info[3] == 0)
			return;
		// Mirroring flips the anchor with the frame.
		int anchorX = transform == 2 ? info[3] - info[5] : info[5];
		graphics.drawRegion(image, info[1], info[2], info[3], info[4], transform, x - anchorX, y - info[6],
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the frame's shape in one colour: every pixel that is not transparent becomes argb.
	 */
	static void drawFlash(int frame, int x, int y, int transform, int argb) {
		int[] info = spriteInfo[frame];
		Image image = images[info[0]];
		if (image == null || info[3] == 0)
			return;
		int w = info[3];
		int[] pixels = new int[w * info[4]];
		image.getRGB(pixels, 0, w, info[1], info[2], w, info[4]);
		for (int i = 0; i < pixels.length; i++) {
			int source = transform == 2 ? i - i % w + w - 1 - i % w : i;
			pixels[i] = (pixels[source] >>> 24) != 0 ? argb : 0;
		}
		int anchorX = transform == 2 ? w - info[5] : info[5];
		graphics.drawRGB(pixels, 0, w, x - anchorX, y - info[6], w, info[4], true);
	}

	// Text

	/**
	 * style holds the Graphics anchor bits (no horizontal bit means left, no vertical bit top)
	 * and the colour index << 8; spacing is added after every character; count is the number of
	 * characters shown, -1 for all.
	 */
	static void drawText(Graphics g, int font, String str, int x, int y, int spacing, int style, int count) {
		Font f = fonts[font];
		if (count < 0 || count > str.length())
			count = str.length();
		if ((style & Graphics.HCENTER) != 0)
			x -= textWidth(font, str, spacing) >> 1;
		else if ((style & Graphics.RIGHT) != 0)
			x -= textWidth(font, str, spacing);
		if ((style & Graphics.VCENTER) != 0)
			y -= f.getHeight() >> 1;
		else if ((style & Graphics.BOTTOM) != 0)
			y -= f.getHeight();
		else if ((style & Graphics.BASELINE) != 0)
			y -= f.getBaselinePosition();
		int color = g.getColor();
		g.setFont(f);
		g.setColor(textColors[(style >> 8) & 1]);
		for (int i = 0; i < count; i++) {
			g.drawChar(str.charAt(i), x, y, Graphics.TOP | Graphics.LEFT);
			x += f.charWidth(str.charAt(i)) + spacing;
		}
		g.setColor(color);
	}

	static int textWidth(int font, String str, int spacing) {
		int width = 0;
		for (int i = 0; i < str.length(); i++)
			width += fonts[font].charWidth(str.charAt(i)) + spacing;
		return width;
	}

	/**
	 * Wraps the strings to width, each one starting a new line, and returns the line count.
	 */
	static int wrapText(short[] ids, String[] table, int width, int font, int spacing) {
		textLines.removeAllElements();
		textLength = 0;
		for (int k = 0; k < ids.length; k++) {
			String text = table[ids[k]];
			String line = "";
			int pos = 0;
			while (pos <= text.length()) {
				int end = text.indexOf(' ', pos);
				if (end < 0)
					end = text.length();
				String word = text.substring(pos, end);
				String longer = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && textWidth(font, longer, spacing) > width) {
					textLines.addElement(line);
					textLength += line.length();
					line = word;
				} else
					line = longer;
				pos = end + 1;
			}
			textLines.addElement(line);
			textLength += line.length();
		}
		textLineCount = textLines.size();
		return textLineCount;
	}

	/**
	 * Draws the wrapped lines, lineHeight apart, showing at most count characters in all.
	 */
	static void drawTextBox(Graphics g, short[] ids, String[] table, int x, int y, int width, int font, int spacing,
			int lineHeight, int style, int count, boolean rewrap) {
		if (rewrap)
			wrapText(ids, table, width, font, spacing);
		for (int i = 0; i < textLines.size() && count > 0; i++) {
			String line = (String) textLines.elementAt(i);
			drawText(g, font, line, x, y + i * lineHeight, spacing, style, count);
			count -= line.length();
		}
	}

	// Particles and beams

	static void spawnParticle(int x, int y, int vx, int vy, int ax, int ay, int w, int h, byte life, int rgb,
			byte kind) {
		for (int i = 0; i < particles.length; i++)
			if (particles[i][8] <= 0) {
				particles[i] = new int[] { x, y, vx, vy, ax, ay, w, h, life, rgb, kind };
				return;
			}
	}

	/**
	 * Kind 0 draws a square, any other kind a disc. advance is false while a menu is open.
	 */
	static void drawParticles(Graphics g, boolean advance) {
		for (int i = 0; i < particles.length; i++) {
			int[] p = particles[i];
			if (p[8] <= 0)
				continue;
			if (advance) {
				p[0] += p[2];
				p[1] += p[3];
				p[2] += p[4];
				p[3] += p[5];
				p[8]--;
			}
			g.setColor(p[9]);
			int w = Math.max(1, p[6] >> 8), h = Math.max(1, p[7] >> 8);
			if (p[10] == 0)
				g.fillRect((p[0] >> 8) - (w >> 1), (p[1] >> 8) - (h >> 1), w, h);
			else
				g.fillArc((p[0] >> 8) - (w >> 1), (p[1] >> 8) - (h >> 1), w, h, 0, 360);
		}
	}

	/**
	 * A beam from x1, y1, a pixels wide, to x2, y2, b pixels wide.
	 */
	static void drawBeam(Graphics g, int x1, int y1, int x2, int y2, int a, int b, int rgb) {
		g.setColor(rgb);
		g.drawLine(x1, y1, x2, y2);
		double length = Math.sqrt((double) (x2 - x1) * (x2 - x1) + (double) (y2 - y1) * (y2 - y1));
		if (length == 0)
			return;
		double nx = (y1 - y2) / length / 2, ny = (x2 - x1) / length / 2;
		int ax = (int) (nx * a), ay = (int) (ny * a), bx = (int) (nx * b), by = (int) (ny * b);
		g.fillTriangle(x1 + ax, y1 + ay, x1 - ax, y1 - ay, x2 - bx, y2 - by);
		g.fillTriangle(x1 + ax, y1 + ay, x2 - bx, y2 - by, x2 + bx, y2 + by);
	}
}
