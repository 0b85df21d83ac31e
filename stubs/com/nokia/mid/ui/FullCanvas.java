/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas in full-screen
 * mode, so the game gets the whole 240x320 screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Lacks Nokia's KEY_SOFTKEY constants, and allows commands, which Nokia's rejects.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
