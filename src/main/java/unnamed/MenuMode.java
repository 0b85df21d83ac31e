package unnamed;

import java.util.Vector;

/**
 * The list behind the game menu screens. Modes: 0 the three worn slots (weapon, armour,
 * accessory); 1..3 the gear that fits one slot, row 0 being the back entry; 4..7 the item tabs
 * (usable items, other items, weapons and armour, accessories); 8 and 9 the shop's items and
 * gear; 10 the skills. The selection moves with up and down, scrolling the visible rows.
 */
public final class MenuMode {
	public static final MenuMode instance = new MenuMode();
	/**
	 * Rows shown per mode, indexed by mode 0..10; a new mode needs an entry here.
	 */
	private static final int[] VISIBLE_ROWS = { 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 2 };
	public int cursorRow;
	public int firstVisible;
	private int mode;
	private int selected;
	private Vector list = new Vector();

	public final void setMode(int mode, boolean reset) {
		this.mode = mode;
		if (reset) {
			selected = 0;
			firstVisible = 0;
			cursorRow = 0;
		}
		reload();
	}

	/** Rebuilds the list, keeping the selection inside it. */
	public final void reload() {
		list.removeAllElements();
		PlayerData player = GameCanvas.player;
		switch (mode) {
		case 0:
			// Player attribute indices of the weapon, armour and accessory keys; an empty slot
			// adds a null row.
			int[] slots = { 20, 21, 24 };
			for (int i = 0; i < slots.length; i++) {
				list.addElement(player.wornIn(slots[i]));
			}
			break;
		case 1:
		case 2:
		case 3:
			// Row 0 is the back entry.
			list.addElement(null);
			// Mode 1 lists kind 0, mode 2 kind 1 and mode 3 kind 4.
			addGear(player, mode == 1 ? 0 : mode == 2 ? 1 : 4, -1);
			break;
		case 4:
		case 5:
			for (int i = 0; i < player.itemList.size(); i++) {
				Equipment item = (Equipment) player.itemList.elementAt(i);
				// Kinds below 10 go to tab 4 and the rest to tab 5.
				if ((item.getKind() < 10) == (mode == 4)) {
					list.addElement(item);
				}
			}
			break;
		case 6:
			addGear(player, 0, 1);
			break;
		case 7:
			addGear(player, 4, -1);
			break;
		case 8:
		case 9:
			short[] goods = UpgradeTable.table[mode == 8 ? 2 : 3];
			for (int i = 0; i < goods.length; i++) {
				// Shop rows are new instances built from the template ids of table 2 or 3, type 1
				// for items and 0 for gear.
				list.addElement(Equipment.create((short) (mode == 8 ? 1 : 0), goods[i]));
			}
			break;
		case 10:
			for (int i = 0; i < player.skills.length; i++) {
				list.addElement(player.skills[i]);
			}
			break;
		}
		int count = list.size();
		// An empty list leaves the selection at 0.
		if (selected >= count) {
			selected = Math.max(0, count - 1);
		}
		// Scrolls just enough to keep the selection visible: selected 6 with 4 rows and
		// firstVisible 0 gives firstVisible 3 and cursorRow 3.
		if (firstVisible > selected) {
			firstVisible = selected;
		}
		if (selected >= firstVisible + getVisibleRows()) {
			firstVisible = selected - getVisibleRows() + 1;
		}
		cursorRow = selected - firstVisible;
	}

	/** The gear pieces of one or two kinds that are not worn. */
	private void addGear(PlayerData player, int kind, int otherKind) {
		for (int i = 0; i < player.gearList.size(); i++) {
			Equipment gear = (Equipment) player.gearList.elementAt(i);
			// A piece counts as worn when its key, attrs[7], is in any of the three slot
			// attributes.
			boolean worn = player.attrs[20] == gear.attrs[7] || player.attrs[21] == gear.attrs[7] || player.attrs[24] == gear.attrs[7];
			if (!worn && (gear.getKind() == kind || gear.getKind() == otherKind)) {
				list.addElement(gear);
			}
		}
	}

	/** Moves the selection with up and down; true when it moved. */
	public final boolean update() {
		int old = selected;
		// Up is checked first, so it wins when up and down are pressed together.
		if (KeyInput.isPressed(1) && selected > 0) {
			selected--;
		} else if (KeyInput.isPressed(2) && selected < list.size() - 1) {
			selected++;
		}
		if (selected < firstVisible) {
			firstVisible = selected;
		} else if (selected >= firstVisible + getVisibleRows()) {
			firstVisible = selected - getVisibleRows() + 1;
		}
		cursorRow = selected - firstVisible;
		return selected != old;
	}

	public final void reset() {
		mode = 0;
		list.removeAllElements();
		selected = 0;
		firstVisible = 0;
		cursorRow = 0;
	}

	/** Selects a visible row. */
	public final void select(int row) {
		// Rows outside the window or past the list's end are ignored.
		if (row >= 0 && row < getVisibleRows() && firstVisible + row < list.size()) {
			cursorRow = row;
			selected = firstVisible + row;
		}
	}

	public final Equipment getSelected() {
		return getItem(selected);
	}

	public final int getSelectedIndex() {
		return selected;
	}

	public final Equipment getItem(int index) {
		return index >= 0 && index < list.size() ? (Equipment) list.elementAt(index) : null;
	}

	public final int getItemCount() {
		return list.size();
	}

	public final int getVisibleRows() {
		return VISIBLE_ROWS[mode];
	}
}
