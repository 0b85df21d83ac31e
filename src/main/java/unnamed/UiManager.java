package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The windows over the scene and the full-screen effects. A window opens over a number of frames,
 * growing from its centre; windowReady is true once no window is still opening. Effects: 0 fades
 * in from a colour, 4 brings the cutscene bars in (they stay), 5 takes them out; the HUD is hidden
 * while the bars are shown.
 */
public final class UiManager {
	public static byte[] switches = new byte[16];
	public static int effectType;
	/** Time left of the current effect in ms. */
	public static int effectTimer;
	/** Time left of the last effect of each type in ms. */
	public static int[] effectTimers = new int[9];
	public static boolean slowMotion;
	public static int windowColor = 0xC0182850;
	public static int mainWindow = -1;
	public static int optionWindow = -1;
	public static int popupWindow = -1;
	public static boolean windowReady;
	/** Per window: x, y, width, height, frames to open, colour, frames shown (-1 closing). */
	private static int[][] windows = new int[8][];
	private static int effectColor;
	private static int effectLength;
	private static long effectStart;

	public static final void reset() {
		release();
		for (int i = 0; i < switches.length; i++) {
			switches[i] = 0;
		}
	}

	public static final void release() {
		for (int i = 0; i < windows.length; i++) {
			windows[i] = null;
		}
		windowReady = false;
		effectType = 0;
		effectTimer = 0;
		slowMotion = false;
	}

	public static final byte[] readSwitches() {
		return switches;
	}

	/** Starts an effect of a colour lasting duration ms. */
	public static final void startEffect(byte type, int color, int duration) {
		effectType = type;
		effectColor = color;
		effectLength = duration;
		effectTimer = duration;
		effectTimers[type] = duration;
		effectStart = System.currentTimeMillis();
	}

	public static final void setCutsceneMode(int mode) {
		// Mode 0 brings the bars in; any other mode takes them out. Both take 400 ms.
		startEffect((byte) (mode == 0 ? 4 : 5), 0, 400);
	}

	/** Opens a window; the handle it returns names it to hideWindow and removeWindow. */
	public static final int openWindow(int x, int y, int width, int height, int frames, int color, int style) {
		for (int i = 0; i < windows.length; i++) {
			if (windows[i] == null) {
				windows[i] = new int[] { x, y, width, height, frames, color, 0 };
				windowReady = false;
				return i;
			}
		}
		return -1;
	}

	/** Closes a window, shrinking it away. */
	public static final void hideWindow(int window) {
		if (window >= 0 && windows[window] != null) {
			// Shown becomes the negative frame count and counts up to 0, where update drops the
			// window. Drawing uses its absolute value, so the window shrinks.
			windows[window][6] = -windows[window][4];
		}
	}

	public static final void removeWindow(int window) {
		if (window >= 0) {
			windows[window] = null;
		}
	}

	/** Moves the windows' animations on by a frame. */
	public static final void update() {
		boolean opening = false;
		for (int i = 0; i < windows.length; i++) {
			int[] w = windows[i];
			if (w == null) {
				continue;
			}
			if (w[6] < 0) {
				if (++w[6] == 0) {
					windows[i] = null;
				}
			} else if (w[6] < w[4]) {
				w[6]++;
				// Opening stays true only while this step has not reached the full frame count.
				opening |= w[6] < w[4];
			}
		}
		windowReady = !opening;
	}

	public static final void drawOverlay(Graphics g) {
		g.setClip(0, 0, 240, 320);
		for (int i = 0; i < windows.length; i++) {
			int[] w = windows[i];
			if (w == null) {
				continue;
			}
			int shown = Math.abs(w[6]);
			// The size scales with shown over frames: width 200 at 5 of 10 frames gives 100,
			// centred in the full rect. Zero frames shows full size.
			int width = w[4] == 0 ? w[2] : w[2] * shown / w[4];
			int height = w[4] == 0 ? w[3] : w[3] * shown / w[4];
			int x = w[0] + (w[2] - width) / 2;
			int y = w[1] + (w[3] - height) / 2;
			DrawUtil.fillAlphaRect(g, x, y, width, height, w[5]);
			g.setColor(16764672);
			g.drawRect(x, y, width - 1, height - 1);
		}
	}

	public static final void drawEffects(Graphics g) {
		// Type 4 keeps drawing after its time runs out, because the bars stay.
		if (effectTimer <= 0 && effectType != 4) {
			return;
		}
		effectTimer = Math.max(0, effectLength - (int) (System.currentTimeMillis() - effectStart));
		effectTimers[effectType] = effectTimer;
		// Time left in 1/1024ths: 200 ms left of 400 gives 512.
		int left = effectLength == 0 ? 0 : 1024 * effectTimer / effectLength;
		g.setClip(0, 0, 240, 320);
		if (effectType == 0) {
			// Alpha falls from 255 to 0 as time runs out, so the colour fades away.
			DrawUtil.fillAlphaRect(g, 0, 0, 240, 320, (255 * left >> 10) << 24 | effectColor);
		} else if (effectType == 4 || effectType == 5) {
			// the bars come in and stay until the cutscene ends, then go out
			int bar = 30 * (effectType == 4 ? 1024 - left : left) >> 10;
			g.setColor(effectColor);
			g.fillRect(0, 0, 240, bar);
			g.fillRect(0, 320 - bar, 240, bar);
			if (effectType == 5 && effectTimer == 0) {
				// Once the bars are out, type 0 with no time left draws nothing.
				effectType = 0;
			}
		}
	}
}
