/*
 * Checks KeyInput on its own, with no game running. The press and release helpers edit keyState
 * and hand the whole held set to setState, and update() is called by hand for each frame. clear()
 * runs before each test so no key carries over.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** KeyInput's rules, as GameCanvas feeds it: the held set on every press and release, update once a frame. */
public class KeyInputTest {
	private static void press(int flag) {
		KeyInput.keyState |= flag;
		KeyInput.setState(KeyInput.keyState);
	}

	private static void release(int flag) {
		KeyInput.keyState &= ~flag;
		KeyInput.setState(KeyInput.keyState);
	}

	@Before
	public void fresh() {
		KeyInput.clear();
	}

	@Test
	public void keyCodesOfTheHostAndOfTouch() {
		// Host codes, small touch codes and digit characters map to the same flags: -1, 1 and '2'
		// all give 1, -5 and '5' give 16384, and '9' gives none.
		assertEquals(1, KeyInput.toKeyFlag(-1));
		assertEquals(1, KeyInput.toKeyFlag(1));
		assertEquals(1, KeyInput.toKeyFlag('2'));
		assertEquals(8, KeyInput.toKeyFlag('6'));
		assertEquals(16384, KeyInput.toKeyFlag(-5));
		assertEquals(16384, KeyInput.toKeyFlag('5'));
		assertEquals(4096, KeyInput.toKeyFlag(6));
		assertEquals(8192, KeyInput.toKeyFlag(-7));
		assertEquals(16, KeyInput.toKeyFlag('0'));
		assertEquals(0, KeyInput.toKeyFlag('9'));
	}

	@Test
	public void aPressCountsForOneFrameOnly() {
		press(2);
		KeyInput.update();
		// isPressed takes a mask and holds when any of its bits was pressed: 10 = 2 | 8 contains
		// 2, while 5 = 1 | 4 does not.
		assertTrue(KeyInput.isPressed(10));
		assertFalse(KeyInput.isPressed(5));
		KeyInput.update();
		assertFalse("held, not pressed again", KeyInput.isPressed(2));
		assertTrue(KeyInput.isHeld(2));
		release(2);
		KeyInput.update();
		assertFalse(KeyInput.isHeld(2));
	}

	@Test
	public void aPressReleasedBeforeTheFrameStillCounts() {
		press(16384);
		release(16384);
		KeyInput.update();
		// 20480 = 16384 | 4096, so the mask matches the select flag that was pressed and released
		// before the frame.
		assertTrue(KeyInput.isPressed(20480));
		assertTrue(KeyInput.anyPressed());
		assertFalse(KeyInput.isHeld(16384));
	}

	@Test
	public void aFlagSetDirectlyCountsAtTheNextFrame() {
		// Setting the bit without setState still shows as a press at the next update.
		KeyInput.keyState |= 0x4000;
		KeyInput.update();
		assertTrue(KeyInput.isPressed(16384));
	}

	@Test
	public void clearForgetsPressesAndHeldKeys() {
		press(1);
		KeyInput.update();
		KeyInput.clear();
		assertFalse(KeyInput.isPressed(1));
		assertFalse(KeyInput.isHeld(1));
		KeyInput.update();
		// A key still down after clear acts again only after a release and a new press.
		assertFalse("the key still down acts only after a new press", KeyInput.isPressed(1));
		release(1);
		press(1);
		KeyInput.update();
		assertTrue(KeyInput.isPressed(1));
	}
}
