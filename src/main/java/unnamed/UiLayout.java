package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Layout of the game-menu screens (interfaces), loaded from /bin/layout.bin (written by
 * tools/layout.py, which documents the record layout). Each component is a rectangle in absolute
 * screen coordinates drawn as plain shapes: a fill layer chosen by its frame, a border layer
 * chosen by its alt frame, and an optional static label.
 */
public final class UiLayout {
	/** components[interfaceId][componentId]: the fields below, indexed by the K_ constants. */
	public static short[][][] components;
	public static int originX = 0;
	public static int originY = 0;
	/** The marquee id whose text scrolls; -1 for none. */
	public static int marqueeLine = -1;

	private static final int K_KIND = 0;
	private static final int K_X = 1;
	private static final int K_Y = 2;
	private static final int K_W = 3;
	private static final int K_H = 4;
	private static final int K_FRAME = 5;
	private static final int K_ALT = 6;
	private static final int K_FOCUS = 7;
	private static final int K_FOCUS_ALT = 8;
	private static final int K_ALIGN = 9;
	/** Frame set by setFrame, -1 for the default one. */
	private static final int K_CUR = 10;
	private static final int K_CUR_ALT = 11;
	private static final int K_SIZE = 12;

	/** Component kind whose label is split at '|' into columns of vertical text. */
	private static final int KIND_COLUMNS = 1;

	/**
	 * Fill of each look (ARGB, 0 for none), indexed by frame. The colours also read well opaque,
	 * as hosts that ignore the alpha of drawRGB show them.
	 */
	private static final int[] FILLS = {
		0, 0xE0101830, 0x80000010, 0xC0283C64, 0xF0C88A1C, 0x60806020, 0xD0203A64,
		0xFF141C2C, 0x40182848, 0x50000000, 0x90203860, 0x90602030, 0xFF101010, 0xFF6C8CC8
	};
	/** Border of each look (RGB, -1 for none), indexed by alt frame. */
	private static final int[] BORDERS = {
		-1, 0x6C8CC8, 0x3C5078, 0x8CA0C8, 0xFFF0A0, 0xFFD040, 0x6C8CC8,
		0x506080, -1, 0x506080, 0x60A0FF, 0xFF8080, 0x808080, -1
	};
	/** Label colour of each look, indexed by frame. */
	private static final int[] TEXT_COLORS = {
		0xE8ECFF, 0xE8ECFF, 0xE8ECFF, 0xE8ECFF, 0x301800, 0xFFFFFF, 0xFFF0C0,
		0xE8ECFF, 0xE8ECFF, 0xE8ECFF, 0xE8ECFF, 0xE8ECFF, 0xE8ECFF, 0xE8ECFF
	};

	/** Horizontal padding of text inside its rect. */
	private static final int PAD = 2;
	/** Marquee: still time at the start and at the end, and speeds in pixels per second. */
	private static final int MARQUEE_PAUSE = 1000;
	private static final int MARQUEE_SPEED_X = 30;
	private static final int MARQUEE_SPEED_Y = 12;

	private static String[][] labels;
	private static long marqueeStart = System.currentTimeMillis();

	static {
		try {
			DataInputStream in = new DataInputStream(UiLayout.class.getResourceAsStream("/bin/layout.bin"));
			int faceCount = in.readShort();
			components = new short[faceCount][][];
			labels = new String[faceCount][];
			for (int i = 0; i < faceCount; i++) {
				int count = in.readShort();
				components[i] = new short[count][];
				labels[i] = new String[count];
				for (int j = 0; j < count; j++) {
					// K_CUR and K_CUR_ALT are not in the file; -1 makes the default frames show.
					short[] c = new short[K_SIZE];
					c[K_KIND] = in.readByte();
					c[K_X] = in.readShort();
					c[K_Y] = in.readShort();
					c[K_W] = in.readShort();
					c[K_H] = in.readShort();
					c[K_FRAME] = in.readByte();
					c[K_ALT] = in.readByte();
					c[K_FOCUS] = in.readByte();
					c[K_FOCUS_ALT] = in.readByte();
					c[K_ALIGN] = in.readByte();
					c[K_CUR] = -1;
					c[K_CUR_ALT] = -1;
					components[i][j] = c;
					labels[i][j] = in.readUTF();
				}
			}
			in.close();
		} catch (Exception e) {
			// The layout is left empty, so any later component lookup fails with an index error.
			System.out.println("UiLayout: cannot read /bin/layout.bin: " + e);
			components = new short[0][][];
			labels = new String[0][];
		}
	}

	/** {x, y, width, height} of a component, in layout coordinates (origin included). */
	public static final short[] getRect(int iface, int comp) {
		short[] c = components[iface][comp];
		return new short[] { c[K_X], c[K_Y], c[K_W], c[K_H] };
	}

