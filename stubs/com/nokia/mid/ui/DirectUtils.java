/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: hands out a
 * DirectGraphics for a MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		// Ignores g, unlike Nokia's, whose handle draws onto it.
		return new DirectGraphics() {
		};
	}
}
