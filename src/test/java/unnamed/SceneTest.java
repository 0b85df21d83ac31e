/*
 * Drives a freshly started new game through the host harness and checks the first scene's state,
 * walking, camera, actor activation, combat, the in-game menu, touch input and death. The tests
 * run in name order and share one game, so each starts where the last left it: the walk in b ends
 * back near the elder, the wolf killed in d must stay dead, and k ends on the title screen.
 * Positions are read in pixels by shifting the fixed-point coordinates right by 8. A few tests
 * call pure rules directly instead: the cell mask, the actor pool, damage and experience.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game: loading, play, walking, fighting, the in-game menu and death. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneTest {
	/**
	 * Runs once for the whole class, and every test below depends on the game it starts.
	 */
	@BeforeClass
	public static void startGame() {
		Host.start();
		Host.newGame();
	}

	private static int x() {
		// posX keeps 8 fractional bits, so shifting right by 8 gives whole pixels; a posX of
		// 0x1800 reads as pixel 24.
		return GameCanvas.player.posX >> 8;
	}

	private static int y() {
		return GameCanvas.player.posY >> 8;
	}

	@Test
	public void a_newGameEntersTheFirstScene() {
		assertEquals(0, GameCanvas.sceneId);
		assertEquals("青石村外", GameCanvas.notifyTexts[0]);
		assertTrue(GameCanvas.gameMap == GameMap.current);
		assertEquals(GameCanvas.player, GameCanvas.actors[0]);
		assertEquals(1, GameCanvas.player.attrs[19]);
		assertEquals(GameCanvas.player.attrs[1], GameCanvas.player.attrs[0]);
		assertNotNull("the HUD is loaded", GameCanvas.hudImages[3]);
	}

	@Test
	public void b_walkingMovesTheCameraAndWakesActorsInView() {
		int startY = y();
		int startView = Camera.viewY;
		// A non-negative actorSlot entry means the actor holds an active shell; -1 means it has
		// none.
		assertTrue("the elder is awake in view", GameCanvas.actorSlot[1] >= 0);
		Host.hold(Host.UP, 110);
		assertTrue("walked up", y() < startY - 200);
		assertTrue("the camera followed", Camera.viewY < startView - 150);
		assertEquals("the elder sleeps out of view", -1, GameCanvas.actorSlot[1]);
		Host.hold(Host.DOWN, 60);
		assertTrue("back in view, the elder wakes", GameCanvas.actorSlot[1] >= 0);
	}

	@Test
	public void c_wallsAndEdgesStopThePlayer() {
		Host.hold(Host.LEFT, 100);
		int left = x();
		// Holding left long enough reaches the scene's left edge, where the player must stop
		// between pixel 16 and 29, and a further push must not move it.
		assertTrue("the trees at the edge stop the player", left >= 16 && left < 30);
		Host.hold(Host.LEFT, 10);
		assertEquals(left, x());
		Host.hold(Host.RIGHT, 20);
		assertTrue(x() > left);
	}

	@Test
	public void d_fightingKillsForExperienceAndMoney() {
		PlayerData player = GameCanvas.player;
		int hp = player.attrs[0];
		int exp = player.attrs[35];
		int money = player.attrs[14];
		// Exp and money must rise by exactly entries 3 and 4 of the first monster row, so any
		// extra gain on a kill would fail here.
		Host.kill(2, false);
		assertEquals("the wolf is dead", -1, GameCanvas.actorSlot[2]);
		assertTrue("the wolf bit back", player.attrs[0] < hp);
		assertEquals(exp + Constants.monsters[0][3], player.attrs[35]);
		assertEquals(money + Constants.monsters[0][4], player.attrs[14]);
		// Ten more frames give the scene the chance to wake actor 2 again; it must stay without a
		// shell.
		Host.frames(10);
		assertEquals("a killed wolf whose state is kept stays dead", -1, GameCanvas.actorSlot[2]);
	}

	@Test
	public void e_inGameMenu() {
		// Play is screen 4 and the menu is 7; row 1 opens help (9), whose back key returns to the
		// menu, and two more DOWN presses reach the return-to-title question (29).
		Host.press(Host.SOFT_LEFT);
		assertEquals(7, GameCanvas.screenId);
		Host.press(Host.SELECT);
		assertEquals("继续游戏", 4, GameCanvas.screenId);
		Host.press(Host.SOFT_LEFT);
		Host.press(Host.DOWN);
		Host.press(Host.SELECT);
		assertEquals("游戏帮助", 9, GameCanvas.screenId);
		Host.press(Host.SOFT_RIGHT);
		assertEquals(7, GameCanvas.screenId);
		Host.press(Host.DOWN, 2);
		Host.press(Host.SELECT);
		assertEquals("是否返回主菜单", 29, GameCanvas.screenId);
		Host.press(Host.SOFT_RIGHT);
		assertEquals("返回 comes back", 7, GameCanvas.screenId);
		Host.press(Host.SOFT_RIGHT);
		assertEquals(4, GameCanvas.screenId);
	}

	@Test
	public void f_touchInPlayAndOnTheMenu() {
		int startY = y();
		int sx = x() - Camera.viewX;
		int sy = y() - Camera.viewY;
		// The press lands 80 screen pixels below the player, found by subtracting the camera
		// origin from the pixel position; it is held 15 frames before release so the walk happens.
		GameCanvas.instance.pointerPressed(sx, sy + 80);
		Host.frames(15);
		GameCanvas.instance.pointerReleased(sx, sy + 80);
		assertTrue("a tap below the player walks down", y() > startY);
		Host.tap(GameCanvas.hitZones[3]);
		assertEquals(7, GameCanvas.screenId);
		// Menu rows start at y 107 and are lineHeight + 5 apart; adding 2 lands inside a row, so
		// this tap hits row 1 and the next two hit row 0.
		Host.tap(120, 107 + Metrics.lineHeight + 5 + 2);
		assertEquals("the first tap on a row selects it", 1, GameCanvas.menuIndex);
		Host.tap(120, 107 + 2);
		Host.tap(120, 107 + 2);
		assertEquals("a second tap confirms", 4, GameCanvas.screenId);
	}

	@Test
	public void g_cellMaskCoversTheRectsCells() {
		// scene 0 is 480x640: two columns and three rows of 256-pixel cells
		assertEquals(2L, GameCanvas.computeCellMask(new short[] { 300, 0, 400, 200 }));
		assertEquals(63L, GameCanvas.computeCellMask(new short[] { 0, 0, 479, 639 }));
		assertEquals("edges are clamped to the map", 3L, GameCanvas.computeCellMask(new short[] { -50, -50, 900, 100 }));
		assertEquals(0x10L, GameCanvas.computeCellMask(new short[] { 0, 600, 10, 700 }));
	}

	@Test
	public void h_actorPoolActivatesAndReleasesShells() {
		int marker = 6;
		// Sets misc bit 0x2 as the loaded scene data would, so the actor starts without a shell.
		Actor.setProperty(marker, (short) 2, 0x02); // as loaded: the intro's cutscene removed it
		assertEquals(-1, GameCanvas.actorSlot[marker]);
		int free = GameCanvas.freeHead;
		assertEquals("misc bit 0x2 gets no shell unless forced", null, GameCanvas.activateActor(marker, false));
		assertEquals(free, GameCanvas.freeHead);
		// Forcing takes the shell at the free-list head, stores its index in actorSlot and puts it
		// at the head of the active list; deactivating pushes it back as the free head.
		Actor a = GameCanvas.activateActor(marker, true);
		assertEquals(free, GameCanvas.actorSlot[marker]);
		assertEquals(free, GameCanvas.activeHead);
		assertEquals(marker, a.actorId);
		assertTrue(GameCanvas.deactivateActor(free) == a);
		assertEquals(-1, GameCanvas.actorSlot[marker]);
		assertEquals("the shell goes back to the free list", free, GameCanvas.freeHead);
		a.remove(false);
		assertEquals("a removed actor refuses a shell", null, GameCanvas.activateActor(marker, true));
	}

	@Test
	public void i_damageRule() {
		// The asserted ranges imply a varying result, so each rule is sampled 50 times: 20 against
		// 5 gives 15..19, a third argument of 100 gives an even value of at least 30, and the
		// floor is 1 even when defence exceeds attack.
		for (int i = 0; i < 50; i++) {
			int hit = Actor.damage(20, 5, 0);
			assertTrue(hit >= 15 && hit <= 19);
			assertEquals("a critical hit doubles", 0, Actor.damage(20, 5, 100) % 2);
			assertTrue(Actor.damage(20, 5, 100) >= 30);
			assertTrue("at least 1", Actor.damage(3, 50, 0) >= 1);
		}
	}

	@Test
	public void j_experienceRaisesTheLevel() {
		PlayerData p = new PlayerData();
		p.attrs[19] = 1;
		p.attrs[11] = 60;
		p.attrs[1] = 120;
		// Traced: with a threshold of 60 in attrs[11], 59 keeps level 1 and one more reaches level
		// 2 with 0 left; the next thresholds are 120 and 180, so 310 climbs two levels with 10
		// left and a threshold of 240, which is 60 times the level.
		p.addExperience(59);
		assertEquals(1, p.attrs[19]);
		p.addExperience(1);
		assertEquals(2, p.attrs[19]);
		assertEquals(0, p.attrs[35]);
		assertEquals(140, p.attrs[1]);
		assertEquals(140, p.attrs[0]);
		assertEquals(1, p.attrs[38]);
		assertEquals(1, p.attrs[39]);
		p.addExperience(120 + 180 + 10);
		assertEquals("one gain can raise several levels", 4, p.attrs[19]);
		assertEquals(10, p.attrs[35]);
		assertEquals(240, p.attrs[11]);
	}

	@Test
	public void k_deathThenTitle() {
		// With one point of attrs[0] left, standing below actor 3 lets it land a killing blow;
		// death shows screen 23, and SELECT there returns to the title (2) unpaused.
		GameCanvas.player.attrs[0] = 1;
		Host.standBelow(3);
		Host.waitForScreen(23, 5000);
		assertTrue(PlayerData.dead);
		Host.press(Host.SELECT);
		assertEquals(2, GameCanvas.screenId);
		assertFalse(GameCanvas.paused);
	}
}
