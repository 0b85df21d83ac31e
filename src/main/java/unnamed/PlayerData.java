package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The player, always actors[0]. attrs (also reachable as props): 0/1 HP and max, 2/3 MP and max,
 * 4 attack, 5 defence, 6 critical %, 11 experience for the next level, 14 money, 19 level,
 * 20/21/24 key of the equipped weapon/armour/accessory (negative: none), 35 experience, 37 the
 * scene the player is in, 38/39 skill points.
 */
public final class PlayerData extends Actor {
	public static boolean dead;
	/**
	 * props is the same array as attrs. copyFrom copies into attrs rather than replacing it, so
	 * the two stay in step.
	 */
	public int[] props = attrs;
	/** Item stacks: potions, wine, gems and the like. */
	public Vector itemList = new Vector();
	/** Gear pieces: weapons, armour and accessories. */
	public Vector gearList = new Vector();
	/** The gear pieces by key, as the equipped slots name them. */
	public Hashtable gearTable = new Hashtable();
	public Equipment[] skills = new Equipment[2];
	public int regenTimer;
	private int regenAmount;
	private int nextKey;
	private int attackTimer;
	/** The trigger the player stood in last frame (-1 none). */
	int lastTrigger;
	String message;
	private int messageColor;
	private int messageTimer;

	/** Runs on every scene entry, once the player holds its shell again. */
	public final void init() {
		dead = false;
		lastTrigger = -1;
		messageTimer = 0;
		regenTimer = 0;
	}

	/** Level 1 stats, the starting kit of UpgradeTable.table, the starting skills, no task progress. */
	public final void startNewGame() {
		for (int i = 0; i < attrs.length; i++) {
			attrs[i] = 0;
		}
		attrs[19] = 1;
		attrs[1] = 120;
		attrs[3] = 50;
		attrs[4] = 10;
		attrs[5] = 3;
		attrs[6] = 5;
		attrs[11] = 60;
		attrs[20] = -1;
		attrs[21] = -1;
		attrs[24] = -1;
		itemList.removeAllElements();
		gearList.removeAllElements();
		gearTable.clear();
		short[] items = UpgradeTable.table[0];
		// table[0] holds pairs of item template id and count.
		for (int i = 0; i < items.length; i += 2) {
			for (int n = 0; n < items[i + 1]; n++) {
				addItem(Equipment.create((short) 1, items[i]));
			}
		}
		// table[1] holds the three starting gear ids (negative for none) and, at 4, the starting
		// money.
		short[] kit = UpgradeTable.table[1];
		for (int i = 0; i < 3; i++) {
			if (kit[i] >= 0) {
				addGear(Equipment.create((short) 0, kit[i]));
				// addGear stores a new piece, not the template, so the piece to wear is the last
				// element.
				equip((Equipment) gearList.lastElement());
			}
		}
		attrs[14] = kit[4];
		skills[0] = SaveStore.startSkills[0];
		skills[1] = SaveStore.startSkills[1];
		for (int i = 0; i < TaskTable.all.length; i++) {
			TaskTable.all[i].progress = 0;
		}
		enterScene(GameCanvas.sceneId, true);
	}

	/** Enters a scene; heal fills HP and MP. */
	public final void enterScene(int scene, boolean heal) {
		attrs[37] = scene;
		vx = 0;
		vy = 0;
		if (heal) {
			attrs[0] = attrs[1];
			attrs[2] = attrs[3];
		}
	}

	/** Copies a saved player: stats, facing, items, gear and skills. */
	public final void copyFrom(PlayerData saved) {
		System.arraycopy(saved.attrs, 0, attrs, 0, attrs.length);
		facing = saved.facing;
		// The lists and table are shared with the saved player, not copied.
		itemList = saved.itemList;
		gearList = saved.gearList;
		gearTable = saved.gearTable;
		skills = saved.skills;
		nextKey = 0;
		// nextKey goes past the highest key in use so new pieces don't clash in gearTable: keys 0
		// and 3 give 4.
		for (int i = 0; i < gearList.size(); i++) {
			nextKey = Math.max(nextKey, ((Equipment) gearList.elementAt(i)).attrs[7] + 1);
		}
	}

	/** Places the player's feet in the middle of a tile's bottom edge. */
	public final void setTilePosition(int tileX, int tileY) {
		// With a TILE of 16, tile (2, 3) puts the feet at pixel (40, 63) before the shift to fixed
		// point.
		posX = (tileX * GameMap.TILE + GameMap.TILE / 2) << 8;
		posY = (tileY * GameMap.TILE + GameMap.TILE - 1) << 8;
	}

