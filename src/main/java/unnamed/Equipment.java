package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One record for gear, items and skills. attrs: 0 category (0 gear, 1 item, 2 skill), 1 gear kind
 * (0 weapon, 1 armour, 4 accessory), item type or skill line, 2 template id, 3 quantity, 4 level
 * (gear upgrades, skill points spent), 5 level cap, 6 level needed to wear, 7 key of a gear piece.
 * stats are the bonuses to the player's attributes, by attribute index.
 * The templates come from /bin/item.bin: gear (name, description, then kind, icon, price, level
 * needed, level cap, gain per upgrade and the seven stats as shorts), items (name, description, type,
 * icon, price, effect) and skills (name, description, icon).
 */
public final class Equipment {
	public static String[][] gearTexts;
	public static short[][] gearTemplates;
	public static String[][] itemTexts;
	public static short[][] itemTemplates;
	public static String[][] skillTexts;
	public static short[] skillIcons;
	public short[] stats = new short[7];
	public short[] attrs = new short[8];

	static {
		// Templates are read once, when the class is first used.
		try {
			DataInputStream in = new DataInputStream(Equipment.class.getResourceAsStream("/bin/item.bin"));
			gearTexts = new String[in.readShort()][2];
			// Gear holds 13 shorts: kind, icon, price, level needed, level cap, gain per upgrade,
			// then stats at 6..12.
			gearTemplates = new short[gearTexts.length][13];
			readTemplates(in, gearTexts, gearTemplates);
			itemTexts = new String[in.readShort()][2];
			itemTemplates = new short[itemTexts.length][4];
			readTemplates(in, itemTexts, itemTemplates);
			skillTexts = new String[in.readShort()][2];
			skillIcons = new short[skillTexts.length];
			for (int i = 0; i < skillTexts.length; i++) {
				skillTexts[i][0] = in.readUTF();
				skillTexts[i][1] = in.readUTF();
				skillIcons[i] = in.readShort();
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void readTemplates(DataInputStream in, String[][] texts, short[][] values) throws IOException {
		for (int i = 0; i < texts.length; i++) {
			texts[i][0] = in.readUTF();
			texts[i][1] = in.readUTF();
			for (int j = 0; j < values[i].length; j++) {
				values[i][j] = in.readShort();
			}
		}
	}

	/** A new gear piece (kind 0), item (1) or skill (2) of a template. */
	public static final Equipment create(short kind, int id) {
		Equipment e = new Equipment();
		e.attrs[0] = kind;
		e.attrs[2] = (short) id;
		e.attrs[3] = 1;
		switch (kind) {
		case 0:
			short[] gear = gearTemplates[id];
			e.attrs[1] = gear[0];
			e.attrs[5] = gear[4];
			e.attrs[6] = gear[3];
			// Template columns 6..12 become stats 0..6.
			System.arraycopy(gear, 6, e.stats, 0, 7);
			break;
		case 1:
			e.attrs[1] = itemTemplates[id][0];
			break;
		default:
			// A skill takes its line from column 0 of its UpgradeTable row.
			e.attrs[1] = UpgradeTable.rows[id][0];
			break;
		}
		return e;
	}

	/** The chance in percent that an upgrade to this level succeeds. */
	public static final int getSuccessRate(int level) {
		// Level 1 gives 100, 2 gives 80 and 5 gives 20. Level 6 and up stays at 10.
		return Math.max(10, 120 - level * 20);
	}

	public final short[] getBonuses() {
		return stats;
	}

	public final short getKind() {
		return attrs[1];
	}

	public final String getName() {
		return texts()[0];
	}

	public final String getDescription() {
		if (attrs[0] != 0) {
			return texts()[1];
		}
		String text = texts()[1];
		// Labels for stats 1, 3, 4, 5 and 6. Null labels and zero stats add nothing.
		String[] names = { null, " 生命+", null, " 魔法+", " 攻击+", " 防御+", " 暴击+" };
		for (int i = 0; i < names.length; i++) {
			if (names[i] != null && stats[i] != 0) {
				text += names[i] + stats[i];
			}
		}
		return text + " 需要等级" + attrs[6];
	}

	private String[] texts() {
		return attrs[0] == 0 ? gearTexts[attrs[2]] : attrs[0] == 1 ? itemTexts[attrs[2]] : skillTexts[attrs[2]];
	}

	public final int getIconId() {
		return attrs[0] == 0 ? gearTemplates[attrs[2]][1] : attrs[0] == 1 ? itemTemplates[attrs[2]][1] : skillIcons[attrs[2]];
	}

	public final short getPrice() {
		return attrs[0] == 0 ? gearTemplates[attrs[2]][2] : attrs[0] == 1 ? itemTemplates[attrs[2]][2] : 0;
	}

	public final int getQuantity() {
		return attrs[3];
	}

	public final int getTemplateId() {
		return attrs[2];
	}

	/** The skill template of the next level; negative at the top. */
	public final int getNextLevelId() {
		return UpgradeTable.rows[attrs[2]][2];
	}

	/** The item template of the gem that upgrades this kind of gear. */
	public final int getGemId() {
		// Weapons take 10, armour 11, any other kind 12.
		return attrs[1] == 0 ? 10 : attrs[1] == 1 ? 11 : 12;
	}

	/** Gems needed for an upgrade to this level. */
	public final int getGemCost(int level) {
		return level;
	}

	/** Raises the level; the stat gains are returned by attribute index. */
	public final short[] applyUpgrade() {
		short[] gained = new short[stats.length];
		// A weapon gains stat 4, armour stat 5, any other kind stat 6. The gain is gear column 5,
		// so only gear can be upgraded.
		int stat = attrs[1] == 0 ? 4 : attrs[1] == 1 ? 5 : 6;
		gained[stat] = gearTemplates[attrs[2]][5];
		stats[stat] += gained[stat];
		attrs[4]++;
		return gained;
	}

	/**
	 * A failed upgrade breaks the piece: it leaves its owner's gear, and the stats it gave are
	 * returned negated for the caller to take off.
	 */
	public final short[] getLossStats() {
		short[] loss = new short[stats.length];
		for (int i = 0; i < stats.length; i++) {
			loss[i] = (short) -stats[i];
		}
		PlayerData owner = GameCanvas.player;
		// The piece goes from both the list and the table, where it is keyed by attrs[7] as a
		// string.
		owner.gearList.removeElement(this);
		owner.gearTable.remove(String.valueOf(attrs[7]));
		return loss;
	}
}
