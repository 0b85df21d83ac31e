/*
 * Checks the title screen from MIDlet start and each screen it opens: menu navigation, help and
 * about pages, pause on hide, and the exit path. Tests run in name order on one game, and each
 * ends back on the title (2) except f, which ends the game. A listener on MicroEmulator's message
 * channel collects message texts so the last test can see that the host was asked to open a link.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The title screen and what it opens, from the start of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
	/**
	 * Filled from the emulator's callback and read only by the last test.
	 */
	private static final Vector messages = new Vector();

	@BeforeClass
	public static void startGame() {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				messages.addElement(text);
			}
		});
		Host.start();
	}

	@Test
	public void a_titleMenuSkipsTheEmptyEntry() {
		// Title entries run 0 to 6 with entry 3 skipped: DOWN from 2 lands on 4, four DOWN presses
		// from 2 go 4, 5, 6, 0, and UP from 0 wraps to 6.
		assertEquals(0, GameCanvas.menuIndex);
		Host.press(Host.DOWN, 2);
		assertEquals(2, GameCanvas.menuIndex);
		Host.press(Host.DOWN);
		assertEquals("更多游戏 is followed by 游戏帮助", 4, GameCanvas.menuIndex);
		Host.press(Host.UP);
		assertEquals(2, GameCanvas.menuIndex);
		Host.press(Host.DOWN, 4);
		assertEquals("退出游戏 wraps to 开始游戏", 0, GameCanvas.menuIndex);
		Host.press(Host.UP);
		assertEquals(6, GameCanvas.menuIndex);
	}

	@Test
	public void b_helpPagesTurnAndBackReturns() {
		Host.titleEntry(4);
		Host.press(Host.SELECT);
		assertEquals(9, GameCanvas.screenId);
		// RIGHT and LEFT move listPage one page each way, and a tap on hitZones[8] turns it
		// forward too.
		assertTrue("the help text fills more than one page", GameCanvas.strListShow.length > 10);
		Host.press(Host.RIGHT);
		assertEquals(1, GameCanvas.listPage);
		Host.press(Host.LEFT);
		assertEquals(0, GameCanvas.listPage);
		Host.tap(GameCanvas.hitZones[8]);
		assertEquals("the tapped arrow turns the page", 1, GameCanvas.listPage);
		Host.press(Host.SOFT_RIGHT);
		assertEquals(2, GameCanvas.screenId);
	}

	@Test
	public void c_aboutPagesByTouch() {
		Host.titleEntry(5);
		// A tap on hitZones[2] opens the selected entry 5 as screen 10, whose first shown line
		// must be the first five characters of strAbout[0]; hitZones[4] returns to the title.
		Host.tap(GameCanvas.hitZones[2]);
		assertEquals(10, GameCanvas.screenId);
		assertEquals(GameCanvas.strAbout[0].substring(0, 5), GameCanvas.strListShow[0]);
		Host.tap(GameCanvas.hitZones[4]);
		assertEquals(2, GameCanvas.screenId);
		Host.waitForTitle(3000);
		Host.tap(GameCanvas.hitZones[1]);
		assertEquals("tapping the down arrow moves the menu", 1, GameCanvas.menuIndex);
	}

	@Test
	public void d_pauseOnHideUntilBack() {
		// hideNotify pauses from outside, and after three frames the pause image must be loaded;
		// SELECT leaves it paused, while SOFT_RIGHT or a tap at 220,300 near the bottom-right
		// corner resumes.
		GameCanvas.instance.hideNotify();
		Host.frames(3);
		assertTrue(GameCanvas.paused);
		assertNotNull("the pause image shows", GameCanvas.pauseImage);
		Host.press(Host.SELECT);
		assertTrue("only the back key resumes", GameCanvas.paused);
		Host.press(Host.SOFT_RIGHT);
		assertFalse(GameCanvas.paused);
		GameCanvas.instance.hideNotify();
		Host.tap(220, 300);
		assertFalse("a tap on 返回 resumes", GameCanvas.paused);
		assertEquals(2, GameCanvas.screenId);
	}

	@Test
	public void e_exitConfirmNoReturnsToTitle() {
		Host.titleEntry(6);
		Host.press(Host.SELECT);
		// The exit confirm is screen 8: SOFT_LEFT answers no and returns to the title, while
		// SOFT_RIGHT answers yes and shows the more-games page.
		assertEquals(8, GameCanvas.screenId);
		assertFalse(GameCanvas.moreGameShown);
		Host.press(Host.SOFT_LEFT);
		assertEquals(2, GameCanvas.screenId);
	}

	@Test
	public void f_exitYesThenMoreGamesPageEndsTheGame() {
		Host.titleEntry(6);
		Host.press(Host.SELECT);
		Host.press(Host.SOFT_RIGHT);
		assertTrue("yes shows the more-games page", GameCanvas.moreGameShown);
		assertTrue(GameCanvas.running);
		// SOFT_LEFT on that page asks the host to open the link and must clear running within six
		// frames; the emulator reports the request as a message whose text the listener collected.
		Host.press(Host.SOFT_LEFT);
		Host.frames(6);
		assertFalse("opening the link ends the game", GameCanvas.running);
		assertTrue("the host was asked to open the link", messages.toString().indexOf("handle the following URL") >= 0);
	}
}
