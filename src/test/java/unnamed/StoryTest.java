/*
 * Plays the first scene's story from the title screen in one game shared by all tests, which run
 * in name order and each depend on the state the previous one left. The game is started without a
 * new game, so the first test finds no save. Then b runs the intro, c and d settle the elder's
 * question and accept the board's quest, e kills wolves until the goal is met, and f hands the
 * quest in. Finally g and h return to the title to continue the save and then overwrite it. Screen
 * ids are compared as numbers: 2 the title, 4 play, 7 the in-game menu, 15 dialog and 18 the
 * question.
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

/** The first scene's story: intro, the elder, the question, the quest board, save and continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
	@BeforeClass
	public static void startGame() {
		Host.start();
	}

	/**
	 * Reads a static GameCanvas field by name through Host.get, with null as the instance, and
	 * narrows whatever Number it holds to int.
	 */
	static int intField(String name) {
		return ((Number) Host.get(GameCanvas.class, null, name)).intValue();
	}

	static TaskTable task(int i) {
		return TaskTable.all[i];
	}

	/** Stands below the elder, facing him, and talks. */
	static void talkToElder() {
		Host.standBelow(1);
		Host.press(Host.SELECT);
		// The script counts as started once the screen is neither play (4) nor 16; polling gives
		// up after the 2000 limit.
		Host.waitFor("the elder's script", new Host.Condition() {
			public boolean holds() {
				return GameCanvas.screenId != 4 && GameCanvas.screenId != 16;
			}
		}, 2000);
	}

	@Test
	public void a_continueWithoutSave() {
		Host.titleEntry(1);
		Host.press(Host.SELECT);
		assertTrue("没 有 存 档。", GameCanvas.showingNoSave);
		Host.press(Host.SELECT);
		assertFalse(GameCanvas.showingNoSave);
		assertEquals(2, GameCanvas.screenId);
	}

	@Test
	public void b_introPansTheCameraAndTheCutsceneCanBeSkipped() {
		Host.titleEntry(0);
		Host.press(Host.SELECT);
		Host.waitForScreen(15, 15000);
		assertEquals("narration in the centre window", 1, GameCanvas.dialogMode);
		Host.frames(8);
		Host.press(Host.SELECT);
		Host.waitForScreen(17, 2000);
		// Screen 17 comes between the narration and the elder's first line; viewY is sampled there
		// and must be smaller once dialog returns.
		int startY = Camera.viewY;
		Host.waitForScreen(15, 5000);
		assertTrue("the camera panned up to the elder", Camera.viewY < startY);
		assertNotNull("the speaker's portrait", GameCanvas.cursorSprite);
		Host.frames(8);
		Host.press(Host.SELECT);
		Host.waitFor("the cutscene", new Host.Condition() {
			public boolean holds() {
				return GameCanvas.screenId == 4 && GameCanvas.sceneTimer > 35;
			}
		}, 5000);
		assertEquals("the cutscene bars", 4, UiManager.effectType);
		int y = Camera.viewY;
		Host.frames(5);
		assertTrue("the camera follows the cutscene's camera actor", Camera.viewY < y);
		// One SOFT_LEFT both skips the cutscene to its end, clearing sceneIndex and sceneActor and
		// dropping camera actor 6, and opens the menu, so SELECT is needed to resume play.
		Host.press(Host.SOFT_LEFT);
		assertEquals("skipped to its end", -1, GameCanvas.sceneIndex);
		assertEquals(null, GameCanvas.sceneActor);
		assertEquals("the camera actor is gone", -1, GameCanvas.actorSlot[6]);
		assertEquals("the same key opens the in-game menu", 7, GameCanvas.screenId);
		Host.press(Host.SELECT);
		Host.waitForPlay(5000);
	}

	@Test
	public void c_elderTalksAndTheAnswerDecides() {
		talkToElder();
		assertEquals(0, GameCanvas.dialogTextIdx);
		assertNotNull(GameCanvas.cursorSprite);
		Host.frames(8);
		String text = TaskIndex.dialogTexts[0];
		// intField("to") is smaller than the text's length, so the first page ends before the text
		// does and a tap must keep screen 15 to show the next page.
		assertTrue("the text needs more than one page", intField("to") < text.length());
		Host.tap(120, 100);
		assertEquals("a tap turns the page", 15, GameCanvas.screenId);
		Host.advanceTo(18, 3000);
		// The question shows five options three rows at a time: at option 4 the scroll is 4 - 3 +
		// 1 = 2, going back to option 0 scrolls to 0, and UP from the first or DOWN from the last
		// wraps.
		Host.press(Host.DOWN, 4);
		assertEquals(4, intField("optIndex"));
		assertEquals("five options scroll in three rows", 2, intField("optScroll"));
		Host.press(Host.UP, 4);
		assertEquals(0, intField("optIndex"));
		assertEquals("the first option is in view again", 0, intField("optScroll"));
		Host.press(Host.UP);
		assertEquals("wraps to the last", 4, intField("optIndex"));
		Host.press(Host.DOWN);
		assertEquals("wraps to the first", 0, intField("optIndex"));
		// A press and release at y 200 only moves the choice to option 1; the full tap after it
		// confirms, and the chosen index is stored in questionAnswers[0].
		GameCanvas.instance.pointerPressed(120, 200);
		GameCanvas.instance.pointerReleased(120, 200);
		assertEquals("a tap below picks option 1", 1, intField("optIndex"));
		Host.tap(120, 200);
		assertEquals("不愿意", 1, Constants.questionAnswers[0]);
		Host.waitForScreen(15, 2000);
		assertEquals("the refusal", 1, GameCanvas.dialogTextIdx);
		Host.waitForPlay(5000);

		// Resets varValues[1] to its value on entering the scene, so the second talk reaches the
		// question again and can pick option 0.
		TaskIndex.varValues[1] = 0; // as on a new visit of the scene
		talkToElder();
		Host.advanceTo(18, 5000);
		Host.press(Host.SELECT);
		assertEquals("愿意", 0, Constants.questionAnswers[0]);
		Host.waitForScreen(15, 2000);
		assertEquals(2, GameCanvas.dialogTextIdx);
		Host.advanceTo(14, 3000);
	}

	@Test
	public void d_questBoardAccepts() {
		Host.frames(8);
		assertEquals(2, GameCanvas.questChain.count);
		// SELECT opens the confirm prompt; DOWN then SELECT picks its second answer and leaves
		// status 0, while two SELECTs pick the first and set status 1.
		Host.press(Host.SELECT);
		assertTrue(GameCanvas.questConfirm);
		Host.press(Host.DOWN);
		Host.press(Host.SELECT);
		assertEquals("否 keeps it", 0, task(0).status);
		Host.press(Host.SELECT);
		Host.press(Host.SELECT);
		assertEquals("是 accepts", 1, task(0).status);
		assertTrue(GameCanvas.questAccepting);
		Host.press(Host.SELECT);
		Host.frames(8);
		Host.press(Host.SELECT);
		assertTrue("你已经接受了这个任务！", GameCanvas.questAccepted);
		// After the accepted notice, SOFT_RIGHT must only close the board; the elder then saves,
		// which hasSave confirms.
		Host.press(Host.SELECT);
		Host.press(Host.SOFT_RIGHT);
		assertFalse("the back key only leaves", GameCanvas.questAccepted);
		Host.waitForScreen(15, 2000);
		assertTrue("the elder saved the game", SaveStore.hasSave());
		Host.waitForPlay(5000);
		// The quest must be the single entry row, its text carrying the unfinished mark; the two
		// SOFT_RIGHT presses back out of the list and the menu.
		MenuTest.openMenu(5);
		assertEquals(1, EquipMenu.entries.length);
		assertEquals("讨伐野狼(未完成)", EquipMenu.entries[0][0]);
		Host.press(Host.SOFT_RIGHT);
		Host.press(Host.SOFT_RIGHT);
	}

	@Test
	public void e_killingWolvesMeetsTheGoal() {
		// Visits wolves 2 to 5, skipping any without a shell, and stops once status leaves 1;
		// three kills must give status 99 and progress 3.
		for (int id = 2; id <= 5 && task(0).status == 1; id++) {
			if (GameCanvas.actorSlot[id] < 0) {
				continue;
			}
			Host.kill(id, true);
		}
		assertEquals("goal met, not handed in", 99, task(0).status);
		assertEquals(3, task(0).progress);
	}

	@Test
	public void f_handInOnceForTheReward() {
		int money = GameCanvas.player.attrs[14];
		talkToElder();
		Host.advanceTo(14, 5000);
		// The first talk backs out at the board to show SOFT_RIGHT changes nothing; the second
		// hands in with SELECT, moving status from 99 to 100.
		Host.press(Host.SOFT_RIGHT);
		assertEquals("the back key hands nothing in", 99, task(0).status);
		assertFalse(GameCanvas.questRewardShowing);
		Host.waitForPlay(5000);
		talkToElder();
		Host.advanceTo(14, 5000);
		Host.press(Host.SELECT);
		assertEquals(100, task(0).status);
		assertTrue("the finish text", GameCanvas.questRewardShowing);
		Host.press(Host.SELECT);
		assertEquals("获得奖励：经验值+100,金钱+200,小还丹X3", "获得奖励：" + GameCanvas.describeQuestReward(0));
		// Money stays put while the reward text shows, rises by 200 on the next SELECT, and no
		// later press pays it again.
		assertEquals(money, GameCanvas.player.attrs[14]);
		Host.press(Host.SELECT);
		assertEquals(money + 200, GameCanvas.player.attrs[14]);
		Host.frames(8);
		Host.press(Host.SELECT);
		assertTrue("你已经完成了这个任务！", GameCanvas.questDone);
		Host.press(Host.SELECT);
		assertEquals("the reward is paid once", money + 200, GameCanvas.player.attrs[14]);
		Host.press(Host.SOFT_RIGHT);
		Host.waitForPlay(5000);
	}

	@Test
	public void g_continueResumesTheSave() {
		PlayerData p = GameCanvas.player;
		int x = p.posX >> 8, y = p.posY >> 8, money = p.attrs[14], level = p.attrs[19], items = p.itemList.size();
		// Money and x are changed after the last save; matching the recorded values after
		// continuing proves the state came from the save, not from memory.
		p.attrs[14] = 1;
		p.posX += 100 << 8;
		// SOFT_LEFT opens the menu, two DOWN presses reach the return-to-title row, SELECT asks,
		// and SOFT_LEFT answers yes.
		Host.press(Host.SOFT_LEFT);
		Host.press(Host.DOWN, 2);
		Host.press(Host.SELECT);
		Host.press(Host.SOFT_LEFT);
		assertEquals("确定 goes to the title", 2, GameCanvas.screenId);
		Host.titleEntry(1);
		Host.press(Host.SELECT);
		Host.waitForPlay(20000);
		p = GameCanvas.player;
		assertEquals(x, p.posX >> 8);
		assertEquals(y, p.posY >> 8);
		assertEquals(money, p.attrs[14]);
		assertEquals(level, p.attrs[19]);
		assertEquals(items, p.itemList.size());
		assertEquals(100, task(0).status);
		assertEquals("killed wolves whose state is kept stay dead", -1, GameCanvas.actorSlot[2]);
		assertEquals(-1, GameCanvas.actorSlot[3]);
	}

	@Test
	public void h_newGameOverASaveAsksFirst() {
		Host.press(Host.SOFT_LEFT);
		Host.press(Host.DOWN, 2);
		Host.press(Host.SELECT);
		Host.press(Host.SOFT_LEFT);
		Host.titleEntry(0);
		Host.press(Host.SELECT);
		assertTrue("新游戏将删除存档！", GameCanvas.showingOverwriteConfirm);
		// In the overwrite prompt SOFT_RIGHT cancels and keeps the save; SOFT_LEFT after a second
		// SELECT confirms, leaves no save and moves to screen 3 before play starts.
		Host.press(Host.SOFT_RIGHT);
		assertFalse("取消 stays", GameCanvas.showingOverwriteConfirm);
		assertEquals(2, GameCanvas.screenId);
		assertTrue(SaveStore.hasSave());
		Host.press(Host.SELECT);
		Host.press(Host.SOFT_LEFT);
		assertFalse("确定 deletes the saves", SaveStore.hasSave());
		assertEquals(3, GameCanvas.screenId);
		Host.waitForPlay(30000);
		// Status, progress and 300 money are a new game's values, not those of the erased save.
		assertEquals("a fresh game", 0, task(0).status);
		assertEquals(0, task(0).progress);
		assertEquals(300, GameCanvas.player.attrs[14]);
	}
}
