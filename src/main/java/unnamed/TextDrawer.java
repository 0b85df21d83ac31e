package unnamed;

import javax.microedition.lcdui.Graphics;

/** Draws text wrapped into a box; '&' breaks the line. */
public final class TextDrawer {
	/**
	 * Draws the lines of text from firstLine on, inside the box and cut at its edges. The anchor
	 * places each line: HCENTER centres it in the box, otherwise it starts at the left edge.
	 */
	public static final void drawWrapped(Graphics g, String text, int firstLine, int x, int y, int width, int height, int anchor, int color, int outline) {
		String[] lines = DrawUtil.wrapText(text.replace('&', '\n'), g.getFont(), width);
		boolean centred = (anchor & Graphics.HCENTER) != 0;
		// A centred line is anchored at the box's middle, not its left edge.
		int lineX = centred ? x + width / 2 : x;
		int lineHeight = g.getFont().getHeight();
		g.setClip(x, y, width, height);
		for (int i = firstLine; i < lines.length; i++) {
			DrawUtil.drawOutlinedString(g, lines[i], lineX, y + (i - firstLine) * lineHeight, (centred ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP, color, outline);
		}
		// Restores the full 240x320 screen clip for later drawing.
		g.setClip(0, 0, 240, 320);
	}
}
