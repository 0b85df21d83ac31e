/*
 * Drives the activation gate with the billing server set to answer paid before the game starts, in
 * name order so each test builds on what the last one left. The first test activates at the gate
 * and follows the story into the second scene. The second clears the in-memory flag, lets a new
 * ActivationDialog read the ACTIVE record back, and walks through the gate again. The third sets
 * the dialog's fields by hand and feeds the server's three answers, plus an address with no
 * answer, through its key handler.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import billing.BillingServer;

/** The gate with the stand-in switched to paid by this test (a JVM of its own: the record stays); then the three answers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivationPaidTest {
	@BeforeClass
	public static void startGame() throws Exception {
		BillingServer.main(new String[0]);
		// The answer is set before Host.start, so the first request made at the gate in test a is
		// already paid; ("0", "1000") is also the pair test c maps to the success text.
		BillingServer.answer("0", "1000");
		Host.start();
	}

	/** Play in a scene after a scene change: dialogs are read on with select until play holds. */
	static void playIn(final int scene) {
		// A one-element array holds the counter because the anonymous Condition can only read
		// final locals; it counts consecutive polls in which play holds, and any other poll resets
		// it to 0.
		final int[] quiet = new int[1];
		Host.waitFor("play in scene " + scene, new Host.Condition() {
			public boolean holds() {
				// Screens 15 and 18 are paged on with select from inside the condition, so one
				// poll can itself take three frames.
				if (GameCanvas.screenId == 15 || GameCanvas.screenId == 18) {
					Host.press(Host.SELECT);
				}
				// As in Host.waitForPlay, a negative sceneIndex marks no cutscene running;
				// requiring the scene too keeps play in the old scene from counting.
				boolean play = GameCanvas.screenId == 4 && GameCanvas.sceneId == scene && GameCanvas.sceneIndex < 0;
				quiet[0] = play ? quiet[0] + 1 : 0;
				// More than 10 quiet polls in a row, at least eleven frames of 55 ms, are needed
				// before play counts as settled.
				return quiet[0] > 10;
			}
		}, 20000);
	}

	@Test
	public void a_paidActivatesAndTheStoryGoesOn() throws Exception {
		Host.newGame();
		ActivationTest.walkIntoExit();
		ActivationTest.assertInfoPage();
		Host.press(Host.SOFT_LEFT);
		// request returns every text shown after 确定; its last element is the answer.
		assertEquals(ActivationDialog.successMessage, ActivationTest.request(false).lastElement());
		assertTrue(ActivationDialog.activated);
		RecordStore store = RecordStore.openRecordStore("ACTIVE", false);
		// Record 1 of the ACTIVE store begins with a boolean, and it must read true once the
		// answer was paid.
		assertTrue("the ACTIVE record says activated", new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readBoolean());
		store.closeRecordStore();
		Host.press(Host.SOFT_RIGHT);
		// 返回 must lead neither back to the gate (30) nor to the title (2).
		assertTrue("返回 leaves the dialog for play", GameCanvas.screenId != 30 && GameCanvas.screenId != 2);
		// No key is pressed here, so reaching scene 1 within 3 s shows the game moves on through
		// the gate by itself.
		Host.waitFor("the story to go on past the gate into the second scene by itself", new Host.Condition() {
			public boolean holds() {
				return GameCanvas.sceneId == 1;
			}
		}, 3000);
		playIn(1);
		assertEquals("the forest's cutscene ran on arrival", 1, TaskIndex.varValues[2]);
		assertEquals("黑风林", GameCanvas.notifyTexts[1]);
		// Positions are fixed point with 8 fraction bits, so >> 8 gives pixels: 15 * 16 + 8 = 248
		// across and 27 * 16 + 15 = 447 down.
		assertEquals("at the spawn tile", 15 * 16 + 8, GameCanvas.player.posX >> 8);
		assertEquals(27 * 16 + 15, GameCanvas.player.posY >> 8);
		assertEquals("facing north", Actor.UP, GameCanvas.player.facing);
		assertEquals(1, GameCanvas.player.attrs[37]);
	}

	@Test
	public void b_afterARestartTheGateLetsThroughAndKeptActorsStaySo() {
		// a tree demon whose state is kept is killed, the other one comes after the player
		PlayerData p = GameCanvas.player;
		// Healing on each round keeps the player alive; a slot of -1 means the actor is no longer
		// in play.
		Host.kill(1, true);
		assertEquals(-1, GameCanvas.actorSlot[1]);
		Actor moved = GameCanvas.actors[GameCanvas.actorSlot[2]];
		// The player is put 80 pixels (80 << 8 in fixed point) below actor 2 for ten frames so it
		// walks toward him, then moved far off; its y two frames later is what must survive the
		// trip out and back.
		p.posX = moved.posX;
		p.posY = moved.posY + (80 << 8);
		Host.frames(10);
		p.posX = 240 << 8;
		p.posY = 420 << 8;
		Host.frames(2);
		int movedY = moved.posY >> 8;
		assertTrue("it came after the player, and stops once he is out of its sight", movedY > 165);

		// With the flag cleared, only reading the stored record can set it again in the
		// constructor.
		ActivationDialog.activated = false;
		new ActivationDialog();
		assertTrue("the record is read again", ActivationDialog.activated);
		// Holding DOWN for 30 frames walks back across the exit into the first scene.
		Host.hold(Host.DOWN, 30);
		playIn(0);
		assertEquals("back in the first scene at the north end", 15 * 16 + 8, GameCanvas.player.posX >> 8);
		ActivationTest.walkIntoExit();
		// The same walk that stopped at screen 30 in test a now ends in scene 1.
		assertEquals("the gate lets the player through", 1, GameCanvas.sceneId);
		playIn(1);
		assertEquals("the killed demon stays dead", -1, GameCanvas.actorSlot[1]);
		assertEquals("the other one is where it went", movedY, GameCanvas.actors[GameCanvas.actorSlot[2]].posY >> 8);
	}

	/** 确定 on the purchase page with the stand-in giving this answer: the text the dialog ends on. */
	static String answer(String hRet, String status) {
		// The fields are set by hand to put the dialog on its purchase page, so the answer can be
		// read without walking to the gate.
		BillingServer.answer(hRet, status);
		ActivationDialog.activated = false;
		ActivationDialog.confirmMode = false;
		ActivationDialog.confirmPending = true;
		ActivationDialog.dialogText = ActivationDialog.purchaseMessage;
		ActivationDialog.handleKey(6);
		// ActivationTest.answered waits for both flags and a text other than the wait text, up to
		// 10 s.
		Host.waitFor("the answer", new Host.Condition() {
			public boolean holds() {
				return ActivationTest.answered();
			}
		}, 10000);
		return ActivationDialog.dialogText;
	}

	@Test
	public void c_theThreeAnswersAndNone() {
		assertEquals("paid", ActivationDialog.successMessage, answer("0", "1000"));
		assertTrue(ActivationDialog.activated);
		// A paid answer activates but does not count as activated earlier; only the 1301 answer
		// sets that.
		assertFalse(ActivationDialog.isAlreadyActivated());
		assertEquals("activated before", ActivationDialog.freeMessage, answer("1", "1301"));
		assertTrue(ActivationDialog.activated);
		assertTrue(ActivationDialog.isAlreadyActivated());
		// An unpaid answer shows failMessage with its status code appended and sets requestFailed.
		assertEquals("unpaid", ActivationDialog.failMessage + "(状态码: 2001)", answer("1", "2001"));
		assertFalse(ActivationDialog.activated);
		assertTrue(ActivationDialog.requestFailed);
		assertFalse(ActivationDialog.isAlreadyActivated());
		String url = ActivationDialog.activeUrl;
		// With nothing answering on port 1 the status shown is -1; the finally block puts the
		// address back so later requests reach the server again.
		ActivationDialog.activeUrl = "http://localhost:1/active";
		try {
			assertEquals("no answer at all", ActivationDialog.failMessage + "(状态码: -1)", answer("1", "2001"));
		} finally {
			ActivationDialog.activeUrl = url;
		}
	}
}
