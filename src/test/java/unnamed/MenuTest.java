/*
 * Plays one new game and works its menus by keys and taps in name order, each test going on from
 * the player state the last one left: money, items, level and gear. Helpers count item stacks,
 * open a game-menu entry by stepping selectedIndex, and back out to play with the right soft key.
 * EquipMenu's private flags, touch zones and the list's mode are read through Host.get. Money
 * checks follow one running balance: 1000 set before the shop, then each purchase and sale applied
 * to it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The item keys, the game menu (right soft key) and the shop (key 0) in a new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/**
	 * Captured once after the new game; every test reads and sets this same player.
	 */
	private static PlayerData player;

	@BeforeClass
	public static void startGame() {
		Host.start();
		Host.newGame();
		player = GameCanvas.player;
	}

	static boolean shown(String flag) {
		// Host.get with a null owner reads a private static boolean, one of the flags set while an
		// EquipMenu popup shows.
		return ((Boolean) Host.get(EquipMenu.class, null, flag)).booleanValue();
	}

	/**
	 * Returns the quantity of the first stack with the template, or 0 when no stack has it.
	 */
	static int count(int templateId) {
		for (int i = 0; i < player.itemList.size(); i++) {
			Equipment e = (Equipment) player.itemList.elementAt(i);
			if (e.getTemplateId() == templateId) {
				return e.getQuantity();
			}
		}
		return 0;
	}

	/** Opens an entry of the game menu from play. */
	static void openMenu(int entry) {
		Host.press(Host.SOFT_RIGHT);
		assertEquals(20, GameCanvas.screenId);
		// At most six RIGHT presses; after select, menuState is the entry's index plus one.
		for (int i = 0; i < 6 && EquipMenu.selectedIndex != entry; i++) {
			Host.press(Host.RIGHT);
		}
		Host.press(Host.SELECT);
		assertEquals(entry + 1, EquipMenu.menuState);
	}

	static void backToPlay() {
		// At most four 返回 presses, then play (screen 4) must show.
		for (int i = 0; i < 4 && GameCanvas.screenId != 4; i++) {
			Host.press(Host.SOFT_RIGHT);
		}
		assertEquals(4, GameCanvas.screenId);
	}

	@Test
	public void a_itemKeysUsePotionsAndWine() {
		// With HP at 10 a potion (template 2) adds 50 at once, and wine (template 4) heals over
		// the next 45 frames up to 100.
		player.attrs[0] = 10;
		Host.press('#');
		assertEquals("a potion heals at once", 60, player.attrs[0]);
		assertEquals(2, count(2));
		Host.press('*');
		Host.frames(45);
		assertEquals("wine heals over time", 100, player.attrs[0]);
		assertEquals(1, count(4));
		// Three more '#' presses use the two potions left, and the third finds none; two '*'
		// presses use the last wine and then find it gone.
		Host.press('#', 2);
		Host.press('#');
		assertEquals(0, count(2));
		assertEquals("药品不足", player.message);
		Host.press('*');
		Host.press('*');
		assertEquals("酒喝完了", player.message);
	}

	@Test
	public void b_menuEntriesAndStats() {
		Host.press(Host.SOFT_RIGHT);
		assertEquals(20, GameCanvas.screenId);
		Host.press(Host.LEFT);
		assertEquals("left wraps to the last entry", 5, EquipMenu.selectedIndex);
		Host.press(Host.RIGHT);
		Host.press(Host.SELECT);
		assertEquals("状态", 1, EquipMenu.menuState);
		Host.frames(2);
		Host.press(Host.SOFT_RIGHT);
		assertEquals(0, EquipMenu.menuState);
		Host.press(Host.SOFT_RIGHT);
		assertEquals(4, GameCanvas.screenId);
	}

	@Test
	public void c_shopBuysWithMoney() {
		// attrs[14] holds the money; 1000 is the base for every price below.
		player.attrs[14] = 1000;
		Host.press('0');
		assertEquals(20, GameCanvas.screenId);
		assertEquals(11, EquipMenu.menuState);
		MenuMode list = EquipMenu.mode;
		assertEquals(10, list.getItemCount());
		// Ten entries with five rows shown: six DOWN presses select index 6, shown as row 4 under
		// first row 2; five more stop at 9.
		Host.press(Host.DOWN, 6);
		assertEquals("five rows show; the list scrolls", 2, list.firstVisible);
		assertEquals(4, list.cursorRow);
		Host.press(Host.DOWN, 5);
		assertEquals("stops at the last", 9, list.getSelectedIndex());
		Host.press(Host.UP, 5);
		assertEquals(4, list.firstVisible);
		assertEquals(0, list.cursorRow);
		Host.tap(EquipMenu_zone(11, 4));
		assertEquals("a tap on a row selects it", 6, list.getSelectedIndex());
		Host.press(Host.UP, 9);
		assertEquals(0, list.getSelectedIndex());
		Host.press(Host.SELECT);
		// RIGHT twice raises the amount to three potions at 30 each, so 1000 - 90 = 910.
		Host.press(Host.RIGHT, 2);
		Host.press(Host.SELECT);
		assertEquals("three potions for 90", 910, player.attrs[14]);
		assertEquals(3, count(2));
		Host.press(Host.SELECT);
		Host.press(Host.RIGHT);
		assertEquals("gear", 1, EquipMenu.mode.getItemCount() > 0 && EquipMenu.mode.getSelected().attrs[0] == 0 ? 1 : 0);
		Host.press(Host.SELECT);
		Host.press(Host.SELECT);
		// 910 - 300 = 610 for the sword, then 610 - 250 = 360 for the armour; the third purchase
		// is refused and the money stays at 360.
		assertEquals("青铜剑 for 300", 610, player.attrs[14]);
		Host.press(Host.SELECT);
		Host.press(Host.DOWN);
		Host.press(Host.SELECT);
		Host.press(Host.SELECT);
		assertEquals("皮甲 for 250", 360, player.attrs[14]);
		Host.press(Host.SELECT);
		Host.press(Host.SELECT);
		Host.press(Host.RIGHT, 2);
		Host.press(Host.SELECT);
		assertTrue("金钱不足", EquipMenu.buyFailShown);
		assertEquals(360, player.attrs[14]);
		// Three 返回 presses lead back to play.
		Host.press(Host.SOFT_RIGHT);
		Host.press(Host.SOFT_RIGHT);
		Host.press(Host.SOFT_RIGHT);
		assertEquals("back where the shop was opened", 4, GameCanvas.screenId);
	}

	@Test
	public void d_equipChecksTheLevelAndShowsTheChange() {
		openMenu(1);
		Host.press(Host.SELECT);
		Host.press(Host.DOWN);
		assertEquals("青铜剑", EquipMenu.mode.getSelected().getName());
		// statDelta[2] shows the sword's attack against the current weapon's: 12 - 5 = 7.
		assertEquals("attack rises by 12 - 5", 7, EquipMenu.statDelta[2]);
		Host.press(Host.SELECT);
		assertTrue("等级不够，无法装备", EquipMenu.popupShown);
		Host.press(Host.SELECT);
		// 60 + 120 experience raises the level in attrs[19] to 3, so the same select now equips
		// the sword and adds the 7.
		player.addExperience(60 + 120);
		assertEquals(3, player.attrs[19]);
		int attack = player.attrs[4];
		Host.press(Host.SELECT);
		assertEquals(attack + 7, player.attrs[4]);
		// gearTable is keyed by the slot's template id in attrs[20] as a string.
		assertEquals("青铜剑", ((Equipment) player.gearTable.get(String.valueOf(player.attrs[20]))).getName());
		backToPlay();
	}

	@Test
	public void e_itemsUseAndSell() {
		openMenu(2);
		player.attrs[0] = 10;
		// The potion sells for 15; the first entry of the second tab cannot be sold at all.
		selectNamed("小还丹");
		Host.press(Host.SELECT);
		Host.press(Host.SELECT);
		assertEquals("used a potion from the first tab", 60, player.attrs[0]);
		int potions = count(2);
		int before = player.attrs[14];
		Host.press(Host.SELECT);
		Host.press(Host.DOWN);
		Host.press(Host.SELECT);
		Host.press(Host.SELECT);
		assertEquals("sold one from the first tab", potions - 1, count(2));
		assertEquals(before + 15, player.attrs[14]);
		Host.press(Host.RIGHT);
		Host.press(Host.SELECT);
		assertTrue("无法出售！", shown("cannotSellShown"));
		Host.press(Host.SELECT);
		int money = player.attrs[14];
		Host.press(Host.DOWN);
		Host.press(Host.SELECT);
		Host.press(Host.RIGHT);
		Host.press(Host.SELECT);
		// Two wolf teeth at half of 10 bring +10, leaving one; the gem after them brings 25 more.
		assertEquals("two wolf teeth at half of 10", money + 10, player.attrs[14]);
		assertEquals(1, count(9));
		Host.press(Host.DOWN);
		assertEquals("力量之石", EquipMenu.mode.getSelected().getName());
		Host.press(Host.SELECT);
		Host.press(Host.SELECT);
		assertEquals("a gem sells at a tenth of its price, halved", money + 10 + 25, player.attrs[14]);
		backToPlay();
	}

	@Test
	public void f_upgradeWithGems() {
		// Each call adds a gem of template 10, the one count(10) checks.
		player.addItem(Equipment.create((short) 1, 10));
		openMenu(3);
		Equipment weapon = EquipMenu.forgeItems[0];
		int attack = player.attrs[4];
		Host.press(Host.SELECT);
		// At level 1 the forge always succeeds: the weapon's level in attrs[4] becomes 1, attack
		// rises by 4, and the gem is spent.
		assertTrue("100% at level 1", shown("forgeSuccessShown"));
		assertEquals(1, weapon.attrs[4]);
		assertEquals(attack + 4, player.attrs[4]);
		assertEquals(0, count(10));
		Host.press(Host.SELECT);
		Host.press(Host.SELECT);
		assertTrue("宝石不够", shown("gemShortShown"));
		Host.press(Host.SOFT_RIGHT);
		// Setting the level to the maximum in attrs[5] makes refreshUpgradeInfo report full slots.
		weapon.attrs[4] = weapon.attrs[5];
		EquipMenu.refreshUpgradeInfo();
		Host.press(Host.SELECT);
		assertTrue("装备插槽已满", shown("slotFullShown"));
		Host.press(Host.SOFT_RIGHT);
		weapon.attrs[4] = 3;
		// At level 3 success is not certain, so up to 40 tries are made with four fresh gems each,
		// dismissing each success, until a failure shows.
		for (int i = 0; i < 40 && !shown("forgeFailShown"); i++) {
			player.addItem(Equipment.create((short) 1, 10));
			player.addItem(Equipment.create((short) 1, 10));
			player.addItem(Equipment.create((short) 1, 10));
			player.addItem(Equipment.create((short) 1, 10));
			weapon.attrs[4] = 3;
			EquipMenu.refreshUpgradeInfo();
			Host.press(Host.SELECT);
			if (shown("forgeSuccessShown")) {
				Host.press(Host.SELECT);
			}
		}
		assertTrue(shown("forgeFailShown"));
		int withWeapon = player.attrs[4];
		Host.press(Host.SOFT_RIGHT);
		// A failed forge breaks the weapon: the slot is emptied to -1, the piece leaves gearList,
		// and its attack bonus in stats[4] comes off.
		assertEquals("the broken piece is gone", -1, player.attrs[20]);
		assertFalse(player.gearList.contains(weapon));
		assertEquals(withWeapon - weapon.stats[4], player.attrs[4]);
		assertEquals(0, EquipMenu.menuState);
		backToPlay();
	}

	@Test
	public void g_skillsSpendPoints() {
		// attrs[38] holds the skill points the first row spends; attrs[39] is the pool the second
		// row spends.
		player.attrs[38] = 2;
		player.attrs[39] = 0;
		openMenu(4);
		// flick releases before any frame sees the key held, so each select spends exactly one
		// point.
		Host.flick(Host.SELECT);
		assertEquals(1, player.skills[0].attrs[4]);
		assertEquals(1, player.attrs[38]);
		Host.flick(Host.SELECT);
		assertTrue("恭喜，技能已升级！", shown("skillUpShown"));
		assertEquals("烈焰斩二重", player.skills[0].getName());
		Host.flick(Host.SELECT);
		Host.flick(Host.SELECT);
		assertTrue("没有技能点了", shown("noPointsShown"));
		Host.press(Host.SOFT_RIGHT);
		// Template 2 at level 2 is a skill already at its top level, so a point is refused and
		// attrs[38] stays 1.
		player.skills[0] = Equipment.create((short) 2, 2);
		player.attrs[38] = 1;
		EquipMenu.mode.reload();
		Host.flick(Host.SELECT);
		assertTrue("技能已达最高等级", shown("maxLevelShown"));
		Host.press(Host.SOFT_RIGHT);
		assertEquals(1, player.attrs[38]);
		Host.press(Host.DOWN);
		player.attrs[39] = 3;
		// press holds select for two frames, and the held key spends twice: 3 becomes 1.
		Host.press(Host.SELECT);
		assertEquals("holding select goes on spending", 1, player.attrs[39]);
		backToPlay();
	}

	@Test
	public void h_taskListIsEmptyBeforeAnyTask() {
		openMenu(5);
		assertEquals(0, EquipMenu.entries.length);
		backToPlay();
	}

	@Test
	public void i_touchTheMenus() {
		// GameCanvas.hitZones[4] opens and closes the game menu by touch; EquipMenu's zones are
		// indexed by menu state, then by zone.
		Host.tap(GameCanvas.hitZones[4]);
		assertEquals(20, GameCanvas.screenId);
		Host.tap(EquipMenu_zone(0, 2));
		assertEquals("a tap selects an entry", 2, EquipMenu.selectedIndex);
		Host.tap(EquipMenu_zone(0, 2));
		assertEquals("a second tap opens it", 3, EquipMenu.menuState);
		Host.tap(EquipMenu_zone(3, 1));
		// Tapping the tab zone switches the list's private mode to 5.
		assertEquals("a tab tap switches the list", 5, modeOf());
		Host.tap(EquipMenu_zone(19, 1));
		assertEquals(0, EquipMenu.menuState);
		Host.tap(GameCanvas.hitZones[4]);
		assertEquals(4, GameCanvas.screenId);
	}

	static void selectNamed(String name) {
		// At most eight DOWN presses, then the entry with the name must be selected.
		for (int i = 0; i < 8 && !name.equals(EquipMenu.mode.getSelected().getName()); i++) {
			Host.press(Host.DOWN);
		}
		assertEquals(name, EquipMenu.mode.getSelected().getName());
	}

	static int modeOf() {
		return ((Integer) Host.get(MenuMode.class, EquipMenu.mode, "mode")).intValue();
	}

	static short[] EquipMenu_zone(int state, int i) {
		return ((short[][][]) Host.get(EquipMenu.class, null, "hitZones"))[state][i];
	}
}
