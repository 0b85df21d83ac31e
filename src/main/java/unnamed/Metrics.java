package unnamed;

import javax.microedition.lcdui.Font;

/** Fonts, text sizes, colours and soft key labels of the 240x320 screen. */
public final class Metrics {
	public static final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Same value as sizes[0].
	 */
	public static final int lineHeight = plainFont.getHeight();
	/** Width of one Chinese character, which is also the text size the dialogs measure with. */
	public static final int charWidth = plainFont.charWidth('中');
	public static final int fontSize = charWidth;
	/** Text style colours; style colour 0 is white. */
	public static final int[] colors = { 16777215, 16711680, 16776960, 65280, 65535, 16744448 };
	/** Line heights of the style fonts: plain, bold, large. */
	public static final int[] sizes = { plainFont.getHeight(), boldFont.getHeight(), largeFont.getHeight() };
	public static final String[] softKeyLabels = { "确定", "返回" };
}
