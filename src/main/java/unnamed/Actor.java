package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An actor of the scene in one of GameCanvas's 60 shells. Its static data is the actor's row in
 * Constants.actorData (type +0, template or script +1, misc bits +2, action +3, facing +7, x +8,
 * y +9, rect +10..+13, camera mode +15). Misc bits, which are also the low bits of flags: 0x2 gets
 * no shell unless forced, 0x4 always live, 0x8 drawn, 0x10 state kept between visits, 0x40 comes
 * back once out of view, 0x80 removed. Positions are in 1/256 pixel, at the actor's feet.
 */
public class Actor {
	public static final int DOWN = 0;
	public static final int LEFT = 1;
	public static final int UP = 2;
	public static final int RIGHT = 3;
	/** The actor data fields that a kept actor's state is made of, and no attributes. */
	private static final byte[][] SAVE_FIELDS = { { 2, 3, 7, 8, 9 }, null };
	public static short[] tmpRect = new short[4];
	public static int globalCounter;
	public int actorId = -1;
	public int slot = -1;
	public int posX;
	public int posY;
	/** Speed in 1/256 pixel per frame. */
	public int vx;
	public int vy;
	public int facing;
	public int action;
	public int flags;
	public int sortY = -1;
	public int[] attrs = new int[40];
	public CursorSprite sprite;
	public int sceneOrder = -1;
	public int sceneStep;
	public boolean hasMove;
	public boolean hasAction;
	private int animationLoops = -1;
	private int moveX;
	private int moveY;
	private int actionTimer;

	public static final void setProperty(int actorId, short field, int value) {
		Constants.actorData[Constants.actorOffsets[actorId] + field] = (short) value;
	}

	public static final byte[][] getSaveFields() {
		return SAVE_FIELDS;
	}

	/** The damage of one hit: attack less defence, at least 1, doubled by a critical hit. */
	public static final int damage(int attack, int defence, int critical) {
		// At least 1 even when defence beats attack. For example attack 50 and defence 30 give 20
		// plus 0..10, so 20..30.
		int hit = Math.max(1, attack - defence + DrawUtil.random(0, attack / 5));
		// critical is a percent chance: 0 never doubles, 100 always does.
		return DrawUtil.random(1, 100) <= critical ? hit * 2 : hit;
	}

	/** A property id with bit 0x4000 reads the actor's data field, any other an attribute. */
	public final int getProperty(int id) {
		if ((id & 0x4000) != 0) {
			// With no actor id the field reads 0. The low 12 bits pick the field.
			return actorId < 0 ? 0 : Constants.actorData[Constants.actorOffsets[actorId] + (id & 0xFFF)];
		}
		return attrs[id];
	}

	protected final short data(int field) {
		return Constants.actorData[Constants.actorOffsets[actorId] + field];
	}

	/** Takes a shell for the actor; a removed actor refuses, and one with misc bit 0x2 unless forced. */
	public boolean activate(int shell, int actorId, boolean force) {
		if (actorId >= 0) {
			this.actorId = actorId;
			// A refused actor keeps the id just set but takes no shell and changes no other state.
			if ((data(2) & 0x80) != 0 || ((data(2) & 0x2) != 0 && !force)) {
				return false;
			}
			flags = data(2);
			posX = data(8) << 8;
			posY = data(9) << 8;
			facing = data(7);
			action = data(3);
			short animation = Constants.typeAnimations[data(0)];
			if (animation >= 0) {
				// Sprite actions come four per action, one per facing: action 1 facing RIGHT is
				// sprite action 7.
				sprite = new CursorSprite(Constants.animations[animation], 0, 0, action * 4 + facing);
			}
		}
		// With a negative id there is no data row, so position, flags and sprite stay as they
		// were.
		this.actorId = actorId;
		slot = shell;
		vx = 0;
		vy = 0;
		sceneOrder = -1;
		hasMove = false;
		hasAction = false;
		sortY = posY >> 8;
		globalCounter++;
		return true;
	}

	public boolean deactivate() {
		slot = -1;
		return true;
	}

	public void onDeactivated() {
		if (sprite != null) {
			sprite.release();
			sprite = null;
		}
		sortY = -1;
	}

	public void init() {
	}

	public void update() {
	}

	public void draw(Graphics g) {
		if (sprite != null) {
			sprite.x = (posX >> 8) - Camera.viewX;
			sprite.y = (posY >> 8) - Camera.viewY;
			sprite.draw(g);
		}
	}

	/** Moves by the speed; a wall or the map's edge stops the blocked direction. */
	public void updateMotion() {
		GameMap map = GameMap.current;
		// Feet x is probed six pixels ahead, feet y one pixel below or four above. The axes are
		// moved one at a time, so a wall on one still lets the actor slide along the other.
		if (vx != 0 && !map.isBlocked((posX + vx >> 8) + (vx > 0 ? 6 : -6), posY >> 8)) {
			posX += vx;
		}
		if (vy != 0 && !map.isBlocked(posX >> 8, (posY + vy >> 8) + (vy > 0 ? 1 : -4))) {
			posY += vy;
		}
	}