	/** Draws the component in its current look: the frames set by setFrame, else its defaults. */
	public static final void drawComponent(Graphics g, int iface, int comp) {
		short[] c = components[iface][comp];
		int frame = c[K_CUR] >= 0 ? c[K_CUR] : c[K_FRAME];
		int alt = c[K_CUR_ALT] >= 0 ? c[K_CUR_ALT] : c[K_ALT];
		paint(g, c, labels[iface][comp], frame, alt, 0, 0);
	}

	/**
	 * Draws the component in its focused look, moved by offset {dx, dy} (null for no move); used
	 * as a selection highlight over an interface already drawn.
	 */
	public static final void drawComponentOffset(Graphics g, int iface, int comp, short[] offset) {
		short[] c = components[iface][comp];
		int dx = offset != null ? offset[0] : 0;
		int dy = offset != null ? offset[1] : 0;
		paint(g, c, labels[iface][comp], c[K_FOCUS], c[K_FOCUS_ALT], dx, dy);
	}

	/**
	 * Draws text inside the component's rect, clipped to it. align 0: one line, left, vertically
	 * centred; 17 (HCENTER|TOP): wrapped to the width, centred lines from the top. Text that does
	 * not fit scrolls only while marqueeId is the marqueeLine; a negative id never scrolls.
	 */
	public static final void drawText(Graphics g, String text, int iface, int comp, short align, int color, int outline, int marqueeId) {
		short[] c = components[iface][comp];
		// A negative marqueeId never scrolls, even while marqueeLine is -1.
		drawBox(g, text, c[K_X] - originX, c[K_Y] - originY, c[K_W], c[K_H], align, color, outline, marqueeId >= 0 && marqueeId == marqueeLine);
	}

	/** drawText with align 0 into a rect given in screen coordinates. */
	public static final void drawTextInRect(Graphics g, String text, Rect rect, int color, int outline, int marqueeId) {
		drawBox(g, text, rect.x, rect.y, rect.width, rect.height, 0, color, outline, marqueeId >= 0 && marqueeId == marqueeLine);
	}

	/** The component's own text align. */
	public static final short getTextAlign(int iface, int comp) {
		return components[iface][comp][K_ALIGN];
	}

	/** Sets the look of the fill layer; -1 restores the default. */
	public static final void setFrame(int iface, int comp, short frame) {
		components[iface][comp][K_CUR] = frame;
	}

	/** Sets the look of the border layer; -1 restores the default. */
	public static final void setAltFrame(int iface, int comp, short frame) {
		components[iface][comp][K_CUR_ALT] = frame;
	}

	public static final short getFocusFrame(int iface, int comp) {
		return components[iface][comp][K_FOCUS];
	}

	public static final short getFocusAltFrame(int iface, int comp) {
		return components[iface][comp][K_FOCUS_ALT];
	}

	/** Makes the texts with this marquee id scroll; a different line starts from the beginning. */
	public static final void setMarqueeLine(int line) {
		if (line != marqueeLine) {
			marqueeLine = line;
			// A new line restarts the clock, so it begins with the still pause at offset 0.
			marqueeStart = System.currentTimeMillis();
		}
	}

	/** Draws a component's fill, border and label with the given looks, moved by dx, dy. */
	private static void paint(Graphics g, short[] c, String label, int frame, int alt, int dx, int dy) {
		int x = c[K_X] - originX + dx;
		int y = c[K_Y] - originY + dy;
		int w = c[K_W];
		int h = c[K_H];
		// An empty rect draws nothing, label included.
		if (w <= 0 || h <= 0) {
			return;
		}
		g.setClip(0, 0, 240, 320);
		// A frame outside the table, or a fill of 0, draws no fill.
		if (frame >= 0 && frame < FILLS.length && FILLS[frame] != 0) {
			// A fully opaque fill uses a plain fillRect; any other alpha goes through the alpha
			// fill.
			if ((FILLS[frame] >>> 24) == 0xFF) {
				g.setColor(FILLS[frame] & 0xFFFFFF);
				g.fillRect(x, y, w, h);
			} else {
				DrawUtil.fillAlphaRect(g, x, y, w, h, FILLS[frame]);
			}
		}
		// A border of -1 draws none. Every other entry is a non-negative RGB value.
		if (alt >= 0 && alt < BORDERS.length && BORDERS[alt] >= 0) {
			g.setColor(BORDERS[alt]);
			// drawRect covers width + 1 pixels, so w - 1 keeps the border inside the rect.
			g.drawRect(x, y, w - 1, h - 1);
		}
		if (label.length() > 0) {
			// The label colour follows the fill frame, not the alt frame; frames outside the table
			// get white.
			int color = frame >= 0 && frame < TEXT_COLORS.length ? TEXT_COLORS[frame] : 0xFFFFFF;
			Font oldFont = g.getFont();
			// The plain font is used when its height fits the rect, else the small one. Columns
			// always use the plain font.
			g.setFont(Metrics.plainFont.getHeight() <= h || c[K_KIND] == KIND_COLUMNS ? Metrics.plainFont : Metrics.smallFont);
			if (c[K_KIND] == KIND_COLUMNS) {
				drawColumns(g, label, x, y, w, h, color);
			} else {
				drawBox(g, label, x, y, w, h, c[K_ALIGN], color, -1, false);
			}
			g.setFont(oldFont);
		}
		g.setClip(0, 0, 240, 320);
	}

