/*
 * Registers a listener on MicroEmulator's messages before starting the game, so the host's message
 * for the URL request is not missed. Choosing 更多游戏 must stop the game loop and produce exactly one
 * such message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** 更多游戏 on the title: the host is asked to open the link and the game ends. */
public class MoreGamesTest {
	@Test
	public void moreGamesOpensTheLinkAndEnds() {
		final Vector urls = new Vector();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				// Only the message text is kept; the check looks for the URL request wording at
				// its start.
				urls.addElement(text);
			}
		});
		Host.start();
		Host.titleEntry(2);
		Host.press(Host.SELECT);
		Host.frames(8);
		assertFalse(GameCanvas.running);
		assertEquals(1, urls.size());
		assertTrue(urls.elementAt(0).toString().startsWith("MIDlet requests that the device handle the following URL"));
	}
}
