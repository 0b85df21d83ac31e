/*
 * Exercises the gate at screen 30 with the billing server left at its default answer, which every
 * failure check here expects to be status 1200. The helpers gate() and failurePage() bring the
 * game to a known page, reusing it when it already shows and otherwise going back to the title and
 * playing a new game up to the gate. This lets the tests run in name order and each still start
 * from anywhere that can reach the title. request() presses 确定 and polls dialogText until
 * answered(), recording each new text so the wait text can be checked. The last test calls
 * extractBetween directly on key=value answer lines.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.CMIDlet;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import billing.BillingServer;

/** The activation gate (screen 30) with the billing stand-in answering unpaid, as it always does. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivationTest {
	/** The middle of 确定 and 返回 at the foot of the dialog box (x 15..225, y 35..285). */
	static final int OK_X = 30, BACK_X = 210, BUTTON_Y = 270;
	/**
	 * answered() treats this text as still waiting; test d expects to see it while the request
	 * runs.
	 */
	static final String WAIT = "|请稍等||游戏激活中...";

	@BeforeClass
	public static void startGame() throws Exception {
		// No BillingServer.answer call is made, so every request here gets the server's default
		// answer.
		BillingServer.main(new String[0]);
		Host.start();
	}

	/** Up from just below the exit of the first scene into its trigger: the gate or the next scene. */
	static void walkIntoExit() {
		// Fixed-point position just below the exit; two frames let the game take it before UP is
		// held.
		GameCanvas.player.posX = 240 << 8;
		GameCanvas.player.posY = 60 << 8;
		Host.frames(2);
		// The key stays held until the gate or the next scene appears; the finally releases it
		// even on a timeout so it is not left down for later tests.
		CMIDlet.canvas.keyPressed(Host.UP);
		try {
			Host.waitFor("the gate or the next scene", new Host.Condition() {
				public boolean holds() {
					return GameCanvas.screenId == 30 || GameCanvas.sceneId == 1;
				}
			}, 5000);
		} finally {
			CMIDlet.canvas.keyReleased(Host.UP);
		}
		Host.frames(2);
	}

	static boolean onInfoPage() {
		// All five parts must hold: a pending request, a busy dialog or any other text means
		// another page.
		return GameCanvas.screenId == 30 && ActivationDialog.confirmMode && !ActivationDialog.confirmPending
				&& !ActivationDialog.busy && ActivationDialog.infoText.equals(ActivationDialog.dialogText);
	}

	/** The info page at the gate: kept when it shows, else back to the title and a new game up to the gate. */
	static void gate() {
		if (onInfoPage()) {
			return;
		}
		// Up to three 返回 presses back out of the gate's pages; if the title (2) is still not
		// reached, the error names the screen that is.
		for (int i = 0; i < 3 && GameCanvas.screenId == 30; i++) {
			Host.press(Host.SOFT_RIGHT);
		}
		if (GameCanvas.screenId != 2) {
			throw new AssertionError("no way back to the title from screen " + GameCanvas.screenId);
		}
		Host.newGame();
		walkIntoExit();
		assertInfoPage();
	}

	static void assertInfoPage() {
		assertEquals(30, GameCanvas.screenId);
		assertTrue(ActivationDialog.confirmMode);
		assertEquals(ActivationDialog.infoText, ActivationDialog.dialogText);
	}

	static void assertPurchasePage() {
		assertTrue(ActivationDialog.confirmPending);
		assertEquals(ActivationDialog.purchaseMessage, ActivationDialog.dialogText);
	}

	/** 确定 on the purchase page by key or tap: the texts shown until the answer, the answer last. */
	static Vector request(boolean tap) {
		assertPurchasePage();
		// The first element is the purchase page text before the press, so seen starts from a
		// known text.
		Vector seen = new Vector();
		seen.addElement(ActivationDialog.dialogText);
		if (tap) {
			CMIDlet.canvas.pointerPressed(OK_X, BUTTON_Y);
		} else {
			CMIDlet.canvas.keyPressed(Host.SOFT_LEFT);
		}
		long end = System.currentTimeMillis() + 10000;
		while (!answered() && System.currentTimeMillis() < end) {
			String text = ActivationDialog.dialogText;
			// Only changes are added, so seen lists the distinct texts in the order they showed.
			if (text != null && !text.equals(seen.lastElement())) {
				seen.addElement(text);
			}
			Thread.yield();
		}
		// The key or pointer is released only after the answer, so the press stays held for the
		// whole request.
		if (tap) {
			CMIDlet.canvas.pointerReleased(OK_X, BUTTON_Y);
		} else {
			CMIDlet.canvas.keyReleased(Host.SOFT_LEFT);
		}
		// The final text is added unconditionally; if the 10 s run out it is whatever shows, and
		// assertFailure then fails on it.
		seen.addElement(ActivationDialog.dialogText);
		Host.frames(2);
		return seen;
	}

	/** The request thread is done: it sets the flags and the answer's text in no fixed order. */
	static boolean answered() {
		String text = ActivationDialog.dialogText;
		return !ActivationDialog.confirmPending && !ActivationDialog.busy && text != null && !text.equals(WAIT);
	}

	static void assertFailure(Vector seen) {
		// 1200 is the status the default answer carries; the dialog stays at the gate.
		assertEquals(ActivationDialog.failMessage + "(状态码: 1200)", seen.lastElement());
		assertTrue(ActivationDialog.requestFailed);
		assertFalse(ActivationDialog.activated);
		assertEquals(30, GameCanvas.screenId);
	}

	@Test
	public void a_gateShowsTheInfoPageAndBackGoesToTheTitle() {
		gate();
		assertEquals("the gate stops the player in the first scene", 0, GameCanvas.sceneId);
		String info = ActivationDialog.dialogText;
		// The info page must name the game, the provider and the 8元 price.
		assertTrue(info, info.indexOf("游戏名称：青石村传说") >= 0 && info.indexOf("服务提供商：游戏开发组") >= 0
				&& info.indexOf("资费说明：8元") >= 0);
		Host.press(Host.SOFT_RIGHT);
		Host.waitForTitle(5000);
	}

	@Test
	public void b_okShowsThePurchasePageAndBackStepsBack() {
		gate();
		Host.press(Host.SOFT_LEFT);
		assertPurchasePage();
		Host.press(Host.SOFT_RIGHT);
		assertInfoPage();
	}

	@Test
	public void c_longTextScrollsWithUpDownAnd2And8() {
		gate();
		StringBuffer text = new StringBuffer();
		// Twenty lines of the form 第0行| give a text longer than the box; scrollRange is read after
		// two frames so the dialog has laid it out.
		for (int i = 0; i < 20; i++) {
			text.append("第").append(i).append("行|");
		}
		ActivationDialog.dialogText = text.toString();
		Host.frames(2);
		int range = ActivationDialog.scrollRange;
		assertTrue("the text is longer than the box", range > 20);
		Host.press(Host.DOWN);
		// Each step moves 10 pixels and downward is negative: DOWN gives -10, key '8' (56) -20,
		// key '2' (50) back to -10.
		assertEquals(-10, ActivationDialog.scrollOffset);
		Host.press(56);
		assertEquals(-20, ActivationDialog.scrollOffset);
		Host.press(50);
		assertEquals(-10, ActivationDialog.scrollOffset);
		// Two UP presses from -10 would reach +10, but the offset stops at 0.
		Host.press(Host.UP, 2);
		assertEquals("not past the top", 0, ActivationDialog.scrollOffset);
		// range / 10 + 2 presses always overshoot; with a range of 95 that is 11 presses, or -110,
		// held at -95.
		Host.press(Host.DOWN, range / 10 + 2);
		assertEquals("not past the end", -range, ActivationDialog.scrollOffset);
		assertTrue("scrolling is no answer", ActivationDialog.confirmMode && GameCanvas.screenId == 30);
		ActivationDialog.dialogText = ActivationDialog.infoText;
		// Three frames let the dialog lay out the short info text again and reset the offset.
		Host.frames(3);
		assertEquals("a short text does not scroll", 0, ActivationDialog.scrollOffset);
	}

	@Test
	public void d_okOnThePurchasePageSendsTheRequestAndShowsTheFailure() {
		gate();
		Host.press(Host.SOFT_LEFT);
		Vector seen = request(false);
		assertTrue("请稍等 while the request runs: " + seen, seen.contains(WAIT));
		assertFailure(seen);
	}

	/** The failure page: kept when it shows, else the way to it from the gate. */
	static void failurePage() {
		// requestFailed together with screen 30 marks the failure page.
		if (GameCanvas.screenId != 30 || !ActivationDialog.requestFailed) {
			gate();
			Host.press(Host.SOFT_LEFT);
			assertFailure(request(false));
		}
	}

	@Test
	public void e_tapsOnOkAndBackActAsTheKeys() {
		failurePage();
		// On the failure page 确定 goes back to the info page, again to the purchase page; 返回 there
		// steps back to the info page.
		Host.tap(OK_X, BUTTON_Y);
		assertInfoPage();
		Host.tap(OK_X, BUTTON_Y);
		assertPurchasePage();
		Host.tap(BACK_X, BUTTON_Y);
		assertTrue(ActivationDialog.confirmMode);
		Host.tap(OK_X, BUTTON_Y);
		assertFailure(request(true));
	}

	@Test
	public void f_okRetriesFromTheInfoPageAndBackGoesToTheTitle() {
		failurePage();
		// 确定 on the failure page retries from the info page, and a second request fails the same
		// way.
		Host.press(Host.SOFT_LEFT);
		assertInfoPage();
		Host.press(Host.SOFT_LEFT);
		assertFailure(request(false));
		Host.press(Host.SOFT_RIGHT);
		Host.waitForTitle(5000);
	}

	@Test
	public void g_extractBetween() {
		// extractBetween returns the text between the first start marker and the next end marker
		// after it, for example "1" and "1200" from this answer.
		String answer = "hRet=1\r\nstatus=1200\r\n";
		assertEquals("1", ActivationDialog.extractBetween(answer, "hRet=", "\r"));
		assertEquals("1200", ActivationDialog.extractBetween(answer, "status=", "\r"));
		assertEquals("the first of two", "1", ActivationDialog.extractBetween(answer + answer, "hRet=", "\r"));
		assertEquals("no start", "", ActivationDialog.extractBetween(answer, "code=", "\r"));
		assertEquals("no end", "", ActivationDialog.extractBetween("hRet=0", "hRet=", "\r"));
		// The only \r lies before the start, so nothing follows as an end and the result is "".
		assertEquals("an end only before the start", "", ActivationDialog.extractBetween("\rhRet=0", "hRet=", "\r"));
		assertEquals("empty text", "", ActivationDialog.extractBetween("", "hRet=", "\r"));
		assertEquals("an empty value", "", ActivationDialog.extractBetween("hRet=\rstatus=1\r", "hRet=", "\r"));
	}
}