	/** Splits text at '|' into equal columns and stacks each column's characters, centred. */
	private static void drawColumns(Graphics g, String text, int x, int y, int w, int h, int color) {
		// Columns are the bar count plus one: "A|BC" gives 2.
		int columns = 1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '|') {
				columns++;
			}
		}
		Font font = g.getFont();
		g.setClip(x, y, w, h);
		g.setColor(color);
		int start = 0;
		for (int col = 0; col < columns; col++) {
			int end = text.indexOf('|', start);
			if (end < 0) {
				end = text.length();
			}
			int n = end - start;
			if (n > 0) {
				// Characters sit one font height apart, squeezed to fit the height. With h 60, 5
				// characters and a 16 px font, the step is 12.
				int step = Math.min(font.getHeight(), h / n);
				int top = y + (h - step * n) / 2;
				// Centre of column col: w 60 with 3 columns puts column 1 at x + 30.
				int cx = x + w * col / columns + w / columns / 2;
				for (int k = 0; k < n; k++) {
					g.drawChar(text.charAt(start + k), cx, top + k * step, Graphics.HCENTER | Graphics.TOP);
				}
			}
			// Moves past the '|'. After the last column this runs off the end, and the loop stops
			// there.
			start = end + 1;
		}
		g.setClip(0, 0, 240, 320);
	}

	/** Draws text in a screen rect, clipped to it; see drawText for align and scrolling. */
	private static void drawBox(Graphics g, String text, int x, int y, int w, int h, int align, int color, int outline, boolean scroll) {
		if (text == null || w <= 0 || h <= 0) {
			return;
		}
		Font font = g.getFont();
		int lineHeight = font.getHeight();
		int inner = w - 2 * PAD;
		g.setClip(x, y, w, h);
		// Graphics.TOP (16) selects wrapping, so align 17 wraps and align 0 draws a single line.
		if ((align & Graphics.TOP) != 0) {
			String[] lines = DrawUtil.wrapText(text, font, inner);
			// Five 16 px lines in a 60 px box overflow by 20 px, the scroll distance.
			int overflow = lines.length * lineHeight - h;
			int top = y - (scroll && overflow > 0 ? marqueeOffset(overflow, MARQUEE_SPEED_Y) : 0);
			// Lines scrolled fully above the box are skipped.
			int first = Math.max(0, (y - top) / lineHeight);
			// Stops at the first line that starts below the box.
			for (int i = first; i < lines.length && top + i * lineHeight < y + h; i++) {
				DrawUtil.drawOutlinedString(g, lines[i], x + w / 2, top + i * lineHeight, Graphics.HCENTER | Graphics.TOP, color, outline);
			}
		} else {
			int ty = y + (h - lineHeight) / 2;
			int overflow = font.stringWidth(text) - inner;
			// An overflowing line is always left-aligned, even with HCENTER, so the scroll starts
			// at its beginning.
			if (overflow > 0) {
				int tx = x + PAD - (scroll ? marqueeOffset(overflow, MARQUEE_SPEED_X) : 0);
				DrawUtil.drawOutlinedString(g, text, tx, ty, Graphics.LEFT | Graphics.TOP, color, outline);
			} else if ((align & Graphics.HCENTER) != 0) {
				DrawUtil.drawOutlinedString(g, text, x + w / 2, ty, Graphics.HCENTER | Graphics.TOP, color, outline);
			} else {
				DrawUtil.drawOutlinedString(g, text, x + PAD, ty, Graphics.LEFT | Graphics.TOP, color, outline);
			}
		}
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Scroll distance of the marquee now: still for a pause, then moving at speed pixels per
	 * second until overflow is reached, still again, then it restarts.
	 */
	private static int marqueeOffset(int overflow, int speed) {
		// Time to scroll the overflow. 60 px at 30 px per second takes 2000 ms, giving a 4000 ms
		// cycle with both pauses.
		int travel = overflow * 1000 / speed;
		int t = (int) ((System.currentTimeMillis() - marqueeStart) % (2 * MARQUEE_PAUSE + travel));
		if (t < MARQUEE_PAUSE) {
			return 0;
		}
		t -= MARQUEE_PAUSE;
		// After the moving phase the offset holds at overflow until the cycle restarts.
		return t < travel ? t * speed / 1000 : overflow;
	}
}