	public final void turn(int facing) {
		setFacing(facing);
	}

	/** The facing for key flags 1 up, 2 down, 4 left, 8 right; down for anything else. */
	public final int toDirection(int keys) {
		if ((keys & 1) != 0) {
			return UP;
		}
		if ((keys & 4) != 0) {
			return LEFT;
		}
		if ((keys & 8) != 0) {
			return RIGHT;
		}
		return DOWN;
	}

	/** Walking, attacking and talking in play; map triggers start their scripts. */
	public final void update() {
		vx = 0;
		vy = 0;
		if (messageTimer > 0) {
			messageTimer--;
		}
		// The player only acts on screen 4, while alive, with no script running.
		if (sceneOrder >= 0 || GameCanvas.screenId != 4 || attrs[0] <= 0 || TaskIndex.currentScript != null) {
			return;
		}
		// Movement stays locked for the six frames after a swing.
		if (attackTimer > 0) {
			attackTimer--;
			return;
		}
		action = 0;
		// The low four key bits are the directions.
		int keys = KeyInput.keyState & 15;
		if (keys != 0) {
			setFacing(toDirection(keys));
			action = 1;
			// Left wins over right and up over down; 768 is 3.0 in the 8-bit fixed point of
			// positions.
			vx = (keys & 4) != 0 ? -768 : (keys & 8) != 0 ? 768 : 0;
			vy = (keys & 1) != 0 ? -768 : (keys & 2) != 0 ? 768 : 0;
		}
		if (KeyInput.isPressed(16384)) {
			// A person in front takes the select press as talking, before any swing.
			Actor target = findFacing(28);
			if (target instanceof NpcActor) {
				vx = 0;
				vy = 0;
				action = 0;
				TaskIndex.start(((NpcActor) target).getScript());
				return;
			}
			attack();
		}
		checkTriggers();
	}

	/** The live actor nearest in front of the player within reach. */
	private Actor findFacing(int reach) {
		Actor found = null;
		// best starts just above reach, so only actors at most reach away count.
		int best = reach + 1;
		// The probe point lies half the reach ahead of the feet.
		int x = (posX >> 8) + (facing == LEFT ? -reach / 2 : facing == RIGHT ? reach / 2 : 0);
		int y = (posY >> 8) + (facing == UP ? -reach / 2 : facing == DOWN ? reach / 2 : 0);
		for (int i = GameCanvas.activeHead; i >= 0; i = GameCanvas.actorNext[i]) {
			Actor a = GameCanvas.actors[i];
			if (a == this || !(a instanceof NpcActor || a instanceof MonsterActor)) {
				continue;
			}
			int d = DrawUtil.distance((a.posX >> 8) - x, (a.posY >> 8) - y);
			if (d < best && (!(a instanceof MonsterActor) || ((MonsterActor) a).isAlive())) {
				best = d;
				found = a;
			}
		}
		return found;
	}

	/** Swings at the monsters in front. */
	private void attack() {
		attackTimer = 6;
		action = 2;
		int x = (posX >> 8) + (facing == LEFT ? -16 : facing == RIGHT ? 16 : 0);
		// The swing point and the monster's point are both raised 8 pixels, and a hit lands within
		// 20 pixels on each axis.
		int y = (posY >> 8) + (facing == UP ? -16 : facing == DOWN ? 16 : 0) - 8;
		for (int i = GameCanvas.activeHead; i >= 0; i = GameCanvas.actorNext[i]) {
			Actor a = GameCanvas.actors[i];
			if (a instanceof MonsterActor && ((MonsterActor) a).isAlive()
					&& Math.abs((a.posX >> 8) - x) <= 20 && Math.abs((a.posY >> 8) - 8 - y) <= 20) {
				((MonsterActor) a).hurt(damage(attrs[4], a.attrs[5], attrs[6]));
			}
		}
	}

	/** Entering a trigger of the map starts its script; standing in it does not. */
	private void checkTriggers() {
		short[][] triggers = GameMap.triggers;
		int inside = -1;
		// When triggers overlap, the last one that holds the point wins.
		for (int i = 0; triggers != null && i < triggers.length; i++) {
			short[] t = triggers[i];
			if (DrawUtil.pointInRect(posX >> 8, posY >> 8, t)) {
				inside = i;
			}
		}
		// lastTrigger is set before the script starts, so standing still does not start it again.
		// Leaving sets it to -1, so entering again does.
		if (inside >= 0 && inside != lastTrigger) {
			lastTrigger = inside;
			TaskIndex.start(triggers[inside][4]);
			return;
		}
		lastTrigger = inside;
	}

