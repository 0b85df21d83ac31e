package unnamed;

/**
 * Key state of the frame loop. keyState holds the flags of the keys held now; a key pressed since
 * the last frame counts as pressed for exactly one frame, even when it was released in between.
 * Flags: 1 up, 2 down, 4 left, 8 right, 16 key 0, 1024 and 2048 the item keys, 4096 left soft,
 * 8192 right soft, 16384 select.
 */
public final class KeyInput {
	public static int keyState;
	private static int latched;
	private static int pressed;
	private static int previous;

	public static final int toKeyFlag(int keyCode) {
		switch (keyCode) {
		case -1:
		case 1:
		case 50:
			return 1;
		case -2:
		case 2:
		case 56:
			return 2;
		case -3:
		case 3:
		case 52:
			return 4;
		case -4:
		case 4:
		case 54:
			return 8;
		case -5:
		case 5:
		case 53:
			return 16384;
		case -6:
		case 6:
			return 4096;
		case -7:
		case 7:
			return 8192;
		case 48:
			return 16;
		case 42:
			return 1024;
		case 35:
			return 2048;
		}
		// Unlisted codes give 0, which no mask matches.
		return 0;
	}

	/** Takes the whole set of held keys; the keys that were not held before count as pressed. */
	public static final void setState(int state) {
		// Keys held now but not held at the last call are latched, so a press released before the
		// next update still counts in that frame.
		latched |= state & ~previous;
		previous = state;
	}

	/** Called once at the start of each frame. */
	public static final void update() {
		// Newly held bits in keyState count as pressed too; latched is cleared so each press
		// counts for one frame only.
		pressed = latched | (keyState & ~previous);
		latched = 0;
		// setState and update share previous, so whichever runs last sets the held keys the next
		// press is measured against.
		previous = keyState;
	}

	public static final boolean isPressed(int mask) {
		return (pressed & mask) != 0;
	}

	public static final boolean isHeld(int mask) {
		return (keyState & mask) != 0;
	}

	public static final boolean anyPressed() {
		return pressed != 0;
	}

	/** Forgets every press and held key, so a key acts again only after a new press. */
	public static final void clear() {
		keyState = 0;
		latched = 0;
		pressed = 0;
		previous = 0;
	}

	/** As clear, and the last raw key code is dropped too, so a held key acts once. */
	public static final void reset() {
		clear();
		GameCanvas.lastKey = 0;
	}
}
