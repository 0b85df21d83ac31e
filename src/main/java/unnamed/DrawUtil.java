package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Drawing, text and maths helpers shared by the screens. */
public final class DrawUtil {
	private static final Random rnd = new Random();
	/** sin of 0..90 degrees, scaled by 1024. */
	private static final int[] SIN = new int[91];
	/** A screen-sized block of each translucent colour filled so far. */
	private static final Hashtable alphaBlocks = new Hashtable();

	static {
		for (int i = 0; i <= 90; i++) {
			// +0.5 rounds: SIN[30] is 512 and SIN[90] is 1024.
			SIN[i] = (int) (Math.sin(Math.toRadians(i)) * 1024 + 0.5);
		}
	}

	/** Loads /bin/<name>.png; null when it is missing. */
	public static final Image loadImage(String name) {
		try {
			return Image.createImage("/bin/" + name + ".png");
		} catch (IOException e) {
			System.out.println("loadImage(): no image " + name);
			return null;
		}
	}

	/** A negative outline colour draws no outline. */
	public static final void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
		GameCanvas.drawCenteredText(g, text, x, y, anchor, color, outline);
	}

	/** Draws text from the top left of a box, cut at its edges. */
	public static final void drawClippedString(Graphics g, String text, int x, int y, int width, int height, int color, int outline) {
		g.setClip(x, y, width, height);
		drawOutlinedString(g, text, x, y, Graphics.LEFT | Graphics.TOP, color, outline);
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * A message box over the screen: the wrapped message in the middle, the soft key labels (null
	 * for none) in its bottom corners.
	 */
	public static final void drawMessageBox(Graphics g, String message, String left, String right, int color, int outline) {
		g.setClip(0, 0, 240, 320);
		g.setFont(Metrics.plainFont);
		String[] lines = wrapText(message, Metrics.plainFont, 170);
		// -1073741824 is 0xC0000000, black at alpha 0xC0.
		fillAlphaRect(g, 11, 94, 220, 172, -1073741824);
		g.setColor(color);
		g.drawRect(11, 94, 219, 171);
		// Centres the block of lines on y 170.
		int y = 170 - lines.length * Metrics.lineHeight / 2;
		for (int i = 0; i < lines.length; i++) {
			drawOutlinedString(g, lines[i], 120, y + i * Metrics.lineHeight, Graphics.HCENTER | Graphics.TOP, color, outline);
		}
		if (left != null) {
			drawOutlinedString(g, left, 49, 261, Graphics.HCENTER | Graphics.BOTTOM, color, outline);
		}
		if (right != null) {
			drawOutlinedString(g, right, 191, 261, Graphics.HCENTER | Graphics.BOTTOM, color, outline);
		}
	}

	/** Fills a rectangle with an ARGB colour, blending it over what is drawn. */
	public static final void fillAlphaRect(Graphics g, int x, int y, int width, int height, int argb) {
		// The cached block is screen-sized, so larger rectangles are cut to it.
		width = Math.min(width, 240);
		height = Math.min(height, 320);
		if (width <= 0 || height <= 0) {
			return;
		}
		// One screen-sized image is kept per colour for the program's life.
		Integer key = new Integer(argb);
		Image block = (Image) alphaBlocks.get(key);
		if (block == null) {
			int[] pixels = new int[240 * 320];
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = argb;
			}
			block = Image.createRGBImage(pixels, 240, 320, true);
			alphaBlocks.put(key, block);
		}
		g.drawRegion(block, 0, 0, width, height, 0, x, y, Graphics.LEFT | Graphics.TOP);
	}

	/** Breaks text into lines no wider than width; '\n' also breaks. */
	public static final String[] wrapText(String text, Font font, int width) {
		Vector lines = new Vector();
		int start = 0;
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
				lineWidth = 0;
				continue;
			}
			int w = font.charWidth(c);
			// i > start keeps at least one character per line, so a character wider than width
			// still advances.
			if (lineWidth + w > width && i > start) {
				lines.addElement(text.substring(start, i));
				start = i;
				lineWidth = 0;
			}
			lineWidth += w;
		}
		// A trailing '\n' adds no empty last line, and empty text gives no lines.
		if (start < text.length()) {
			lines.addElement(text.substring(start));
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** sin of an angle in degrees, scaled by 1024. */
	private static int sin1024(int angle) {
		// Negative angles wrap: -30 becomes 330.
		angle = (angle % 360 + 360) % 360;
		if (angle <= 90) {
			return SIN[angle];
		}
		if (angle <= 180) {
			return SIN[180 - angle];
		}
		if (angle <= 270) {
			return -SIN[angle - 180];
		}
		return -SIN[360 - angle];
	}

	public static final int sinScale(int value, int angle) {
		// sinScale(100, 30) is 100 * 512 >> 10 = 50. The shift rounds negative results down.
		return value * sin1024(angle) >> 10;
	}

	public static final int cosScale(int value, int angle) {
		// cos(a) is sin(a + 90).
		return value * sin1024(angle + 90) >> 10;
	}

	/** The direction of (dx, dy) in degrees: 0 is +x, 90 is +y (down the screen). */
	public static final int angleOf(int dx, int dy) {
		int r = distance(dx, dy);
		if (r == 0) {
			return 0;
		}
		// The long keeps |dy| * 1024 from overflowing.
		int s = (int) ((long) Math.abs(dy) * 1024 / r);
		int a = 0;
		// Takes the smallest whole degree whose sine reaches s.
		while (a < 90 && SIN[a] < s) {
			a++;
		}
		if (dx >= 0) {
			// The % 360 turns a of 0 into 0 rather than 360.
			return dy >= 0 ? a : (360 - a) % 360;
		}
		return dy >= 0 ? 180 - a : 180 + a;
	}

	public static final int distance(int dx, int dy) {
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}

	/** A random whole number from min to max, both included. */
	public static final int random(int min, int max) {
		// min equal to max returns min. max below min makes nextInt throw.
		return min + rnd.nextInt(max - min + 1);
	}

	/** Rectangles as left, top, right, bottom; touching edges overlap. */
	public static final boolean rectsOverlap(short[] a, short[] b) {
		// For example {0,0,10,10} and {10,10,20,20} overlap at one corner.
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}

	public static final boolean pointInRect(int x, int y, short[] rect) {
		return x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
	}
}