	public final void hurt(int damage) {
		attrs[0] = Math.max(0, attrs[0] - damage);
		// Shows the damage in colour 1 for one second.
		showMessage(1, "-" + damage, (byte) 1);
		if (attrs[0] == 0) {
			dead = true;
		}
	}

	public final void regenerate() {
		attrs[0] = Math.min(attrs[1], attrs[0] + regenAmount);
	}

	/** Adds experience; each full bar raises the level. */
	public final void addExperience(int amount) {
		attrs[35] += amount;
		// The loop allows several levels from one gain: 130 at level 1, needing 60, ends at level
		// 2 with 70 of the 120 now needed.
		while (attrs[35] >= attrs[11]) {
			attrs[35] -= attrs[11];
			attrs[19]++;
			attrs[11] = 60 * attrs[19];
			attrs[1] += 20;
			attrs[3] += 10;
			attrs[4] += 3;
			attrs[5] += 2;
			attrs[38]++;
			attrs[39]++;
			attrs[0] = attrs[1];
			attrs[2] = attrs[3];
			showMessage(2, "升级", (byte) 2);
		}
	}

	public final void addMoney(int amount) {
		attrs[14] += amount;
	}

	/** Text above the player in a colour of Metrics.colors, for a number of seconds. */
	public final void showMessage(int color, String text, byte seconds) {
		message = text;
		messageColor = Metrics.colors[color];
		// Counts 18 frames to a second.
		messageTimer = seconds * 18;
	}

	public final void draw(Graphics g) {
		super.draw(g);
		if (messageTimer > 0) {
			g.setFont(Metrics.plainFont);
			// The text rises over the last 36 frames: the offset goes from 0 up to 18 pixels as
			// the timer runs down.
			DrawUtil.drawOutlinedString(g, message, (posX >> 8) - Camera.viewX, (posY >> 8) - Camera.viewY - 40 - (36 - Math.min(36, messageTimer)) / 2,
					Graphics.HCENTER | Graphics.BOTTOM, messageColor, 0);
		}
	}

	/** Touch in play: the soft key corners, a tap on the player acts, elsewhere walks that way. */
	public final void onPointer(int x, int y) {
		GameCanvas canvas = GameCanvas.instance;
		// The soft key corners are tested first, so they work on every screen.
		if (GameCanvas.pointInRect(x, y, GameCanvas.hitZones[3])) {
			canvas.keyPressed(6);
		} else if (GameCanvas.pointInRect(x, y, GameCanvas.hitZones[4])) {
			canvas.keyPressed(7);
		} else if (GameCanvas.screenId == 15) {
			canvas.keyPressed(5);
		} else if (GameCanvas.screenId == 4) {
			int dx = x - ((posX >> 8) - Camera.viewX);
			int dy = y - ((posY >> 8) - 16 - Camera.viewY);
			// A tap within 20 by 24 pixels of a point 16 above the feet counts as select.
			if (Math.abs(dx) < 20 && Math.abs(dy) < 24) {
				canvas.keyPressed(5);
			} else if (Math.abs(dx) > Math.abs(dy)) {
				canvas.keyPressed(dx < 0 ? 3 : 4);
			} else {
				canvas.keyPressed(dy < 0 ? 1 : 2);
			}
		}
	}

	// ---- inventory ----

	/** Adds one of an item to its stack. */
	public final void addItem(Equipment item) {
		Equipment stack = findItem(item.getTemplateId());
		if (stack == null) {
			stack = Equipment.create((short) 1, item.getTemplateId());
			// A new stack starts at 0, so each call adds exactly one.
			stack.attrs[3] = 0;
			itemList.addElement(stack);
		}
		stack.attrs[3]++;
	}

	/** Adds a new piece of the given gear. */
	public final void addGear(Equipment gear) {
		Equipment piece = Equipment.create((short) 0, gear.getTemplateId());
		// Each piece gets a fresh key, which the slots and gearTable name it by.
		piece.attrs[7] = (short) nextKey++;
		gearList.addElement(piece);
		gearTable.put(String.valueOf(piece.attrs[7]), piece);
	}

	public final void removeItem(Equipment item, int count) {
		consumeItem(0x1000 | item.getTemplateId(), count);
	}

