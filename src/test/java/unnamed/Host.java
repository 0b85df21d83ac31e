package unnamed;

import game.CMIDlet;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless mode, once per test JVM, and works it as the host
 * does: key codes through GameCanvas.keyPressed/keyReleased, taps through pointerPressed.
 */
public final class Host {
	/**
	 * Key codes as the host sends them: negative codes for the directions, select and the soft
	 * keys.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	private static boolean started;

	public interface Condition {
		boolean holds();
	}

	/** Starts the MIDlet and waits for the title menu. */
	public static synchronized void start() {
		// Synchronized with this flag, so one emulator runs per JVM; later calls only wait for the
		// title.
		if (!started) {
			started = true;
			// Runs in its own thread so start goes on to wait for the title.
			new Thread() {
				public void run() {
					Headless.main(new String[] { "--usesystemclassloader", "game.CMIDlet" });
				}
			}.start();
		}
		// Every call waits, so start fails if the title does not show within 20 s.
		waitForTitle(20000);
	}

	/** Waits until the title menu takes keys (it slides in first). */
	public static void waitForTitle(long ms) {
		waitFor("the title menu", new Condition() {
			public boolean holds() {
				// The canvas is null until the MIDlet is up.
				return CMIDlet.canvas != null && GameCanvas.screenId == 2 && GameCanvas.menuVisible;
			}
		}, ms);
	}

	public static void frames(int n) {
		try {
			// A frame is taken as 55 ms. An interrupt only ends the wait early.
			Thread.sleep(55L * n);
		} catch (InterruptedException e) {
		}
	}

	/** Presses and releases a key, leaving the game two frames to act on it. */
	public static void press(int keyCode) {
		CMIDlet.canvas.keyPressed(keyCode);
		// Two frames down, so the game sees the key pressed and then held.
		frames(2);
		CMIDlet.canvas.keyReleased(keyCode);
		frames(1);
	}

	/** A press so short that the key is never seen held. */
	public static void flick(int keyCode) {
		CMIDlet.canvas.keyPressed(keyCode);
		// Pressed and released between frames: it still counts as one press, and is never held.
		CMIDlet.canvas.keyReleased(keyCode);
		frames(3);
	}

	public static void press(int keyCode, int times) {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	/** Holds a key down for a number of frames. */
	public static void hold(int keyCode, int n) {
		CMIDlet.canvas.keyPressed(keyCode);
		frames(n);
		CMIDlet.canvas.keyReleased(keyCode);
		frames(1);
	}

	/** Puts the player just below a live actor, facing it. */
	public static void standBelow(int actorId) {
		Actor a = GameCanvas.actors[GameCanvas.actorSlot[actorId]];
		GameCanvas.player.posX = a.posX;
		// 20 pixels below, in fixed point.
		GameCanvas.player.posY = a.posY + (20 << 8);
		GameCanvas.player.setFacing(Actor.UP);
	}

	/** Attacks a monster from below until it is gone; the player's HP is kept up unless asked not to. */
	public static void kill(int actorId, boolean heal) {
		// At most 30 attacks; a monster still alive after them is left so, with no failure. A
		// negative slot means the actor is gone.
		for (int i = 0; i < 30 && GameCanvas.actorSlot[actorId] >= 0; i++) {
			if (heal) {
				GameCanvas.player.attrs[0] = GameCanvas.player.attrs[1];
			}
			standBelow(actorId);
			press(SELECT);
			frames(3);
		}
	}

	public static void tap(int x, int y) {
		CMIDlet.canvas.pointerPressed(x, y);
		frames(2);
		CMIDlet.canvas.pointerReleased(x, y);
		frames(1);
	}

	/** Taps the middle of a touch rectangle (left, top, right, bottom). */
	public static void tap(short[] zone) {
		// The middle of (10, 20, 50, 60) is (30, 40).
		tap((zone[0] + zone[2]) / 2, (zone[1] + zone[3]) / 2);
	}

	/** A static or instance field of the game, private ones too. */
	public static Object get(Class type, Object owner, String field) {
		try {
			java.lang.reflect.Field f = type.getDeclaredField(field);
			// Lets private fields be read too.
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new AssertionError(e.toString());
		}
	}

	public static void waitFor(String what, Condition c, long ms) {
		long end = System.currentTimeMillis() + ms;
		// Checked before the clock, so a condition already true passes even with ms 0. Conditions
		// that press keys act once per poll.
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.screenId + ")");
			}
			frames(1);
		}
	}

	public static void waitForScreen(final int screen, long ms) {
		waitFor("screen " + screen, new Condition() {
			public boolean holds() {
				return GameCanvas.screenId == screen;
			}
		}, ms);
	}

	/** Moves the title menu to an entry with the direction keys. */
	public static void titleEntry(int index) {
		waitForTitle(3000);
		// At most 8 downs; the entry must be reached by then.
		for (int i = 0; i < 8 && GameCanvas.menuIndex != index; i++) {
			press(DOWN);
		}
		if (GameCanvas.menuIndex != index) {
			throw new AssertionError("title entry " + index + " not reached");
		}
	}

	/** From the title: 开始游戏, the loading screen, then play in the first scene once the intro is over. */
	public static void newGame() {
		titleEntry(0);
		press(SELECT);
		// The loading screen must come within 2 s; the intro may take up to 30 s.
		waitForScreen(3, 2000);
		waitForPlay(30000);
	}

	/** Pages through dialog texts with the select key until a screen opens. */
	public static void advanceTo(final int screen, long ms) {
		waitFor("screen " + screen, new Condition() {
			public boolean holds() {
				// Select only once the dialog window takes keys, so no press is lost.
				if (GameCanvas.screenId == 15 && UiManager.windowReady) {
					press(SELECT);
				}
				return GameCanvas.screenId == screen;
			}
		}, ms);
		frames(8);
	}

	/** Plays through dialogs with the select key until play holds for a while with no script or cutscene. */
	public static void waitForPlay(long ms) {
		final int[] quiet = new int[1];
		waitFor("play", new Condition() {
			public boolean holds() {
				int screen = GameCanvas.screenId;
				// Screens 15 and 18 are dialogs paged on with select.
				if (screen == 15 || screen == 18) {
					press(SELECT);
				}
				quiet[0] = screen == 4 && GameCanvas.sceneIndex < 0 ? quiet[0] + 1 : 0;
				return quiet[0] > 10;
			}
		}, ms);
	}
}
