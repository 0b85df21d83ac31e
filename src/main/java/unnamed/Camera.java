package unnamed;

/** The view onto the map: a 240x320 window whose top left is viewX, viewY in map pixels. */
public final class Camera {
	public static int viewX;
	public static int viewY;
	/** The view as left, top, right, bottom. */
	public static short[] viewRect = new short[4];
	/** The map point the view centres on when it follows. */
	public static int targetX;
	public static int targetY;
	/** The actor the camera follows instead of the player; null for the player. */
	public static Actor focus;
	/** A locked camera stays where it is. */
	public static boolean locked;

	/** Follows the target when asked and not locked, then keeps the view inside the map. */
	public static final void update(boolean follow) {
		if (follow && !locked) {
			// 120 and 160 are half of 240 and 320, so the target sits at the view's centre.
			viewX = targetX - 120;
			viewY = targetY - 160;
		}
		GameMap map = GameMap.current;
		if (map != null) {
			// max is applied last, so a map smaller than the view pins it at 0.
			viewX = Math.max(0, Math.min(viewX, map.width - 240));
			viewY = Math.max(0, Math.min(viewY, map.height - 320));
		}
		viewRect[0] = (short) viewX;
		viewRect[1] = (short) viewY;
		// Right and bottom are inclusive: viewX 100 gives 100..339.
		viewRect[2] = (short) (viewX + 239);
		viewRect[3] = (short) (viewY + 319);
	}

	/** Centres the view on a map point. */
	public static final void moveTo(int x, int y) {
		viewX = x - 120;
		viewY = y - 160;
	}
}