	/** Removes a gear piece, taking it off first when it is worn. */
	public final void removeGear(Equipment gear, int count) {
		if (count <= 0 || !gearList.contains(gear)) {
			return;
		}
		int slot = slotOf(gear);
		// A worn piece is taken off first, so its bonuses leave the stats. Any count above 0
		// removes just this piece.
		if (attrs[slot] == gear.attrs[7]) {
			addStats(gear, -1);
			attrs[slot] = -1;
		}
		gearList.removeElement(gear);
		gearTable.remove(String.valueOf(gear.attrs[7]));
	}

	/** Takes count of an item (0x1000 | template id) from its stack. */
	public final void consumeItem(int code, int count) {
		// The low 12 bits hold the template id.
		Equipment stack = findItem(code & 0xFFF);
		if (stack != null) {
			stack.attrs[3] -= count;
			if (stack.attrs[3] <= 0) {
				itemList.removeElement(stack);
			}
		}
	}

	/** How many gems this gear piece's upgrade uses the player has. */
	public final int countGems(Equipment gear) {
		Equipment stack = findItem(gear.getGemId());
		return stack == null ? 0 : stack.getQuantity();
	}

	/** The worn pieces in slot order (weapon, armour, accessory); null when none is worn. */
	public final Equipment[] getEquipped() {
		Vector worn = new Vector();
		int[] slots = { 20, 21, 24 };
		for (int i = 0; i < slots.length; i++) {
			if (attrs[slots[i]] >= 0) {
				worn.addElement(wornIn(slots[i]));
			}
		}
		// Gives null, not an empty array, when nothing is worn.
		if (worn.isEmpty()) {
			return null;
		}
		Equipment[] result = new Equipment[worn.size()];
		worn.copyInto(result);
		return result;
	}

	/** Wears a gear piece in its slot in place of the one there; false when the level is too low. */
	public final boolean equip(Equipment gear) {
		// Gear attribute 6 is the level needed.
		if (gear.attrs[6] > attrs[19]) {
			return false;
		}
		int slot = slotOf(gear);
		Equipment worn = wornIn(slot);
		if (worn != null) {
			addStats(worn, -1);
		}
		addStats(gear, 1);
		// The slot stores the piece's key, not the piece.
		attrs[slot] = gear.attrs[7];
		return true;
	}

	/** Uses an item from the bag: potions heal at once, wine a little every frame for a while. */
	public final boolean useItem(Equipment item) {
		short[] template = Equipment.itemTemplates[item.getTemplateId()];
		switch (item.attrs[1]) {
		case 0:
			attrs[0] = Math.min(attrs[1], attrs[0] + template[3]);
			break;
		case 1:
			attrs[2] = Math.min(attrs[3], attrs[2] + template[3]);
			break;
		case 2:
			regenTimer = 40;
			// Integer division drops the remainder: 100 gives 2 for each of 40 ticks, 80 in all.
			regenAmount = template[3] / 40;
			break;
		default:
			return false;
		}
		consumeItem(0x1000 | item.getTemplateId(), 1);
		return true;
	}

	/** Uses an item by 0x1000 | template id; false when there is none. */
	public final boolean useItem(int code) {
		Equipment stack = (code & 0x1000) != 0 ? findItem(code & 0xFFF) : null;
		return stack != null && useItem(stack);
	}

	/** The piece worn in a slot (attribute 20, 21 or 24); null when none. */
	public final Equipment wornIn(int slot) {
		// gearTable is keyed by the key's decimal string.
		return attrs[slot] < 0 ? null : (Equipment) gearTable.get(String.valueOf(attrs[slot]));
	}

	private Equipment findItem(int templateId) {
		for (int i = 0; i < itemList.size(); i++) {
			Equipment e = (Equipment) itemList.elementAt(i);
			if (e.getTemplateId() == templateId) {
				return e;
			}
		}
		return null;
	}

	private static int slotOf(Equipment gear) {
		switch (gear.getKind()) {
		case 0:
			return 20;
		case 1:
			return 21;
		}
		// Every kind other than 0 and 1 goes to the accessory slot.
		return 24;
	}

	private void addStats(Equipment gear, int sign) {
		short[] stats = gear.getBonuses();
		for (int i = 0; i < stats.length; i++) {
			// Bonus i adds to player attribute i, so bonus indices must match attrs indices.
			attrs[i] += sign * stats[i];
		}
		// Taking off max HP or MP bonuses can leave the current value above the max, so it is
		// clamped.
		attrs[0] = Math.min(attrs[0], attrs[1]);
		attrs[2] = Math.min(attrs[2], attrs[3]);
	}
}
