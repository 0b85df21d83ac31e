package unnamed;

/**
 * A monster: it comes at the player once the player is near and hits while it stands next to
 * it. Its stats come from Constants.monsters by the template in its actor data (+1).
 */
public final class MonsterActor extends Actor {
	private short[] template;
	private int attackTimer;
	private int dyingTimer;

	public final void init() {
		// Template fields as used here: 0 HP, 1 attack, 2 defence, 3 experience, 4 money, 5 speed,
		// 6 sight range.
		template = Constants.monsters[data(1)];
		attrs[0] = template[0];
		attrs[1] = template[0];
		attrs[4] = template[1];
		attrs[5] = template[2];
		attackTimer = 0;
		dyingTimer = 0;
	}

	public final void update() {
		if (sceneOrder >= 0) {
			return;
		}
		if (dyingTimer > 0) {
			// Killed: it shows a moment, then leaves the scene by its own update.
			if (--dyingTimer == 0) {
				remove((data(2) & 0x10) == 0);
			}
			return;
		}
		PlayerData player = GameCanvas.player;
		// Positions carry 8 fraction bits, so the shift gives whole pixels.
		int dx = (player.posX - posX) >> 8;
		int dy = (player.posY - posY) >> 8;
		int distance = DrawUtil.distance(dx, dy);
		vx = 0;
		vy = 0;
		action = 0;
		if (player.attrs[0] <= 0 || distance > template[6]) {
			return;
		}
		facing = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
		if (distance > 18) {
			// The speed is split along the direction with integer division: dx 30, distance 50 and
			// speed 10 give vx 6.
			vx = dx * template[5] / distance;
			vy = dy * template[5] / distance;
			action = 1;
		} else if (--attackTimer <= 0) {
			attackTimer = 20;
			action = 2;
			player.hurt(damage(attrs[4], player.attrs[5], 0));
		}
	}

	/**
	 * Takes a hit. The killing hit pays the player its experience and money and counts for the
	 * tasks that hunt this monster.
	 */
	public final void hurt(int damage) {
		// Hits taken while dying are ignored, so the rewards and kill count are paid once.
		if (dyingTimer > 0) {
			return;
		}
		attrs[0] -= damage;
		if (attrs[0] <= 0) {
			attrs[0] = 0;
			dyingTimer = 6;
			vx = 0;
			vy = 0;
			action = 3;
			GameCanvas.player.addExperience(template[3]);
			GameCanvas.player.addMoney(template[4]);
			TaskTable.onKill(data(1));
		}
	}

	public final boolean isAlive() {
		return dyingTimer == 0 && attrs[0] > 0;
	}
}