	public void updateAnimation() {
		sortY = posY >> 8;
		if (sprite != null) {
			// A loop count of 0 or -1 never returns the actor to standing.
			if (animationLoops > 0 && sprite.isFinished(animationLoops)) {
				action = 0;
				animationLoops = -1;
			}
			sprite.setAction(action * 4 + facing);
			sprite.advance();
		}
	}

	public final void centerCamera() {
		Camera.targetX = posX >> 8;
		Camera.targetY = (posY >> 8) - 16;
	}

	/** A mask with bit 31 asks for all of its other bits, any other mask for any of its bits. */
	public final boolean hasFlag(int mask) {
		if (mask < 0) {
			// For example mask 0x80000006 holds only when both 0x2 and 0x4 are set.
			return (flags & mask & 0x7FFFFFFF) == (mask & 0x7FFFFFFF);
		}
		return (flags & mask) != 0;
	}

	public final void addFlags(int mask) {
		flags |= mask;
	}

	/** Plays an action; after loops plays (-1: for ever) the actor stands again. */
	public final void playAnimation(int action, int loops, boolean restart) {
		this.action = action;
		animationLoops = loops;
		if (sprite != null) {
			if (restart) {
				sprite.setAction(-1);
			}
			sprite.setAction(action * 4 + facing);
		}
	}

	public void resetState() {
		vx = 0;
		vy = 0;
		action = 0;
		sceneOrder = -1;
		sceneStep = 0;
	}

	public final void setFacing(int facing) {
		this.facing = facing;
		if (sprite != null) {
			sprite.setAction(action * 4 + facing);
		}
	}

	public final void setAction(int action) {
		this.action = action;
		if (sprite != null) {
			sprite.setAction(action * 4 + facing);
		}
	}

	/**
	 * Follows the actor's track of the running cutscene: each key is five bytes (frame, action,
	 * facing, dx, dy in pixels per frame), and sceneStep is the key in force.
	 */
	public final void enterCutscene() {
		byte[] keys = Constants.cutsceneData[GameCanvas.sceneIndex][sceneOrder];
		// A negative timer counts as frame 0.
		int time = Math.max(0, GameCanvas.sceneTimer);
		if (time == 0) {
			sceneStep = 0;
			applyKey(keys, 0);
		}
		// This catches up every key whose frame has been reached, so keys must be in frame order.
		while ((sceneStep + 1) * 5 < keys.length && keys[(sceneStep + 1) * 5] <= time) {
			applyKey(keys, ++sceneStep);
		}
		posX += vx;
		posY += vy;
		updateAnimation();
	}

	private void applyKey(byte[] keys, int key) {
		action = keys[key * 5 + 1];
		facing = keys[key * 5 + 2];
		// Pixels per frame to 1/256 pixel: a dx of 2 gives 512.
		vx = keys[key * 5 + 3] << 8;
		vy = keys[key * 5 + 4] << 8;
	}

	/**
	 * Takes the actor out of the scene: for good, or, with respawn, until the view has left it
	 * (for actors with misc bit 0x40).
	 */
	public final void remove(boolean respawn) {
		// 0x2 keeps the actor out unless forced, and 0x80 keeps it out for good.
		int bit = respawn ? 0x2 : 0x80;
		flags |= bit;
		if (actorId >= 0) {
			// The bit is also written to the data row, so it lasts after the shell is gone.
			setProperty(actorId, (short) 2, data(2) | bit);
		}
		// onDeactivated runs only when the canvas really gave up the shell.
		if (slot >= 0 && GameCanvas.deactivateActor(slot) != null) {
			onDeactivated();
		}
	}

	/** A script move: walks to moveX, moveY at two pixels a frame. */
	public final void startMove(int x, int y) {
		moveX = x << 8;
		moveY = y << 8;
		hasMove = true;
		// runMove lowers this count once, when the move arrives.
		TaskIndex.moveCount++;
	}

	public final void runMove() {
		int dx = moveX - posX;
		int dy = moveY - posY;
		// 512 is two pixels in 1/256 units.
		int step = 512;
		// Within one step on both axes the actor snaps to the target and ends the move.
		if (Math.abs(dx) <= step && Math.abs(dy) <= step) {
			posX = moveX;
			posY = moveY;
			vx = 0;
			vy = 0;
			action = 0;
			hasMove = false;
			TaskIndex.moveCount--;
		} else {
			// Each axis is capped on its own, so a diagonal move goes up to two pixels on both.
			vx = Math.abs(dx) <= step ? dx : (dx > 0 ? step : -step);
			vy = Math.abs(dy) <= step ? dy : (dy > 0 ? step : -step);
			// Facing follows the larger axis; a tie faces up or down.
			facing = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
			action = 1;
			posX += vx;
			posY += vy;
		}
		updateAnimation();
	}

	/** A script action: plays an action for a number of frames. */
	public final void startAction(int action, int frames) {
		// Loops -1 keeps the action until the timer ends it.
		playAnimation(action, -1, true);
		actionTimer = frames;
		hasAction = true;
		TaskIndex.actionCount++;
	}

	public final void runAction() {
		updateAnimation();
		// A count of 0 or less ends the action after one frame.
		if (--actionTimer <= 0) {
			action = 0;
			hasAction = false;
			TaskIndex.actionCount--;
		}
	}
}
