package unnamed;

/** A person of the scene: it turns to the player nearby; talking to it starts its script (+1). */
public final class NpcActor extends Actor {
	/** Frozen people don't look around. */
	public static boolean frozen;

	public final void update() {
		PlayerData player = GameCanvas.player;
		int dx = (player.posX - posX) >> 8;
		int dy = (player.posY - posY) >> 8;
		// Turns only within 48 pixels, outside scene control, and while hasMove is false.
		if (sceneOrder < 0 && !hasMove && DrawUtil.distance(dx, dy) < 48) {
			setFacing(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP));
		}
	}

	public final int getScript() {
		return data(1);
	}
}
