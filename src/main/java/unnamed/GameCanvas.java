/*
 * Runs the game on one full-screen canvas as a state machine keyed by screenId: a thread repaints
 * every 55 ms, and paint runs the current screen's update and then, if the screen is unchanged,
 * its draw. setScreen tears down the screen being left and sets up the next. Scene changes pass
 * through screen 3, where a background thread walks loadStep to 100 while loadProgress counts
 * frames, and then finishLoading places the player by gameMode. World objects live in a pool of 60
 * actor shells on linked active and free lists and are activated as they enter view; persistent
 * actor state is cached per scene.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import game.CMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static so the many screen helpers can share it; the single instance is kept
 * in instance so pointer handling can feed synthetic key codes through keyPressed.
 */
public final class GameCanvas extends FullCanvas implements Runnable 
{
	/**
	 * Created once by initActorPool and reused across scenes; it always sits in actor shell 0.
	 */
	public static PlayerData player;
	/**
	 * Selects the update/draw pair that paint runs and the init/release pair that setScreen runs;
	 * change it only through setScreen so the teardown and setup stay paired.
	 */
	public static int screenId;
	/**
	 * Set by setScreen to the screen being left; the list, sound, more-game and cutscene screens
	 * return there, and each return overwrites it with the screen being left.
	 */
	public static int lastScreenId;
	public static Graphics currentGraphics;
	public static DirectGraphics dg;
	public static boolean extraFlag = false;
	/**
	 * Reset to 0 on every setScreen; the splash screen uses it as its frame counter.
	 */
	public static int stepTimer;
	public static Settings settings = Settings.getInstance();
	public static Constants gameData = Constants.getInstance();
	public static GameMap gameMap;
	public static String[] helps;
	public static String[] strAbout;
	public static String helpResourcePath = "/bin/help_about.bin";
	public static GameCanvas instance;
	/**
	 * Milliseconds left on the optional time limit; drawSceneBackground takes 55 off each frame
	 * and switches to screen 23 once it goes negative.
	 */
	public static int timeLeft = 0;
	public static boolean showTimeLimit = false;
	public static boolean timeLimitPaused = false;
	private static Image coverImage;
	public static int menuSlidePhase = 0;
	/**
	 * Starts at 320 in initTitleScreen and falls 17 per drawn frame; the menu accepts input only
	 * once menuVisible is set below 128.
	 */
	public static int menuSlideY = 0;
	public static boolean menuVisible;
	public static Image arrowLeft;
	public static Image arrowRight;
	public static Image arrowDown;
	public static Image arrowUp;
	public static Image charImage;
	public static String[] STR_TITLE_MENU;
	public static final String[] STR_GAME_MENU;
	/**
	 * One cursor shared by the title, in-game, sound and menu screens, and it picks the row drawn
	 * by drawCursorImage, so every screen that uses it resets it in its init.
	 */
	public static int menuIndex;
	public static boolean showingNoSave;
	public static String msgNoRecord;
	public static boolean showingOverwriteConfirm;
	public static String msgNewRecord;
	/**
	 * Advanced by the loader thread through runLoadStep, 0 up to 100; the work happens only at
	 * steps 1, 15, 25, 59 and 80.
	 */
	private static int loadStep;
	/**
	 * Grows by one per frame up to 100; loading ends only when this and loadStep both reach 100,
	 * so a load takes at least 100 frames, about 5.5 s.
	 */
	private static int loadProgress;
	/**
	 * Pan speed in 8.8 fixed point: 1280 is 5 pixels per frame.
	 */
	public static int camSpeed;
	public static int camStepX;
	public static int camStepY;
	public static int camTargetX;
	public static int camTargetY;
	/**
	 * Pan position in 8.8 fixed point, started from the view centre; stepCamera shifts it right by
	 * 8 before moving the camera.
	 */
	public static int camX;
	public static int camY;
	/**
	 * Frames left in the current pan; stepCamera ends the pan when it reaches 0.
	 */
	public static int camDistSteps;
	/**
	 * Chooses how finishLoading places the player: 0 starts a new game, 1 restores the saved
	 * player, 2 spawns at spawnX/spawnY facing spawnDir.
	 */
	public static byte gameMode;
	private static int playerActorId;
	public static String[] strListShow;
	public static String[] activeInfo;
	/**
	 * Recomputed by every drawListPage call from the length of strListShow, ten lines per page.
	 */
	private static int listPageCount;
	public static int listPage;
	private static boolean menuLocked;
	private static int menuTop;
	public static Image promptImage;
	public static Image skillImage;
	private static Image systemImage;
	private static Image menuImage;
	public static short dialogMode;
	public static short dialogId;
	public static short dialogStyle;
	public static short dialogImgId;
	public static short dialogTextIdx;
	public static Actor dialogActor;
	private static String dialogText;
	private static short[] dialogSigns;
	private static int messageColor;
	private static int savedColor;
	/**
	 * From and to bound the characters of the current dialog or question page; drawing cuts to
	 * short when the box is full, and confirm moves from up to it.
	 */
	private static int from;
	private static int to;
	/**
	 * Index 0 is not read by the drawing code; indices 1 to 4 hold x, y, width and height.
	 */
	private static int[] dialogBox;
	private static int[] dialogOptBox;
	/**
	 * Frames since the last confirm in auto-advance dialog mode 2.
	 */
	private static int pulseTimer;
	public static int dialogParam;
	private static int optIndex;
	private static String[] optionTexts;
	private static String questionText;
	public static byte questIndex;
	private static short[] questionSigns;
	/**
	 * optVisible rows are shown at once out of optEnd options; optScroll is the first shown row
	 * and optIndex the highlighted one.
	 */
	private static byte optVisible;
	private static byte optEnd;
	private static byte optScroll;
	public static CursorSprite cursorSprite;
	public static boolean suppressColor;
	public static Image pauseImage;
	public static boolean inputLocked;
	public static int lastKey;
	public static int idleTime;
	public static boolean dialogActive;
	public static boolean running;
	private static int[] animFrames;
	private static int[] prevAnimFrames;
	public static int prevSceneId;
	public static int sceneId;
	/**
	 * actorNext and actorPrev link shell indices, with -1 ending a list; each shell is on exactly
	 * one of the active list (activeHead) or the free list (freeHead).
	 */
	public static int[] actorNext;
	public static int[] actorPrev;
	public static int activeHead;
	public static int freeHead;
	/**
	 * Per-frame links of the sorted draw list built by drawActors, indexed by shell.
	 */
	public static int[] drawNext;
	/**
	 * Holds the next shell before the current one is updated, so an actor that deactivates itself
	 * during update does not cut the walk short; drawActors reuses it as its cursor.
	 */
	public static int drawCursor;
	/**
	 * Maps an actorId to its shell index, or -1 while the actor is not active; built per scene in
	 * enterGameScene.
	 */
	public static short[] actorSlot;
	/**
	 * Per actorId bitmask of the 256-pixel map cells its rectangle touches, computed once per
	 * scene for a fast overlap check against the view.
	 */
	public static long[] actorMask;
	public static Actor[] actors;
	/**
	 * Class used by initActorShell for shells with a negative actorId; it is cleared after one
	 * use.
	 */
	public static int pendingClass;
	/**
	 * Counts down each frame in drawActorLayer; while positive, the screen flashes shakeColor
	 * every shakeInterval frames.
	 */
	public static int shakeTimer;
	public static int shakeInterval;
	public static int shakeColor;
	public static boolean notifyShow;
	public static int notifyY;
	public static int notifyPhase;
	public static int notifyCount;
	/**
	 * Indexed by sceneId in drawNotification, so sceneId must stay below the 16 entries.
	 */
	public static String[] notifyTexts;
	public static boolean cameraDirty;
	/**
	 * Index of the running cutscene, -1 when none; sceneTimer is -1 until refreshSceneActors
	 * starts it at 0.
	 */
	public static int sceneIndex;
	public static int sceneTimer;
	public static int sceneTick;
	public static int sceneActorIdx;
	public static Actor sceneActor;
	private static int spawnX;
	private static int spawnY;
	private static int spawnDir;
	private static boolean spawnFlag;
	/**
	 * Maps a packed state key, as a decimal string, to the saved shorts of one persistent actor;
	 * cleared only by resetSceneData.
	 */
	public static Hashtable cachedSceneStates;
	public static Image[] hudImages;
	public static Image[] borderImages;
	public static Image[] numImages;
	public static Image hudRs;
	public static Image hudBs;
	public static Image hudNum;
	public static Image hudNumL;
	public static boolean paused;
	public static int pendingAct;
	/**
	 * Each row holds four values passed to DrawUtil.pointInRect and a fifth that the sound menu
	 * uses as the menu index a tap on rows 5 and 6 selects.
	 */
	public static final short[][] hitZones;
	/**
	 * One-based index into QuestChain.chains, read by initQuestMenu.
	 */
	public static int questPick;
	public static QuestChain questChain;
	public static int questScroll;
	public static int questSel;
	/**
	 * These quest flags form a state machine; updateQuestMenu tests them in a fixed order and acts
	 * on the first one set.
	 */
	public static boolean questConfirm;
	public static int questConfirmIdx;
	public static boolean questAccepted;
	public static boolean questDone;
	public static boolean questAccepting;
	public static boolean questRewardShowing;
	public static boolean questRewardDone;
	/**
	 * Boxes in the {unused, x, y, width, height} layout of dialogBox for the quest popup, detail
	 * pane and task list.
	 */
	public static int[] questBoxA;
	public static int[] questBoxB;
	public static int[] questBoxC;
	public static String questQuestion;
	/**
	 * Despite its name, a vertical offset: drawQuestDetail lowers it by 2 a frame to scroll the
	 * detail text upward.
	 */
	public static int questTextX;
	private static Font dialogFont;
	private static int popupW;
	private static int popupH;
	public static Image moreGameImage;
	public static boolean moreGameDone;
	public static boolean moreGameShown;
	public static int bottomY;
	private static String moreGameUrl;
	/**
	 * 1 shows the game logo, 3 plays the splashSeq animation; other values draw only the black
	 * fill.
	 */
	private static byte splashState;
	private static Image splashBg;
	private static Image[] splashLogos;
	private static int starCount;
	private static Image gameLogo;
	private static Image logo51;
	private static Image logo52;
	private static int rowLen;
	public static int[] logoX;
	public static int[] rowOffsets;
	public static int[] rowSigns;
	/**
	 * drawSplashLogos reads indices 0 to 5 of a row as three (image, offset) pairs, one per logo
	 * position; image -1 skips the position, 3 and 4 move it to logoX[0] and logoX[2], and 5 picks
	 * logo51, splashLogos[5] or logo52 by comparing the offset with rowSigns.
	 */
	public static int[][] splashSeq;

	static {
		menuVisible = false;
		arrowLeft = null;
		arrowRight = null;
		arrowDown = null;
		arrowUp = null;
		// Entry 3 is empty and entry 7 null; moveMenuSelection skips both when the title screen is
		// active.
		STR_TITLE_MENU = new String[] {
			"开始游戏", "继续游戏", "更多游戏", "", "游戏帮助", "游戏关于", "退出游戏", null
		};
		STR_GAME_MENU = new String[] { "继续游戏", "游戏帮助", "返回主菜单" };
		msgNoRecord = "没 有 存 档。";
		msgNewRecord = "新游戏将删除存档！";
		camSpeed = 1280;
		playerActorId = 0;
		listPage = 0;
		menuLocked = false;
		menuTop = 107;
		systemImage = null;
		menuImage = null;
		suppressColor = false;
		running = true;
		prevSceneId = -1;
		sceneId = 0;
		// A fixed pool of 60 shells; a scene cannot have more than 60 active actors.
		actors = new Actor[60];
		actorNext = new int[60];
		actorPrev = new int[60];
		drawNext = new int[60];
		// Runs during class initialisation, before the constructor.
		GameMap.init();
		pendingClass = -1;
		shakeInterval = 2;
		shakeColor = 16777215;
		// Blank texts, so the scene-name banner shows nothing until these are replaced.
		notifyTexts = new String[] { " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " " };
		cameraDirty = true;
		cachedSceneStates = new Hashtable();
		hudRs = null;
		hudBs = null;
		hudNum = null;
		hudNumL = null;
		paused = false;
		pendingAct = -1;
		hitZones = new short[][] { { 60, 270, 90, 300, 0 }, { 160, 270, 190, 300, 0 }, { 80, 277, 157, 291, 0 },
				{ 3, 284, 40, 311, 0 }, { 202, 284, 230, 311, 0 }, { 100, 106, 139, 123, 0 }, { 98, 130, 142, 143, 1 },
				{ 85, 286, 123, 311, 0 }, { 123, 287, 150, 314, 1 }, { 11, 94, 42, 210, 0 }, { 196, 94, 230, 210, 0 },
				{ 201, 200, 224, 206, 0 } };
		questBoxA = new int[] { 0, 45, 125, 150, 70 };
		questBoxB = new int[] { 0, 10, 230, 220, 80 };
		// Centres a 12-character-wide box: with charWidth 12 it is 144 wide at x 48, and with
		// lineHeight 16 the height is max(56, 64) = 64 at y 128.
		questBoxC = new int[] { 0, (240 - 12 * Metrics.charWidth) / 2,
				160 - Math.max(Metrics.lineHeight * 3 + 8, 64) / 2, 240 - (240 - 12 * Metrics.charWidth),
				Math.max(Metrics.lineHeight * 3 + 8, 64) };
		questQuestion = "接受此任务吗？";
		popupW = 184;
		popupH = 260;
		moreGameImage = null;
		moreGameDone = false;
		moreGameShown = false;
		bottomY = 293;
		moreGameUrl = "    ";
		splashState = 0;
		starCount = 3;
		rowLen = 30;
		logoX = new int[] { 35, 88, 140 };
		rowOffsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
		rowSigns = new int[] { 18, 15, -2, 0 };
		// Rows are stepped one per frame by drawSplashState, using listPage as the row index.
		splashSeq = new int[][] {
				{ 2, rowOffsets[6], 0, rowOffsets[6], 1, rowOffsets[6], 300 },
				{ 2, rowOffsets[2], 0, rowOffsets[2], 1, rowOffsets[2], rowLen },
				{ 2, rowOffsets[1], 0, rowOffsets[1], 1, rowOffsets[1], rowLen },
				{ 2, rowOffsets[0], 0, rowOffsets[0], 1, rowOffsets[0], rowLen, 2 },
				{ -1, rowSigns[0], -1, rowSigns[0], -1, rowSigns[0], rowLen },
				{ -1, rowSigns[0], 5, rowSigns[0], -1, rowSigns[0], rowLen },
				{ -1, rowSigns[0], 5, rowSigns[1], -1, rowSigns[0], rowLen },
				{ -1, rowSigns[0], 5, rowSigns[2], -1, rowSigns[0], rowLen },
				{ -1, rowSigns[0], 5, rowSigns[3], -1, rowSigns[0], rowLen },
				{ -1, rowSigns[0], 5, rowSigns[0], -1, rowSigns[0], rowLen },
				{ -1, rowSigns[0], 5, rowSigns[1], 5, rowSigns[0], rowLen, 1 },
				{ -1, rowSigns[0], 5, rowSigns[2], 5, rowSigns[1], rowLen },
				{ 5, rowSigns[0], 5, rowSigns[3], 5, rowSigns[2], rowLen },
				{ 5, rowSigns[1], 5, rowSigns[0], 5, rowSigns[3], rowLen },
				{ 5, rowSigns[2], 5, rowSigns[1], 5, rowSigns[0], rowLen },
				{ 5, rowSigns[3], 5, rowSigns[2], 5, rowSigns[1], rowLen },
				{ 5, rowSigns[0], 5, rowSigns[3], 5, rowSigns[2], rowLen },
				{ 5, rowSigns[1], 5, rowSigns[0], 5, rowSigns[3], rowLen },
				{ 5, rowSigns[2], 2, rowOffsets[0], 5, rowSigns[0], rowLen },
				{ 5, rowSigns[3], 2, rowOffsets[1], 5, rowSigns[1], rowLen },
				{ 5, rowSigns[0], 2, rowOffsets[2], 5, rowSigns[2], rowLen },
				{ 5, rowSigns[1], 2, rowOffsets[3], 5, rowSigns[3], rowLen },
				{ 5, rowSigns[2], 2, rowOffsets[4], 5, rowSigns[0], rowLen },
				{ 5, rowSigns[3], 2, rowOffsets[5], 5, rowSigns[1], rowLen },
				{ 3, rowOffsets[0], 2, rowOffsets[6], 5, rowSigns[2], rowLen },
				{ 3, rowOffsets[1], 2, rowOffsets[6], 5, rowSigns[3], rowLen },
				{ 3, rowOffsets[2], 2, rowOffsets[6], 5, rowSigns[0], rowLen },
				{ 3, rowOffsets[3], 2, rowOffsets[6], 5, rowSigns[1], rowLen },
				{ 3, rowOffsets[4], 2, rowOffsets[6], 5, rowSigns[2], rowLen },
				{ 3, rowOffsets[5], 2, rowOffsets[6], 5, rowSigns[3], rowLen },
				{ 4, rowOffsets[0], 2, rowOffsets[6], 3, rowOffsets[6], rowLen },
				{ 4, rowOffsets[1], 2, rowOffsets[6], 3, rowOffsets[6], rowLen },
				{ 4, rowOffsets[2], 2, rowOffsets[6], 3, rowOffsets[6], rowLen },
				{ 4, rowOffsets[6], 2, rowOffsets[6], 3, rowOffsets[6], 800 } };
	}

	/**
	 * Reads help_about.bin as three blocks, each an int count followed by that many UTF strings,
	 * into helps, strAbout and activeInfo. Any read error is printed and leaves the later arrays
	 * as they were.
	 */
	public final void loadTexts() {
		// If the resource is absent the stream wraps null and the first readInt throws, which the
		// catch below swallows.
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(helpResourcePath));
		try {
			int helpCount;
			helps = new String[helpCount = stream.readInt()];
			System.out.println("helps len =" + helpCount);
			for (int i = 0; i < helpCount; i++) {
				helps[i] = stream.readUTF();
				System.out.println("helps[" + i + "]=" + helps[i]);
			}
			int aboutCount;
			strAbout = new String[aboutCount = stream.readInt()];
			System.out.println("strAbout len =" + aboutCount);
			for (int i = 0; i < aboutCount; i++) {
				strAbout[i] = stream.readUTF();
				System.out.println("strAbout[" + i + "]=" + strAbout[i]);
			}
			int infoCount = stream.readInt();
			System.out.println("str_ActiveInfo len = " + infoCount);
			activeInfo = new String[infoCount];
			for (int i = 0; i < infoCount; i++) {
				activeInfo[i] = stream.readUTF();
				System.out.println("str_ActiveInfo[" + i + "]=" + activeInfo[i]);
			}
			stream.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Loads the data tables before setScreen(0) so the splash screen can run; instance is assigned
	 * before the thread starts so pointer handlers can use it from the first frame.
	 */
	public GameCanvas() {
		gameData.init();
		setScreen(0);
		TaskIndex.init();
		gameData.loadDialogs();
		gameData.loadQuests();
		new InitTask();
		UpgradeTable.load();
		loadTexts();
		DrawUtil.loadImage("top56");
		GameFlags.soundOn = false;
		instance = this;
		new ActivationDialog();
		// Starts the frame loop in run(); paint calls begin after this.
		new Thread(this).start();
		checkSwitchFile();
	}

	/**
	 * Releases the resources of the screen being left, then prepares the new one. lastScreenId is
	 * overwritten even when id equals the current screen, and stepTimer always restarts at 0.
	 */
	public static final void setScreen(int id) {
		lastScreenId = screenId;
		stepTimer = 0;
		switch (lastScreenId) {
		case 2:
			releaseTitleImages();
			break;
		case 3:
			releaseWindows();
			break;
		case 8:
			releaseMoreGameImage();
			break;
		case 9:
			clearDataList();
			break;
		case 10:
			clearAboutList();
			break;
		case 14:
			closeQuestMenu();
			break;
		case 15:
			releaseDialogScreen();
			break;
		case 16:
			stopScript();
			break;
		case 18:
			closeQuestion();
			break;
		case 20:
			runGc();
			break;
		case 24:
			closePopup();
			break;
		case 30:
			ActivationDialog.hideDialog();
			break;
		}

		// Assigned between the two switches, so the release code still sees the old screen and the
		// init code sees the new one.
		screenId = id;
		switch (id) {
		case 0:
			runSplash();
			break;
		case 2:
			initTitleScreen();
			break;
		case 3:
			startLoadingTask();
			break;
		case 4:
			initPlayScreen();
			break;
		case 7:
			initInGameMenu();
			break;
		case 9:
			loadHelpList();
			break;
		case 10:
			loadAboutList();
			break;
		case 14:
			initQuestMenu();
			break;
		case 15:
			initDialogScreen();
			break;
		case 17:
			computeCameraTarget();
			break;
		case 18:
			initQuestion();
			break;
		case 21:
			initSoundMenu();
			break;
		case 24:
			openPopup();
			break;
		case 26:
			resetMenuIndex();
			break;
		case 30:
			dialogActive = true;
			ActivationDialog.showActivatePrompt();
			break;
		}

		// Every screen change forces the map to be redrawn in full.
		GameMap.fullRedraw = true;
	}

	private static void resetMenuIndex() {
		menuIndex = 0;
	}

	/**
	 * Menu option 0 resumes either the script screen 16, when a pending action of 1 was left by
	 * the caller, or play screen 4; option 1 opens help and option 2 the return-to-title prompt.
	 */
	private void handleMenuInput() {
		moveMenuSelection(STR_GAME_MENU.length);
		// 20480 is 4096 | 16384, so either of those two key bits confirms.
		if (KeyInput.isPressed(20480)) {
			switch (menuIndex) {
			case -2:
				setScreen(21);
				break;
			case 0: 
				if (pendingAct == 1) {
					setScreen(16);
					pendingAct = -1;
				} else {
					setScreen(4);
				}
				break;
			case 1: 
				setScreen(9);
				break;
			case 2: 
				setScreen(29);
			}
		} else if (KeyInput.isPressed(8192)) {
			setScreen(4);
		}
	}

	/**
	 * Draws the frozen scene, darkens it, lists the entries, then overdraws the selected one in
	 * white; rows sit at 106 + (lineHeight + 5) * i, which handlePointerArea uses for hit testing
	 * on screen 26.
	 */
	private void drawMenuScreen(Graphics g) {
		drawActorLayer(g);

		g.setClip(0, 0, 240, 320);
		DrawUtil.fillAlphaRect(g, 0, 0, 240, 320, 1614823488);

		for (int i = 0; i < STR_GAME_MENU.length; i++) {
			DrawUtil.drawOutlinedString(g, STR_GAME_MENU[i], 120, 106 + (Metrics.lineHeight + 5) * i, Graphics.HCENTER | Graphics.TOP, 16764672, 9262607);
		}
		DrawUtil.drawOutlinedString(g, STR_GAME_MENU[menuIndex], 120, 106 + (Metrics.lineHeight + 5) * menuIndex,
				Graphics.HCENTER | Graphics.TOP, 16777215, 10441728);
		DrawUtil.drawOutlinedString(g, "确定", 2, 315, Graphics.BOTTOM | Graphics.LEFT, 16777215, 10441728);
		DrawUtil.drawOutlinedString(g, "返回", 238, 315, Graphics.BOTTOM | Graphics.RIGHT, 16777215, 10441728);
	}

	/**
	 * Restarts the time limit, loads the cover art and starts the menu slide from y 320.
	 */
	private static void initTitleScreen() {
		timeLeft = 0;
		timeLimitPaused = false;
		showTimeLimit = false;
		coverImage = DrawUtil.loadImage("fengmian");
		charImage = DrawUtil.loadImage("MCHAR");
		// Kept if already loaded, so coming back from the equip menu (which creates arrowLeft too)
		// does not reload it.
		if (arrowLeft == null) {
			arrowLeft = DrawUtil.loadImage("jiantou");
			arrowRight = DrawUtil.loadImage("jiantou2");
		}
		menuSlidePhase = 0;
		menuVisible = false;
		menuSlideY = 320;
		menuIndex = 0;
		UiManager.reset();
		UiManager.switches[15] = 1;
		UiManager.startEffect((byte) 0, 0, 2000);
	}

	private static void releaseTitleImages() {
		arrowLeft = null;
		arrowRight = null;
		coverImage = null;
		charImage = null;
	}

	/**
	 * The two overlays are modal: while either is up, it consumes input and the menu below does
	 * not move.
	 */
	private static void updateTitleScreen() {
		if (showingNoSave) {
			if (KeyInput.anyPressed()) {
				showingNoSave = false;
			}
			return;
		}

		if (showingOverwriteConfirm) {
			// Confirming the overwrite deletes every save store and clears the player's items and
			// gear before starting scene 0 as a new game.
			if (KeyInput.isPressed(20480)) {
				clearSaveRecords();
				resetSceneData();
				if (player != null)
					player.itemList.clear();
				if (player != null)
					player.gearList.clear();
				gameMode = 0;
				startScene(0);
				showingOverwriteConfirm = false;
			} else if (KeyInput.isPressed(8192)) {
				showingOverwriteConfirm = false;
			}
			return;
		}

		if (menuVisible) {
			moveMenuSelection(STR_TITLE_MENU.length);
			handleMenuAction(menuIndex);
		}
	}

	/**
	 * Input for this screen is handled in updateTitleScreen; this method only draws and moves the
	 * slide-in counter.
	 */
	private static void drawTitleScreen(Graphics g) {
		fillScreen(g, 0);

		g.drawImage(coverImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);

		g.drawImage(arrowLeft, 167, bottomY - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(arrowRight, 73, bottomY - 2, Graphics.BOTTOM | Graphics.RIGHT);

		if (menuSlidePhase == 0) {
			// The menu appears once menuSlideY drops below 128. From 320 at 17 per frame that is the
			// 12th frame (116), about 0.66 s.
			menuSlideY -= 17;
			if (menuSlideY < 128) {
				menuVisible = true;
				if (showingNoSave) {
					DrawUtil.drawMessageBox(g, msgNoRecord, null, null, 240895, 0);
				}

				if (showingOverwriteConfirm) {
					DrawUtil.drawMessageBox(g, msgNewRecord, "确定", "取消", 13686171, 0);
				}
			}
			if (menuSlideY < 0) {
				menuSlideY = 0;
			}
		}

		drawCursorImage(g, 120, bottomY + 2, Graphics.HCENTER | Graphics.BOTTOM);

		UiManager.drawEffects(g);
	}

	/**
	 * Treats charImage as a strip of seven equal rows and draws row menuIndex; with a 140-pixel
	 * image, index 4 takes the 20-pixel row at y 80.
	 */
	public static final void drawCursorImage(Graphics g, int x, int y, int flags) {
		g.drawRegion(charImage, 0, menuIndex * charImage.getHeight() / 7, charImage.getWidth(), charImage.getHeight() / 7, 0, x, y, flags);
	}

	/**
	 * Up wraps from 0 to itemCount - 1 and down from itemCount - 1 to 0; the return value is true
	 * only for the up branch.
	 */
	public static final boolean moveMenuSelection(int itemCount) {
		if (KeyInput.isPressed(5)) {
			menuIndex = (menuIndex == 0) ? (itemCount - 1) : (menuIndex - 1);

			// the title menu skips its empty entries
			if (screenId == 2) {
				// Only one entry is skipped, so empty entries must not be adjacent. With
				// STR_TITLE_MENU, moving up from 4 passes the empty entry 3 to 2, and moving down
				// from 6 passes the null entry 7 to 0.
				if (STR_TITLE_MENU[menuIndex] == null || STR_TITLE_MENU[menuIndex].equals("")) {
					menuIndex = (menuIndex == 0) ? (itemCount - 1) : (menuIndex - 1);
				}
			}
			return true;
		}
		if (KeyInput.isPressed(10)) {
			menuIndex = (menuIndex == itemCount - 1) ? 0 : (menuIndex + 1);

			if (screenId == 2) {
				if (STR_TITLE_MENU[menuIndex] == null || STR_TITLE_MENU[menuIndex].equals("")) {
					menuIndex = (menuIndex == itemCount - 1) ? 0 : (menuIndex + 1);
				}
			}
		}
		
		return false;
	}

	/**
	 * Each store is deleted through deleteRecordStore, which catches its own failure, so a missing
	 * store does not stop the rest.
	 */
	public static final void clearSaveRecords() {
		try {
			deleteRecordStore("EVIL_HUNTER2_GAME");
			deleteRecordStore("ROLE");
			deleteRecordStore("EVIL_HUNTER2_CONFIG");
			deleteRecordStore("EVIL_HUNTER2_CLEAR_GAME");
			deleteRecordStore("EVIL_HUNTER2_JOIN");
		} catch (Exception e1) {
		}
	}

	/**
	 * RecordStore.deleteRecordStore throws when the store does not exist; that case is only
	 * logged.
	 */
	public static final void deleteRecordStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception localException) {
			System.out.println(">>deleteRMS()-> 删除记录集出错 或 没有找到记录dbName=" + name);
		}
	}

	/**
	 * Acts only on a confirm press. New game asks before overwriting an existing save; continue
	 * loads the game store and then the role store, and starts the scene that sceneId holds after
	 * loading.
	 */
	public static final void handleMenuAction(int index) {
		if (KeyInput.isPressed(20480)) {
			switch (index) {
			case -6:
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e1) {
				}
				return;
			case -4:
				setScreen(21);
				return;
			case 0:
				if (SaveStore.hasSave()) {
					showingOverwriteConfirm = true;
					return;
				}
				resetSceneData();
				gameMode = 0;
				startScene(0);
				return;
			case 1:
				// If the first load fails, the no-save message is shown instead and nothing else
				// is loaded.
				if (SaveStore.load("EVIL_HUNTER2_GAME", 1)) {
					SaveStore.load("ROLE", 1);
					gameMode = 1;
					startScene(sceneId);
					return;
				}
				showingNoSave = true;
				return;
			case 2:
				// Screen 55 opens the URL in moreGameUrl on its next paint.
				setScreen(55);
				break;
			case 4:
				setScreen(9);
				return;
			case 5:
				setScreen(10);
				return;
			case 6:
				setScreen(8);
				return;
			}
		}
	}

	/**
	 * A null label is skipped; an empty string is still drawn, which shows nothing.
	 */
	public static final void drawOptionLabels(Graphics g, String left, String right, int color,
			int shadow) {
		g.setClip(0, 0, 240, 320);
		if (left != null) {
			DrawUtil.drawOutlinedString(g, left, 2, 315, Graphics.BOTTOM | Graphics.LEFT, color,
					shadow);
		}
		if (right != null) {
			DrawUtil.drawOutlinedString(g, right, 238, 315, Graphics.BOTTOM | Graphics.RIGHT,
					color, shadow);
		}
	}

	/**
	 * Loads the scene off the paint thread: advanceLoadStep runs one step per call until loadStep
	 * reaches 100, while paint keeps showing the percentage.
	 */
	private static void startLoadingThread() {
		Thread loadingThread = new Thread() {
			public final void run() {
				try {
					while (GameCanvas.getLoadStep() < 100) {
						GameCanvas.advanceLoadStep();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		};
		loadingThread.start();
	}

	/**
	 * Turns the offset from the view centre to camTarget into a per-frame step of camSpeed along
	 * that angle. With the target 100 pixels to the right, dx is 25600, the step is 1280 in x, and
	 * camDistSteps is 100 / 5 = 20 frames.
	 */
	private static void computeCameraTarget() {
		// View centre of a 240 by 320 screen, in 8.8 fixed point.
		camX = (Camera.viewX + 120) << 8;
		camY = (Camera.viewY + 160) << 8;

		int dx = camTargetX - camX;
		int dy = camTargetY - camY;

		int angle = DrawUtil.angleOf(dx, dy);

		camStepX = DrawUtil.cosScale(camSpeed, angle);
		camStepY = DrawUtil.sinScale(camSpeed, angle);
		// A non-positive speed is replaced by 1280 before the step count is divided by it.
		if (camSpeed <= 0) {
			camSpeed = 1280; 
		}

		camDistSteps = DrawUtil.distance(
				Math.abs(camX - camTargetX) >> 8,
				Math.abs(camY - camTargetY) >> 8)
				/ (camSpeed >> 8);
	}

	/**
	 * Moves the view one step per frame; on the frame after the count runs out it hands control
	 * back to the script screen.
	 */
	private void stepCamera() {
		if (camDistSteps == 0) {
			setScreen(16);
			return;
		}

		camDistSteps--;
		camX += camStepX;
		camY += camStepY;

		Camera.moveTo(camX >> 8, camY >> 8);
		updateCamera();
	}

	private void drawCameraPan(Graphics g) {
		drawSceneBackground(g);
	}

	/**
	 * Builds a fresh actor pool for the loaded scene. Every actor starts inactive with its cell
	 * mask precomputed, then only the player is activated, and one physics pass activates whatever
	 * is already in view.
	 */
	public static final void enterGameScene() {
		initActorPool();
		resetActorPool();

		for (int i = 0; i < Constants.actorCount; i++) {
			actorSlot[i] = -1;
			copyActorRect(i, Actor.tmpRect);
			actorMask[i] = computeCellMask(Actor.tmpRect);
		}

		Actor.globalCounter = 0;
		Camera.locked = false;

		UiManager.reset();
		// After resetActorPool the first free shell is slot 0, which holds the player, so
		// playerActorId is activated in the player's slot.
		activateActor(playerActorId, true);
		// Uses the camera only after the player is initialised, since centerCamera follows the
		// player.
		player.init();
		TaskIndex.running = false;

		player.centerCamera();
		Camera.update(false);

		TaskIndex.moveCount = 0;
		TaskIndex.actionCount = 0;
		cameraDirty = true;

		UiManager.effectType = 0;
		UiManager.effectTimer = 0;
		KeyInput.clear();

		// Pushes the new camera position to the map once before the first frame; cameraDirty is
		// true so the map refreshes fully.
		gameMap.update(Camera.viewX, Camera.viewY, cameraDirty);
		System.gc();

		EquipMenu.player = player;
		updateActorPhysics();
	}

	/**
	 * Called from updateLoadingTimer once both counters reach 100. Each gameMode places the player
	 * differently, then every script variable of type 2 is reset to 0 on each load.
	 */
	public static final void finishLoading() {
		showSceneName();

		switch (gameMode) {
		case 0:
			// Screen 4 is set before the scene is entered, so initPlayScreen loads its images
			// first.
			setScreen(4);
			enterGameScene();
			player.startNewGame();
			break;
		case 1:
			enterGameScene();

			// Position is copied again after enterScene, which may place the player elsewhere, so
			// the saved position wins.
			player.copyFrom(SaveStore.savedPlayer);

			player.enterScene(SaveStore.savedScene, false);

			player.posX = SaveStore.savedPlayer.posX;
			player.posY = SaveStore.savedPlayer.posY;
			player.centerCamera();
			Camera.update(false);
			restoreActorStates(sceneId);

			setScreen(4);
			break;
		case 2:
			enterGameScene();
			player.enterScene(player.attrs[37], false);
			// Tile position and facing come from startSceneWithSpawn; spawnFlag sends the player
			// to the script screen instead of play.
			player.setTilePosition(spawnX, spawnY);

			player.turn(player.toDirection(spawnDir));
			player.playAnimation(0, -1, true);

			updateActorPhysics();
			restoreActorStates(sceneId);
			player.centerCamera();
			Camera.update(false);

			if (spawnFlag)
				setScreen(16);
			else {
				setScreen(4);
			}
			break;
		}

		for (int i = 0; i < TaskIndex.varValues.length; i++) {
			if (TaskIndex.varTypes[i] == 2)
				TaskIndex.varValues[i] = 0;
		}

		KeyInput.clear();
		Camera.update(false);

		// Scene 15 starts the player in animation 17.
		if (sceneId == 15)
			player.playAnimation(17, -1, true);

		// Sets UI switch 15 for scenes 0, 1, 4 to 8 and 10.
		if ((sceneId < 2) || (sceneId >= 4 && sceneId <= 8) || (sceneId == 10)) {
			UiManager.switches[15] = 1;
		}
	}

	/**
	 * HUD images are loaded before the loader thread starts, so the thread never touches them.
	 */
	private static void startLoadingTask() {
		loadHudImages();

		loadStep = 0;
		loadProgress = 0;
		startLoadingThread();
	}

	private static void releaseWindows() {
		UiManager.release();
	}

	/**
	 * Frame-driven half of the loading handshake; it waits for the loader thread to reach step 100
	 * before finishing.
	 */
	private static void updateLoadingTimer() {
		loadProgress++;
		loadProgress = Math.min(100, loadProgress);
		if (loadProgress >= 100 && loadStep >= 100) {
			loadProgress = 0;

			finishLoading();
		}
	}

	private static void drawLoadingPercent(Graphics g) {
		fillScreen(g, 0);

		DrawUtil.drawOutlinedString(g, "载入中 " + loadProgress + "%", 120, 290,
				Graphics.HCENTER | Graphics.BOTTOM, 16764672, 9262607);
	}

	private static void drawLoadingWrapper(Graphics g) {
		drawLoadingPercent(g);
	}

	/**
	 * Wraps only the first help string to 210 pixels; the list is kept until clearDataList runs on
	 * leaving screen 9.
	 */
	public static final void loadHelpList() {
		if (strListShow == null) {
			strListShow = DrawUtil.wrapText(helps[0],
					Metrics.plainFont, 210);
		}
	}

	public static final void clearDataList() {
		strListShow = null;
		listPage = 0;
	}

	/**
	 * Back returns to lastScreenId; the page keys stop at the first and last page instead of
	 * wrapping.
	 */
	public static final void updateList() {
		if (KeyInput.isPressed(8192)) {
			setScreen(lastScreenId);
		}

		if (KeyInput.isPressed(8)) {
			if (listPage < listPageCount - 1) {
				listPage++;
			}

		} else if (KeyInput.isPressed(4)) {
			if (listPage > 0) {
				listPage--;
			}
		}
	}

	public static final void drawListScreen(Graphics g) {
		fillScreen(g, 0);
		drawListPage(g);

		drawOptionLabels(g, "", Metrics.softKeyLabels[1], 16764672, 0);
	}

	/**
	 * Ten lines per page, drawn bottom-anchored from y 60. For 23 lines the page count is 22 / 10
	 * + 1 = 3; for an empty list Java truncates -1 / 10 to 0, giving one empty page.
	 */
	private static void drawListPage(Graphics g) {
		int maxTextLine = 10;
		listPageCount = (strListShow.length - 1) / maxTextLine + 1;
		// Folds an out-of-range page back in with a modulo, e.g. page 3 of 3 becomes page 0.
		if (listPage >= listPageCount || listPage < 0) {
			listPage = (listPage + listPageCount) % listPageCount;
		}
		int i = listPage * maxTextLine;
		for (int j = 0; j < maxTextLine; j++) {
			if (i + j < strListShow.length) {
				DrawUtil.drawOutlinedString(g, strListShow[i + j], 120,
						60 + j * (Metrics.lineHeight + 3), Graphics.HCENTER | Graphics.BOTTOM,
						16764672, -1);
			}
		}

		// The arrows show only when there is a page in that direction.
		if (listPage != 0) {
			DrawUtil.drawOutlinedString(g, "<<", 105, 295, Graphics.HCENTER | Graphics.TOP, 16764672, -1);
		}
		if (listPage != listPageCount - 1) {
			DrawUtil.drawOutlinedString(g, ">>", 135, 295, Graphics.HCENTER | Graphics.TOP, 16764672, -1);
		}
	}

	/**
	 * About text is wrapped to 230 pixels and rebuilt on each visit.
	 */
	public static final void loadAboutList() {
		strListShow = DrawUtil.wrapText(strAbout[0],
				Metrics.plainFont, 230);
	}

	public static final void clearAboutList() {
		clearDataList();
	}

	public static final void updateAboutList() {
		updateList();
	}

	public static final void drawAboutList(Graphics g) {
		drawListScreen(g);
	}

	public static final void initInGameMenu() {
		resetMenuIndex();
	}

	private void updateMenuInput() {
		handleMenuInput();
	}

	private void drawInGameMenu(Graphics g) {
		drawMenuScreen(g);
	}

	/**
	 * Any key frees all scene resources, animations included, before the title screen loads its
	 * own images.
	 */
	private static void updateDeathScreen() {
		if (KeyInput.anyPressed()) {
			releaseSceneResources(true);
			setScreen(2);
		}
	}

	private static void drawDeathScreen(Graphics g) {
		fillScreen(g, 0);
		DrawUtil.drawOutlinedString(g, "已经死亡,按5键返回", 120, 160, Graphics.HCENTER | Graphics.BOTTOM, 16764672, 9262607);
	}

	/**
	 * Highlights the current sound state: row 0 when sound is on, row 1 when off.
	 */
	private static void initSoundMenu() {
		if (GameFlags.soundOn) {
			menuIndex = 0;
		} else {
			menuIndex = 1;
		}
	}

	/**
	 * Both keys return to the screen that opened this menu; only confirm applies the choice, and
	 * choosing row 1 also stops music at once.
	 */
	private static void updateSoundMenu() {
		moveMenuSelection(Strings.soundOptions.length);
		if (KeyInput.isPressed(20480)) {
			if (menuIndex == 0) {
				GameFlags.soundOn = true;
			} else {
				GameFlags.soundOn = false;
				MusicPlayer.stop();
			}
			setScreen(lastScreenId);
		} else if (KeyInput.isPressed(8192)) {
			setScreen(lastScreenId);
		}
	}

	private static void drawSoundMenu(Graphics g) {
		fillScreen(g, 0);
		for (int i = 0; i < Strings.soundOptions.length; i++) {
			DrawUtil.drawOutlinedString(g, Strings.soundOptions[i], 120, 106 + (Metrics.lineHeight + 5) * i, Graphics.HCENTER | Graphics.TOP,
					16764672, -1);
		}
		DrawUtil.drawOutlinedString(g, Strings.soundOptions[menuIndex], 120, 106 + (Metrics.lineHeight + 5) * menuIndex,
				Graphics.HCENTER | Graphics.TOP, 16777215, 10441728);
		drawOptionLabels(g, "确定", "取消", 16764672, -1);
	}

	/**
	 * Either answer leads to the title screen; the prompt image is dropped first, and with no save
	 * the title cursor starts on the first entry.
	 */
	private static void updateSoundPrompt() {
		if (KeyInput.isPressed(20480)) {
			promptImage = null;
			GameFlags.soundOn = true;
			setScreen(2);
			if (!SaveStore.hasSave())
				menuIndex = 0;
		} else if (KeyInput.isPressed(8192)) {
			promptImage = null;
			GameFlags.soundOn = false;
			setScreen(2);
			if (!SaveStore.hasSave())
				menuIndex = 0;
		}
	}

	private static void drawSoundPrompt(Graphics g) {
		fillScreen(g, 0);
		g.setColor(16764672);
		g.drawString("是否开启声音？", 120, 160, Graphics.HCENTER | Graphics.TOP);
		g.drawString("是", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("否", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * The skill image is cached across visits; the scene's animation images are loaded on each
	 * entry.
	 */
	private static void initPlayScreen() {
		SoundPlayer.loadImages(Constants.animationImages);

		if (skillImage == null) {
			skillImage = DrawUtil.loadImage("skill");
		}
	}

	/**
	 * hadCutscene is read before updateCamera because the update can end the cutscene;
	 * checkAutoRun needs the state from the start of the frame.
	 */
	private static void updateSceneCamera() {
		boolean hadCutscene = sceneIndex >= 0;
		updateCamera();

		if (PlayerData.dead) {
			setScreen(23);
			KeyInput.clear();
		}

		checkAutoRun(hadCutscene);
	}

	private static void updateSceneInput() {
		// Both menus open only while attrs[0] is above zero; key 16 opens the equip menu on tab 11
		// regardless.
		if (KeyInput.isPressed(4096) && player.attrs[0] > 0) {
			setScreen(7);
		} else if (KeyInput.isPressed(8192) && player.attrs[0] > 0) {
			setScreen(20);
			EquipMenu.openScreen(0);
			EquipMenu.selectedIndex = 0; 
			KeyInput.clear();
		} else if (KeyInput.isPressed(16)) {
			EquipMenu.setSavedTab((byte) 0);
			EquipMenu.openScreen(11);
			setScreen(20);
			KeyInput.clear();
		}

		updateSceneCamera();

		// Tries item 4098 and then 4099, and shows a message only when neither can be used.
		if (KeyInput.isPressed(2048)) {
			if ((!player.useItem(4098)) && (!player.useItem(4099))) {
				player.showMessage(0, "药品不足", (byte) 1);
			}
		}

		// Tries items 4103 down to 4100 and stops at the first one used.
		if (KeyInput.isPressed(1024)) {
			if (player.useItem(4103)) {
				return;
			}
			if (player.useItem(4102)) {
				return;
			}
			if (player.useItem(4101)) {
				return;
			}
			if (player.useItem(4100)) {
				return;
			}
			player.showMessage(0, "酒喝完了", (byte) 1);
		}
	}

	/**
	 * Loads the two soft-key images on first use and falls back to text labels while either load
	 * has returned null.
	 */
	private static void drawPlayScreen(Graphics g) {
		drawSceneBackground(g);

		if (systemImage == null)
			systemImage = DrawUtil.loadImage("system");

		if (menuImage == null)
			menuImage = DrawUtil.loadImage("menu");

		if (systemImage == null || menuImage == null) {
			DrawUtil.drawOutlinedString(g, "菜单", 2, 319, Graphics.BOTTOM
					| Graphics.LEFT, 16764672, 9262607);
			DrawUtil.drawOutlinedString(g, "系统", 238, 319, Graphics.BOTTOM
					| Graphics.RIGHT, 16764672, 9262607);
		} else {
			g.drawImage(menuImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(systemImage, 240, 320, Graphics.BOTTOM
					| Graphics.RIGHT);
		}

		if (skillImage != null) {
			g.drawImage(skillImage, 120, 310, Graphics.BOTTOM | Graphics.HCENTER);
		}

		DrawUtil.drawOutlinedString(g, "按0键进入商店", 235, 35, Graphics.RIGHT | Graphics.TOP, 16777215, 16711680);
	}

	/**
	 * Builds hours, minutes and seconds, leaving out zero hours and minutes: 3725000 ms gives 1
	 * hour, 2 minutes and 5 seconds, and 5000 ms gives only the seconds part.
	 */
	private static String formatPlayTime(long millis) {
		String str = "";
		long l = millis / 1000L;

		if (l / 3600L > 0L) {
			str += l / 3600L + "小时";
			l %= 3600L;
		}
		if (l / 60L > 0L) {
			str += l / 60L + "分";
			l %= 60L;
		}
		str = str + l + "秒";
		return str;
	}

	/**
	 * Shared by the play, script, dialog, question and quest screens; besides drawing, it advances
	 * UiManager and the time limit once per call, so calling it twice in a frame would double
	 * both.
	 */
	public static final void drawSceneBackground(Graphics g) {
		fillScreen(g, 0);

		UiManager.update();

		drawActorLayer(g);

		UiManager.drawEffects(g);

		UiManager.drawOverlay(g);

		if (showTimeLimit) {
			g.setClip(0, 0, 240, 320);
			g.setColor(16777215);
			// The remaining time is drawn every frame before it is lowered, so the value shown
			// lags by one frame.
			g.drawString(formatPlayTime(timeLeft), 120, 35, Graphics.BOTTOM | Graphics.RIGHT);

			if (!timeLimitPaused) {
				// Counts down by the 55 ms frame length, so timeLeft is in milliseconds. Going
				// below zero ends on screen 23.
				timeLeft -= 55;
			}

			if (timeLeft < 0) {
				showTimeLimit = false;
				setScreen(23);
			}
		}
	}

	/**
	 * Runs physics, the cutscene and a map update for screen 19; when the cutscene ends,
	 * updateCutscene returns to lastScreenId.
	 */
	private void updateCutsceneScreen() {
		updateActorPhysics();
		updateCutscene();
		gameMap.update(Camera.viewX, Camera.viewY, cameraDirty);
		cameraDirty = false;
	}

	private void drawCutsceneScreen(Graphics g) {
		drawSceneBackground(g);
	}

	/**
	 * Loads question questIndex, sizes the option list (3 rows when there are at least 3 options,
	 * else 2) and opens the question and option windows.
	 */
	private static void initQuestion() {
		questionText = Constants.questionTexts[questIndex];
		questionSigns = Constants.questionSigns[questIndex];

		optionTexts = Constants.questionOptions[questIndex];

		from = 0;
		to = questionText.length();

		if (optionTexts.length >= 3)
			setOptionRows((byte) 3, (byte) optionTexts.length); 
		else {
			setOptionRows((byte) 2, (byte) optionTexts.length);
		}

		UiManager.mainWindow = UiManager.openWindow(10, 230, 220, 80, 6, UiManager.windowColor, 3);

		dialogBox = new int[] { 0, 10, 230, 220, 80 };

		// The option box is three font lines plus 8 pixels, at least 64, centred at y 160: a
		// 20-pixel font gives height 68 at y 126.
		int height2 = Math.max(currentGraphics.getFont().getHeight() * 3 + 8, 64);
		int y2 = 160 - height2 / 2;

		UiManager.optionWindow = UiManager.openWindow(50, y2, 140, height2, 6, UiManager.windowColor, 3);

		dialogOptBox = new int[] { 0, 50, y2, 140, height2 };

		KeyInput.clear();
		optIndex = 0;
	}

	private static void closeQuestion() {
		KeyInput.clear();

		UiManager.removeWindow(UiManager.mainWindow);
		UiManager.removeWindow(UiManager.optionWindow);
	}

	private static void setOptionRows(byte rows, byte count) {
		optVisible = rows;
		optEnd = count;
		optIndex = 0;
		optScroll = 0;
	}

	/**
	 * Up and down move and scroll within optVisible rows and wrap at both ends; the page key
	 * restarts or continues the question text; confirm stores the answer and returns to the script
	 * screen.
	 */
	private static void updateQuestion() {
		updateActors();

		// Input waits until the windows have finished opening.
		if (!UiManager.windowReady) {
			return;
		}
		if (KeyInput.isPressed(1)) {
			optIndex--;

			if (optIndex < optScroll) {
				optScroll--;
			}
			// Wrapping up from 0 lands on the last option and scrolls to the last full page: with
			// 5 options and 3 rows, index 4 with scroll 2 shows options 2 to 4.
			if (optIndex == -1) {
				optIndex = (optionTexts.length - 1);
				optScroll = ((byte) (optEnd - optVisible));
			}
			KeyInput.clear();
		} else if (KeyInput.isPressed(2)) {
			optIndex += 1;
			// Scrolls once the index leaves the visible rows while more lie below: with 5 options
			// and 3 rows, index 3 gives scroll 1 and index 4 scroll 2.
			if ((optIndex >= optVisible) && (optIndex <= optEnd) && (optScroll + optVisible < optEnd)) {
				optScroll += 1;
			}
			// Moving past the last option returns to the top.
			if (optIndex == optionTexts.length) {
				optIndex = 0;
				optScroll = 0;
			}
			KeyInput.clear();
		}
		if (KeyInput.isPressed(8)) {
			if (to == questionText.length()) {
				from = 0;
				to = questionText.length();
			} else {
				from = to;
				to = questionText.length();
			}
			KeyInput.clear();
		}
		if (KeyInput.isPressed(16384)) {
			if (optIndex != -1) {
				// Confirm writes the chosen index into questionAnswers for the script to read.
				Constants.questionAnswers[questIndex] = optIndex;

				setScreen(16);
				KeyInput.clear();
			}
		}
	}

	private static void drawQuestion(Graphics g) {
		drawSceneBackground(g);

		if (UiManager.windowReady) {
			messageColor = 65280;
			drawRichText(g, questionText, questionSigns, 4, dialogBox, -1);

			drawDialogOptions(g, dialogOptBox, 16777215, 0);
		}
	}

	/**
	 * Draws rows optScroll to optScroll + optVisible - 1, one line height apart, with the
	 * highlighted row in cyan.
	 */
	private static void drawDialogOptions(Graphics g, int[] box, int color, int outline) {
		int x = box[1];
		int y = box[2] + 3;
		int width = box[3];
		int height = Metrics.lineHeight;

		for (int i = optScroll; i < optVisible + optScroll; i++) {
			if (optIndex == i) {
				DrawUtil.drawClippedString(g, optionTexts[i], x, y + (i - optScroll) * height, width, Metrics.lineHeight, 65535, outline);
			} else {
				DrawUtil.drawClippedString(g, optionTexts[i], x, y + (i - optScroll) * height, width, Metrics.lineHeight, color, outline);
			}
		}
	}

	/**
	 * Sign type 0 forces a new line, 2 switches to style signs[k + 2] and 3 returns to style 0;
	 * only the first sign at a position is applied. An outline below 0 draws no outline.
	 */
	private static void drawRichText(Graphics g, String text, short[] signs, int maxLines, int[] box, int outline) {
		int x = box[1];
		int y = box[2] + 3;
		int lineCount = 0;
		g.setColor(messageColor);
		g.setFont(Metrics.plainFont);
		// Draws from..to, wrapping at the box's right edge. Once maxLines lines are used, 'to' is
		// cut to the current index, so the next page starts at the first character that did not
		// fit; continue then ends the loop, since i + 1 > to.
		for (int i = from; i < to; i++) {
			boolean newLine = false;
			int k = 0;
			// each sign is a triple: text position, sign type, style index
			for (int j = 0; j < signs.length / 3; j++) {
				if (i == signs[k + 0]) {
					switch (signs[k + 1]) {
					case 0:
						newLine = true;
						break;
					case 1:
						break;
					case 2:
						short sign = signs[(k + 2)];
						g.setColor(getColorForSign(sign));
						g.setFont(getFontForSign(sign));
						break;
					case 3:
						g.setColor(getColorForSign(0));
						g.setFont(getFontForSign(0));
						break;
					default:
						System.out.println("matchDialogSign():no match the dialog text sign = " + signs[(k + 1)]);
					}

					break;
				}

				k += 3;
			}

			char c = text.charAt(i);
			// A line ends on a forced break or when the next character would pass box x + width.
			if (newLine || x + g.getFont().charWidth(c) > box[1] + box[3]) {
				lineCount++;
				x = box[1];
				y += Metrics.lineHeight;

				if (lineCount >= maxLines) {
					to = i;
					continue;
				}
			}
			// The outline pass changes the colour, so the text colour is saved and restored around
			// it.
			savedColor = g.getColor();
			if (outline >= 0) {
				g.setColor(outline);
				g.drawChar(c, x + 1, y, Graphics.LEFT | Graphics.TOP);
				g.drawChar(c, x - 1, y, Graphics.LEFT | Graphics.TOP);
				g.drawChar(c, x, y + 1, Graphics.LEFT | Graphics.TOP);
				g.drawChar(c, x, y - 1, Graphics.LEFT | Graphics.TOP);
			}

			g.setColor(savedColor);
			g.drawChar(c, x, y, Graphics.LEFT | Graphics.TOP);
			x += g.getFont().charWidth(c);

			// Reaching the last character marks the whole text as shown, which the confirm handler
			// reads as the last page.
			if (i == text.length() - 1) {
				to = text.length();
			}
		}
	}

	/**
	 * Skips the portrait when action is -1 or no talk animation is set.
	 */
	public static final void showPortrait(int action) {
		if ((action == -1) || (Constants.talkImageIndex < 0)) {
			return;
		}
		int xInterval = 30;
		if (dialogStyle == 1)
			xInterval = 200;

		// The sprite is built once and reused until releaseDialogScreen releases it. Style 1 places
		// it at x 200 instead of 30.
		if (cursorSprite == null)
			cursorSprite = new CursorSprite(Constants.animations[Constants.talkImageIndex], xInterval, 242, action);
	}

	/**
	 * Looks up the speaker and dialog text, shows the portrait and opens the text window: modes 0,
	 * 2 and 3 use a 64-pixel box at the bottom, and mode 1 a box mid-screen.
	 */
	private static void initDialogScreen() {
		dialogActor = TaskIndex.getActor(dialogId);

		dialogText = TaskIndex.dialogTexts[dialogTextIdx];
		dialogSigns = TaskIndex.dialogSigns[dialogTextIdx];

		showPortrait(dialogImgId);

		from = 0;
		to = dialogText.length();
		messageColor = 16777215;

		switch (dialogMode) {
			case 0 :
			case 2 :
			case 3 :
				UiManager.mainWindow = UiManager.openWindow(10, 242, 220, 64, 6, UiManager.windowColor, 3);

				dialogBox = new int[] {
						0, 10, 242, 220, 64
				};
				return;
			case 1 :
				UiManager.mainWindow = UiManager.openWindow(20, 120, 200, 80, 6, UiManager.windowColor, 3);

				dialogBox = new int[] {
						0, 20, 120, 200, 80
				};
				break;
		}
	}

	/**
	 * Drops the dialog references and releases the portrait sprite so the next dialog builds a new
	 * one.
	 */
	private static void releaseDialogScreen() {
		dialogActor = null;
		dialogText = null;
		dialogSigns = null;

		dialogBox = null;

		if (cursorSprite != null) {
			cursorSprite.release();
			cursorSprite = null;
		}
	}

	public static final void updateActors() {
		Actor act;
		// Walks the active list, saving the next index before each update so a self-deactivating
		// actor does not end the walk.
		for (int i = activeHead; i >= 0; i = drawCursor) {
			drawCursor = actorNext[i];

			act = actors[i];

			act.update();
		}
	}

	private static void updateDialogScreen() {
		updateActors();
		if (!UiManager.windowReady) {
			return;
		}
		switch (dialogMode) {
		case 2:
			// auto-advance: simulate the confirm key after a short delay
			if (KeyInput.isPressed(16384)) {
				pulseTimer = 0;
			} else {
				// After 19 frames without confirm, about one second, the confirm bit is set so the
				// block below advances the dialog.
				pulseTimer += 1;
				if (pulseTimer > 18) {
					pulseTimer = 0;
					KeyInput.keyState |= 0x4000;
				}
			}
			break;
		}
		if (KeyInput.isPressed(16384)) {
			// When the whole text has been shown the window closes and control returns to the
			// script; otherwise the next page starts where the last one was cut, in the colour it
			// ended with.
			if (to == dialogText.length()) {
				UiManager.hideWindow(UiManager.mainWindow);

				setScreen(16);
			} else {
				from = to;
				to = dialogText.length();
				messageColor = savedColor;
			}
			KeyInput.clear();
		}
	}

	/**
	 * Mode 0 and 3 draw the portrait and outlined text, mirroring the portrait when dialogStyle is
	 * not 0; mode 1 draws green text that ignores style colours; mode 2 draws only the scene.
	 */
	private static void drawDialogScreen(Graphics g) {
		suppressColor = false;
		drawSceneBackground(g);

		switch (dialogMode) {
		case 0:
		case 3:
			if (dialogStyle == 0) {
				if (UiManager.windowReady) {
					if (cursorSprite != null) {
						drawDialogBox(g, cursorSprite);
					}
					drawDialogText(g, 2, -1, dialogBox, 10441728);
				}
			} else if (UiManager.windowReady) {
				if (cursorSprite != null) {
					cursorSprite.mirror = -1;
					drawDialogBox(g, cursorSprite);
				}
				drawDialogText(g, 2, -1, dialogBox, 10441728);
			}
			break;
		case 1:
			if (UiManager.windowReady) {
				suppressColor = true;
				messageColor = 65280;
				drawDialogText(g, 2, -1, dialogBox, -1);
			}
			break;
		case 2:
			break;
		}
	}

	/**
	 * Like drawRichText but inset by 4 pixels, and sign type 0 does not break lines here; when the
	 * box runs out of lines, to is cut so the next page begins at the first character that did not
	 * fit.
	 */
	public static final void drawDialogText(Graphics g, int maxLines, int highlight, int[] box, int outline) {
		int x = box[1] + 4;
		int y = box[2] + 4;
		int lineCount = 0;
		// A positive highlight marks that line with a filled bar; 0 or less draws none.
		if (highlight > 0) {
			g.setColor(16711680);
			g.fillRect(x, y + highlight * Metrics.lineHeight, box[3], Metrics.lineHeight);
		}
		g.setColor(messageColor);
		g.setFont(Metrics.plainFont);
		for (int i = from; i < to; i++) {
			int k = 0;
			for (int j = 0; j < dialogSigns.length / 3; j++) {
				if (i == dialogSigns[(k + 0)]) {
					short sign;
					switch (dialogSigns[(k + 1)]) {
					case 0:
					case 1:
						break;
					case 2:
						sign = dialogSigns[(k + 2)];
						// suppressColor keeps the message colour while still letting the style
						// change the font.
						if (!suppressColor)
							g.setColor(getColorForSign(sign));
						g.setFont(getFontForSign(sign));
						break;
					case 3:
						g.setColor(getColorForSign(0));
						g.setFont(getFontForSign(0));
						break;
					default:
						System.out.println("matchDialogSign():no match the dialog text sign = " + dialogSigns[(k + 1)]);
					}

					break;
				}
				k += 3;
			}

			char c = dialogText.charAt(i);

			if (x + g.getFont().charWidth(c) > box[1] + box[3]) {
				lineCount++;
				x = box[1] + 4;
				y += Metrics.lineHeight;

				if (lineCount >= maxLines) {
					to = i;
					continue;
				}
			}
			savedColor = g.getColor();
			if (outline >= 0) {
				g.setColor(outline);
				g.drawChar(c, x + 1, y, Graphics.LEFT | Graphics.TOP);
				g.drawChar(c, x - 1, y, Graphics.LEFT | Graphics.TOP);
				g.drawChar(c, x, y + 1, Graphics.LEFT | Graphics.TOP);
				g.drawChar(c, x, y - 1, Graphics.LEFT | Graphics.TOP);
			}

			g.setColor(savedColor);
			g.drawChar(c, x, y, Graphics.LEFT | Graphics.TOP);
			x += g.getFont().charWidth(c);

			if (i == dialogText.length() - 1) {
				to = dialogText.length();
			}
		}
		// savedColor keeps the last colour so the next page can continue in it; updateDialogScreen
		// restores it.
		savedColor = g.getColor();
	}

	/**
	 * Reads the font code from column 1 of the style table; codes other than 0 to 2 fall back to
	 * the plain font.
	 */
	public static final Font getFontForSign(int x) {
		short sign = Constants.textStyles[x][1];

		switch (sign) {
		case 0:
			return Metrics.plainFont;
		case 1:
			return Metrics.boldFont;
		case 2:
			return Metrics.largeFont;
		}

		return Metrics.plainFont;
	}

	/**
	 * Colour code 0 means white; any other code indexes Metrics.colors.
	 */
	public static final int getColorForSign(int x) {
		short color = Constants.textStyles[x][0];
		switch (color) {
		case 0:
			return 16777215;
		}

		return Metrics.colors[color];
	}

	/**
	 * Size code 0 means 20; other codes index Metrics.sizes.
	 */
	public static final int getSizeForSign(int x) {
		switch (x) {
		case 0:
			return 20;
		}

		return Metrics.sizes[x];
	}

	/**
	 * Advances and draws the sprite, reporting true once isFinished(4) holds; a null sprite gives
	 * false.
	 */
	public static final boolean drawDialogIfVisible(Graphics g,
			CursorSprite sprite) {
		if (sprite == null) {
			return false;
		}

		sprite.advance();
		sprite.drawFrame(g, null);
		if (sprite.isFinished(4)) {
			return true;
		}
		
		return false;
	}

	public static final void drawDialogBox(Graphics g,
			CursorSprite sprite) {
		// Runs before the null check so the animation images are loaded whenever the dialog draws.
		SoundPlayer.loadImages(Constants.animationImages);
		
		if (sprite == null) {
			return;
		}
		sprite.draw(g);
		sprite.advance();
	}

	/**
	 * Leaving the script screen stops the script runner and drops held keys.
	 */
	private static void stopScript() {
		TaskIndex.running = false;
		KeyInput.clear();
	}

	private static void updateScript() {
		TaskIndex.update();
	}

	private static void drawScriptScreen(Graphics g) {
		drawSceneBackground(g);
	}

	/**
	 * Runs one frame: the pause overlay takes over while paused, otherwise the current screen is
	 * updated and drawn. When an update switches screens the old draw is skipped, and the new
	 * screen draws from the next frame.
	 */
	public final void paint(Graphics g) {
		if (!running) {
			return;
		}
		if (paused) {
			fillScreen(g, 0);
			if (pauseImage == null) {
				// The pause image is loaded on the first paused frame and drawn from the next.
				pauseImage = DrawUtil.loadImage("pause");
			} else {
				g.drawImage(pauseImage, 120, 160, Graphics.HCENTER
						| Graphics.VCENTER);
				g.setColor(39679);
				g.drawString("返回", 238, 315, Graphics.RIGHT | Graphics.BOTTOM);
			}
			// Back is checked here because the key handling of the screens below is skipped while
			// paused.
			if (KeyInput.isPressed(8192)) {
				KeyInput.clear();

				if (player != null && 16 == screenId) {
					player.playAnimation(0, -1, true);
				}
				
				paused = false;
			}
			return;
		}
		currentGraphics = g;
		dg = DirectUtils.getDirectGraphics(g);

		// UI switches are reread each frame; assignments such as switches[15] made during the
		// frame last until the next read.
		UiManager.switches = UiManager.readSwitches();
		g.setFont(Metrics.plainFont);

		switch (screenId) {
		case 0:
			advanceSplash();
			if (screenId == 0)
				drawSplashScreen(g);
			else
				return;
			break;
		case 2:
			updateTitleScreen();
			if (screenId == 2)
				drawTitleScreen(g);
			else
				return;
			break;
		case 3:
			updateLoadingTimer();
			if (screenId == 3)
				drawLoadingWrapper(g);
			else
				return;
			break;
		case 4:
			updateSceneInput();
			if (screenId == 4)
				drawPlayScreen(g);
			else
				return;
			break;
		case 7:
			updateMenuInput();
			if (screenId == 7)
				drawInGameMenu(g);
			else
				return;
			break;
		case 8:
			updateMoreGame();
			if (screenId == 8)
				drawMoreGameScreen(g);
			else
				return;
			break;
		case 9:
			updateList();
			if (screenId == 9)
				drawListScreen(g);
			else
				return;
			break;
		case 10:
			updateAboutList();
			if (screenId == 10)
				drawAboutList(g);
			else
				return;
			break;
		case 14:
			updateQuestMenu();
			if (screenId == 14)
				drawQuestScreen(g);
			else
				return;
			break;
		case 15:
			updateDialogScreen();
			if (screenId == 15)
				drawDialogScreen(g);
			else
				return;
			break;
		case 16:
			updateScript();
			if (screenId == 16)
				drawScriptScreen(g);
			else
				return;
			break;
		case 17:
			stepCamera();
			if (screenId == 17)
				drawCameraPan(g);
			else
				return;
			break;
		case 18:
			updateQuestion();
			if (screenId == 18)
				drawQuestion(g);
			else
				return;
			break;
		case 19:
			updateCutsceneScreen();
			if (screenId == 19)
				drawCutsceneScreen(g);
			else
				return;
			break;
		case 20:
			updateGameMenu();
			if (screenId == 20)
				drawGameMenu(g);
			else
				return;
			break;
		case 21:
			updateSoundMenu();
			if (screenId == 21)
				drawSoundMenu(g);
			else
				return;
			break;
		case 22:
			updateSoundPrompt();
			if (screenId == 22)
				drawSoundPrompt(g);
			else
				return;
			break;
		case 23:
			updateDeathScreen();
			if (screenId == 23)
				drawDeathScreen(g);
			else
				return;
			break;
		case 24:
			// Screen 24 only shows the popup window opened in openPopup; nothing is drawn here.
			if (screenId == 24)
				return;
			break;
		case 26:
			handleMenuInput();
			if (screenId == 26)
				drawMenuScreen(g);
			else
				return;
			break;
		case 29:
			updateExitPrompt();
			if (screenId == 29)
				drawExitPrompt(currentGraphics);
			else
				return;
			break;
		case 30:
			ActivationDialog.handleKey(lastKey);
			if (screenId == 30)
				ActivationDialog.paint(g);
			break;
		case 55:
			// Opens the URL and sets running false, which ends the frame loop.
			openMoreGameUrl();
			return;
		}
	}

	/**
	 * Keys are kept as a bitmask in KeyInput.keyState; pointer code injects presses by calling
	 * this with raw codes, so inputLocked blocks those as well.
	 */
	public final void keyPressed(int keyCode) {
		if (inputLocked)
			return;

		int k = KeyInput.toKeyFlag(keyCode);

		lastKey = keyCode;
		pressKeyFlag(k);
	}

	public static final void pressKeyFlag(int flag) {
		KeyInput.keyState |= flag;
		if (Debug.logKeys) {
			System.out.print("press -----> ");
		}

		KeyInput.setState(KeyInput.keyState);
	}

	public final void keyReleased(int keyCode) {
		if (inputLocked)
			return;
	
		int k = KeyInput.toKeyFlag(keyCode);
		
		lastKey = 0;
		releaseKeyFlag(k);
	}

	/**
	 * Clears the released bit without touching other held keys.
	 */
	public static final void releaseKeyFlag(int flag) {
		KeyInput.keyState &= ~flag;
		if (Debug.logKeys) {
			System.out.print("release <----- ");
		}

		KeyInput.setState(KeyInput.keyState);
	}

	/**
	 * Each frame polls input, repaints and waits for the repaint to finish, then yields until 55
	 * ms have passed; a frame slower than that starts the next one at once.
	 */
	public final void run() {
		while (running) {
			// one frame every 55 ms
			long frameEnd = System.currentTimeMillis() + 55L;

			KeyInput.update();
			repaint();
			serviceRepaints();
			
			while (frameEnd > System.currentTimeMillis()) {
				Thread.yield();
			}
		}

		// The loop only ends when running is false, so leaving it always exits the MIDlet.
		if (!running) {
			exitMidlet();
		}
	}

	public static final void exitMidlet() {
		CMIDlet.instance.destroyApp(true);
	}

	/**
	 * Resets the clip to the full screen before filling, so later drawing starts unclipped.
	 */
	public static final void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
	}

	/**
	 * Does the scene-load work for one value of loadStep and returns the incremented step; the
	 * steps run in order on the loader thread.
	 */
	private static int runLoadStep() {
		if (loadStep == 1) {
			// Step 1 frees the previous scene's data while keeping shared animations, then
			// releases only the animation frames the previous scene can give up.
			releaseSceneResources(false);
			if (prevSceneId != -1) {
				prevAnimFrames = SoundPlayer.getReleasable(prevSceneId);

				SoundPlayer.release(prevAnimFrames, Constants.animations,
						Constants.animationImages);
			}
			System.gc();
		} else if (loadStep == 15) {
			long m_mem = Runtime.getRuntime().freeMemory();
			MapLoader loader = MapLoader.getInstance();
			loader.load(sceneId, "/bin/map.bin");
		      
			gameMap = new GameMap(loader);

			System.out.println("Map Mem  :"
					+ (m_mem - Runtime.getRuntime().freeMemory()) / 1023L + "k");

			TaskIndex.load(sceneId);
		} else if (loadStep == 25) {
			// Step 25 lists the animation frames the new scene needs; step 59 loads them.
			animFrames = SoundPlayer.getRequired(sceneId);
		} else if (loadStep == 59) {
			long m_mem = Runtime.getRuntime().freeMemory();
			SoundPlayer.load("/bin/animation.bin",
					animFrames, Constants.animations, Constants.animationImages);

			SoundPlayer.loadImages(Constants.animationImages);

			System.out.println("Animation Mem  :"
					+ (m_mem - Runtime.getRuntime().freeMemory()) / 1023L + "k");
		} else if (loadStep == 80) {
			long m_mem = Runtime.getRuntime().freeMemory();
			// Step 80 loads scene data and scripts last, after the map and animations are in
			// place.
			gameData.loadScene(sceneId);
			
			GameMap.loadScripts(sceneId);
			System.out.println("Scenes+Script Mem  :"
					+ (m_mem - Runtime.getRuntime().freeMemory()) / 1023L + "k");
		}
		loadStep++;
		return loadStep;
	}

	/**
	 * True when any bit of flag is set in the scene flags.
	 */
	public static final boolean hasFlag(byte flag) {
		if ((Constants.sceneFlags & flag) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Drops the scene's actor tables, cutscene and script data and the equip preview; with all set
	 * it also frees every animation, image and the map loader cache.
	 */
	public static final void releaseSceneResources(boolean all) {
		Constants.actorData = null;
		Constants.actorOffsets = null;

		actorSlot = null;
		actorMask = null;

		if (gameMap != null) {
			GameMap.current.release(all);
		}

		releaseAnimations(all);

		Constants.cutsceneLengths = null;
		Constants.cutsceneActorCounts = null;
		Constants.cutsceneActors = null;
		Constants.cutsceneData = null;

		// Marks no cutscene as running, so updateCamera and updateActorPhysics do not read the
		// freed cutscene tables.
		sceneIndex = -1;
		sceneTimer = -1;
		sceneActorIdx = -1;

		TaskIndex.scriptData = null;
		TaskIndex.scriptLinks = null;
		TaskIndex.dialogTexts = null;

		if (EquipMenu.previewSprite != null) {
			EquipMenu.previewSprite.release();
			EquipMenu.previewSprite = null;
		}

		System.gc();
	}

	public static final void releaseAnimations(boolean all) {
		if (all) {
			for (int i = 0; i < Constants.animationCount; i++) {
				if (Constants.animations[i] != null) {
					Constants.animations[i].release();
					Constants.animations[i] = null;
					System.out.println("DEBUG >>　realse animation[" + i + "].");
				}
			}

			for (int i = 0; i < Constants.animationImages.length; i++) {
				if (Constants.animationImages[i] != null) {
					Constants.animationImages[i].release();
					Constants.animationImages[i] = null;
				}
			}

			MapLoader.cache = null;
		}
	}

	/**
	 * Each actor record in actorData starts at actorOffsets[actorId]; entry 0 is the type, entry 2
	 * the misc flags and entries 10 to 13 the rectangle.
	 */
	public static final short getActorType(int actorId) {
		if (actorId < 0)
			return -1;
		return Constants.actorData[0 + Constants.actorOffsets[actorId]];
	}

	public static final void setPendingClass(int actorId) {
		pendingClass = Constants.classIds[getActorType(actorId)];
	}

	/**
	 * Takes the shell at the head of the free list, lets initActorShell pick its class, and links
	 * it at the head of the active list only if activate accepts. A refused activation leaves the
	 * shell free and returns null.
	 */
	public static final Actor activateActor(int actorId, boolean force) {
		Debug.check(freeHead >= 0, "No available actor shells!");
		Debug.check(actorId < 0 || actorSlot[actorId] < 0, "actor #" + actorId + " has been already activated.");

		short actIndex = (short) freeHead;
		if (actIndex >= 0) {
			initActorShell(actorId, actIndex, force);
		}
		if (actIndex < 0)
			return null;

		// actorSlot is written only after activate succeeds, so a failed attempt can be retried on
		// a later frame.
		if (actors[actIndex].activate(actIndex, actorId, force)) {
			if (actorId >= 0)
				actorSlot[actorId] = actIndex;

			// move the shell from the free list to the head of the active list
			freeHead = actorNext[actIndex];
			if (freeHead >= 0)
				actorPrev[freeHead] = -1;

			actorNext[actIndex] = activeHead;
			if (activeHead >= 0)
				actorPrev[activeHead] = actIndex;

			activeHead = actIndex;
			Debug.onActorActivated();
			return actors[actIndex];
		}

		return null;
	}

	/**
	 * Replaces the shell object with the class for the actor's type; a negative actorId uses
	 * pendingClass. Actors with misc bit 0x2 are skipped unless forced.
	 */
	public static final void initActorShell(int actorId, int shellId,
			boolean force) {
		if (actorId < 0 && !force)
			return;

		int cid;
		if (actorId >= 0) {
			short misc = Constants.actorData[2 + Constants.actorOffsets[actorId]];
			if (((misc & 0x2) != 0) && !force)
				return;

			cid = Constants.classIds[Constants.actorData[0 + Constants.actorOffsets[actorId]]];
		} else {
			cid = pendingClass;
		}

		if (cid < 0) {
			Debug.log("ClassID 不存在 ");
			return;
		}

		switch (cid) {
		case 3:
		case 7:
		case 8:
		case 9:
		case 202:
		case 203:
		case 204:
		case 210:
		case 211:
		case 213:
		case 214:
		case 1000:
			actors[shellId] = new MonsterActor();
			break;
		case 4:
		case 100:
		case 101:
		case 102:
			actors[shellId] = new NpcActor();
			break;
		default:
			// The default class keeps the player object in its shell instead of replacing it.
			if (actors[shellId] != player) {
				actors[shellId] = new Actor();
			}
			break;
		}

		actors[shellId].slot = -1;

		// pendingClass is good for one shell only.
		if (pendingClass >= 0)
			pendingClass = -1;
	}

	/**
	 * Asks the actor to deactivate; on success it clears actorSlot, unlinks the shell from the
	 * active list and pushes it onto the free list, returning the actor for cleanup.
	 */
	public static final Actor deactivateActor(int actIndex) {
		int actorId = actors[actIndex].actorId;

		Debug.check(actorId < 0 || actorSlot[actorId] >= 0, "actor " + actorId + " has not been activated yet.");

		if (actors[actIndex].deactivate()) {
			if (actorId >= 0) {
				actorSlot[actorId] = -1;
			}

			// unlink from the active list and push onto the free list
			if (actorPrev[actIndex] >= 0)
				actorNext[actorPrev[actIndex]] = actorNext[actIndex];
			else
				activeHead = actorNext[actIndex];
			if (actorNext[actIndex] >= 0) {
				actorPrev[actorNext[actIndex]] = actorPrev[actIndex];
			}

			actorPrev[actIndex] = -1;
			actorNext[actIndex] = freeHead;
			if (freeHead >= 0)
				actorPrev[freeHead] = actIndex;

			freeHead = actIndex;
			Debug.activeActors--;
			if (Debug.enabled) {
				Debug.log(" -- _active_actors_count " + Debug.activeActors);
			}

			return actors[actIndex];
		}
	
		return null;
	}

	/**
	 * Activates the actor on demand, forcing it past the misc 0x2 check, and initialises it.
	 */
	public static final Actor getActiveActor(int actorId) {
		if (actorSlot[actorId] < 0) {
			Actor act = activateActor(actorId, true);
			act.init();
		}

		return actors[actorSlot[actorId]];
	}

	/**
	 * Draws map, screen flash, actors, HUD and scene-name banner in that order.
	 */
	public static final void drawActorLayer(Graphics g) {
		gameMap.draw(g, Camera.viewX, Camera.viewY);
		// With shakeTimer 5 and interval 2 the check sees 4, 3, 2, 1 and 0 after decrementing, so
		// the screen flashes on three of five frames.
		if (shakeTimer-- > 0) {
			if (shakeTimer % shakeInterval == 0)
				fillScreen(g, shakeColor);
		}
		drawActors(g);

		drawHud(g);

		drawNotification(g, sceneId);
	}

	/**
	 * Restarts the banner slide from the beginning.
	 */
	public static final void showSceneName() {
		notifyShow = true;
		notifyY = 0;
		notifyPhase = 0;
		notifyCount = 0;
	}

	/**
	 * The banner is clipped to a band at y 106 one font height plus 3 pixels tall, measured with
	 * the font in use on entry; the text rises into it at 1 pixel a frame, holds for 17 frames,
	 * then leaves at 3 pixels a frame.
	 */
	public static final void drawNotification(Graphics paramGraphics, int sceneId) {
		if (notifyShow) {
			paramGraphics.setColor(16777215);
			Font localFont = paramGraphics.getFont();
			paramGraphics.setFont(Metrics.smallFont);

			paramGraphics.setClip(0, 106, 240, localFont.getHeight() + 3);

			// slide in, hold, then slide out
			if (notifyPhase == 0) {
				notifyY += 1;
				if (notifyY >= localFont.getHeight() + 3) {
					notifyPhase = 1;
				}
			} else if (notifyPhase == 1) {
				if (notifyCount++ > 15) {
					notifyPhase = 2;
					notifyCount = 0;
				}
			} else if (notifyPhase == 2) {
				notifyY += 3;
			
				if (notifyY > 2 * (localFont.getHeight() + 3))
					notifyShow = false;
			}

			DrawUtil.drawOutlinedString(paramGraphics, notifyTexts[sceneId], 120, 106 + localFont.getHeight() + 3 - notifyY, Graphics.HCENTER | Graphics.TOP, 16764672, 9262607);

			paramGraphics.setFont(localFont);
		}
	}

	public static final void drawActors(Graphics g) {
		int lastIndex = -1;

		// build a draw list sorted by sortY
		for (int i = activeHead; i >= 0; i = actorNext[i]) {
			// Actors with a negative sortY or without the flags are not drawn.
			int sy = actors[i].sortY;

			if (sy >= 0 && actors[i].hasFlag(-2147483640)) {
				int j = lastIndex;
				int k = -1;

				// Inserts before the first entry whose sortY is not smaller, so the list ascends
				// and lower sortY draws first; among equal values, the later actor in the active
				// list draws first.
				for (; (j >= 0) && (actors[j].sortY < sy); j = drawNext[j]) {
					k = j;
				}
				if (k < 0)
					lastIndex = i;
				else
					drawNext[k] = i;

				drawNext[i] = j;
			}
		}
		for (drawCursor = lastIndex; drawCursor >= 0; drawCursor = drawNext[drawCursor]) {
			actors[drawCursor].draw(g);
		}
	}

	/**
	 * Runs physics, then lets the cutscene, the pan screen or normal following drive the camera,
	 * and pushes the view to the map.
	 */
	public static final void updateCamera() {
		updateActorPhysics();

		if (sceneIndex >= 0) {
			updateCutscene();
		} else if (screenId == 17) {
			Camera.update(false);
		} else {
			// Normal following is allowed only while no scripted actions are running.
			Camera.update(TaskIndex.actionCount <= 0);
		}

		gameMap.update(Camera.viewX, Camera.viewY, cameraDirty);
		cameraDirty = false;
	}

	/**
	 * Releases old sprites, fills every shell with a plain Actor and puts the player back in shell
	 * 0.
	 */
	private static void initActorPool() {
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null && actors[i].sprite != null) {
				actors[i].sprite.release();
				actors[i].sprite = null;
			}
			actors[i] = new Actor();
		}

		if (player == null) {
			player = new PlayerData();
		}
		player.sprite = null;
		actors[0] = player;
	}

	/**
	 * Links all 60 shells into one free list 0 to 59 and empties the active list.
	 */
	private static void resetActorPool() {
		if (Debug.enabled) {
			Debug.activeActors = 0;
		}

		for (int i = 0; i < 60; i++) {
			actorNext[i] = i + 1;
			actorPrev[i] = i - 1;
			actors[i].slot = -1;
		}

		actorPrev[0] = -1;
		actorNext[59] = -1;

		activeHead = -1;
		freeHead = 0;
	}

	/**
	 * First decides for every actor whether it is live: misc bit 4 keeps it always live, otherwise
	 * it must share a cell with the view and overlap it. Then it updates active actors, giving
	 * cutscene roles, scripted actions and scripted moves priority over normal updates.
	 */
	private static void updateActorPhysics() {
		long mask = computeCellMask(Camera.viewRect);
		// Walks actor ids from last to first.
		for (int i = Constants.actorCount - 1; i >= 0; i--) {
			short misc = Constants.actorData[2 + Constants.actorOffsets[i]];
			boolean alwaysLive = (misc & 4) == 4;
			boolean sharesCell = (actorMask[i] & mask) != 0L;
			boolean overlapsView = DrawUtil.rectsOverlap(Camera.viewRect, copyActorRect(i, Actor.tmpRect));

			boolean live = alwaysLive || (sharesCell && overlapsView);
			short slot = actorSlot[i];
			if (live) {
				Actor act;
				// Activation is not forced here, so actors with misc bit 0x2 stay out until that
				// bit is cleared.
				if (slot < 0 && (act = activateActor(i, false)) != null)
					act.init();
			} else {
				Actor act;
				if (slot >= 0 && (act = deactivateActor(slot)) != null)
					act.onDeactivated();
				
				// An actor with misc bits 0x40 and 0x2 gets bit 0x2 cleared when it leaves view,
				// so it can be activated again later.
				if ((misc & 0x42) == 66)
					Actor.setProperty(i, (short) 2, misc & ~2);
			}
		}

		boolean inCutscene = (sceneTimer >= 0) && (sceneIndex >= 0);

		Actor act;

		for (int i = activeHead; i >= 0; i = drawCursor) {
			drawCursor = actorNext[i];

			act = actors[i];
			if (inCutscene && act.sceneOrder >= 0) {
				act.update();
				act.enterCutscene();
			} else if (TaskIndex.actionCount > 0 && act.hasAction && screenId != 19) {
				act.update();
				act.runAction();

				// When a blocking script's last action finishes, control returns to the script
				// screen and the remaining actors skip this frame.
				if (!TaskIndex.actionsRunning() && (TaskIndex.currentScript != null) && TaskIndex.currentScript.blocking) {
					setScreen(16);
					return;
				}
			} else if (TaskIndex.moveCount > 0 && act.hasMove && screenId != 19) {
				act.runMove();

				if (!TaskIndex.movesRunning() && (TaskIndex.currentScript != null) && TaskIndex.currentScript.blocking) {
					setScreen(16);
					return;
				}
			} else {
				if (!NpcActor.frozen || !(act instanceof NpcActor)) {
					if ((act == player) && (player.regenTimer-- > 0)) {
						player.regenerate();
					}

					act.update();
				}

				if (screenId == 17) {
					if (act != player) {
						act.updateMotion();
						act.updateAnimation();
					}
				} else {
					// While scripted moves or actions run, the normal pass stops at the player, so
					// later actors skip motion this frame.
					if ((TaskIndex.moveCount > 0 || TaskIndex.actionCount > 0) && act == player) {
						return;
					}
					act.updateMotion();
					act.updateAnimation();

					// On the script screen the pass stops after the first actor that reaches this
					// point.
					if (screenId == 16) {
						return;
					}
					if (Camera.focus != null) {
						Camera.focus.centerCamera();
					} else if (player == act) {
						player.centerCamera();
					}
				}
			}
		}
	}

	/**
	 * Marks every 256-pixel cell the rectangle touches, clamped to the map. For a map 600 wide,
	 * cols is 3; a rectangle from x 300 to 520 in row 0 covers cells 1 and 2, giving mask 6. A map
	 * needs at most 64 cells for every cell to get its own bit.
	 */
	public static final long computeCellMask(short[] rect) {
		long l = 0L;
		int c = GameMap.current.width - 1 >> 8;
		int d = GameMap.current.height - 1 >> 8;

		int right = rect[2] >> 8;
		if (right > c)
			right = c;
		int bottom = rect[3] >> 8;
		if (bottom > d)
			bottom = d;
		int top = rect[1] >> 8;
		if (top < 0)
			top = 0;
		int left = rect[0] >> 8;
		if (left < 0)
			left = 0;

		int mx = c + 1;

		// one bit per 256-pixel cell, row-major
		long h = 1L << top * mx;

		for (int dy = top; dy <= bottom; dy++) {
			for (int dx = left; dx <= right; dx++) {
				l |= h << dx;
			}
			h <<= mx;
		}
		return l;
	}

	/**
	 * Copies the four rectangle values at record entry 10 into dst and returns dst, so callers can
	 * reuse one scratch array.
	 */
	public static final short[] copyActorRect(int actorId, short[] dst) {
		System.arraycopy(Constants.actorData, Constants.actorOffsets[actorId] + 10, dst, 0, 4);
		return dst;
	}

	/**
	 * Returns the first cutscene that lists the actor, or -1.
	 */
	public static final int findSceneIndex(int actorId) {
		for (int i = 0; i < Constants.cutsceneCount; i++) {
			for (int j = 0; j < Constants.cutsceneActorCounts[i]; j++) {
				if (Constants.cutsceneActors[i][j] == actorId) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Starts the cutscene: clears every active actor's role, then force-activates each listed
	 * actor and gives it its order. Resetting sceneTimer to 0 means this runs once per cutscene.
	 */
	public static final void refreshSceneActors() {
		Actor current;
		for (int i = activeHead; i >= 0; i = actorNext[i]) {
			actors[i].sceneOrder = -1;
		}

		sceneTimer = 0;
		sceneTick = 0;

		for (int i = 0; i < Constants.cutsceneActorCounts[sceneIndex]; i++) {
			short actorId = Constants.cutsceneActors[sceneIndex][i];
		
			current = getActiveActor(actorId);
			current.sceneOrder = i;
			current.sceneStep = 0;
			current.enterCutscene();
		}
		// Property 16399 of the controlling actor selects the camera mode; values 0 and 1 also
		// switch the UI to cutscene mode 0.
		if ((sceneActor.getProperty(16399) == 0)
				|| (sceneActor.getProperty(16399) == 1)) {
			UiManager.setCutsceneMode(0);
		}
	}

	/**
	 * Ends the cutscene, removes the controlling actor if it is still active and hands the player
	 * back to normal control if it took part.
	 */
	public static final void endScene() {
		sceneIndex = -1;
		sceneTimer = -1;
		sceneTick = -1;

		short idx = actorSlot[sceneActorIdx];
		if (idx >= 0) {
			actors[idx].remove(false);
		}

		sceneActorIdx = -1;

		sceneActor = null;

		UiManager.setCutsceneMode(3);

		if (player.sceneOrder >= 0) {
			player.resetState();
			player.playAnimation(0, -1, true);
			player.flags &= 0x300000FF;
			player.addFlags(1077936128);
		}
	}

	/**
	 * Skips a cutscene by running updates until it ends, all within one frame and without drawing.
	 */
	public static final void runSceneLoop() {
		while (sceneIndex >= 0 && sceneTimer >= 0) {
			updateCamera();
		}
	}

	/**
	 * Skipping is allowed only for camera mode 0, for a cutscene already running at the start of
	 * the frame, and on key 4096.
	 */
	public static final void checkAutoRun(boolean wasRunning) {
		if (sceneActor != null && sceneActor.getProperty(16399) == 0 && wasRunning && KeyInput.isPressed(4096)) {
			runSceneLoop();
		}
	}

	/**
	 * The first call only starts the cutscene. Normally the timer gains one per frame; in slow
	 * motion sceneTick gains one and the timer moves on every third tick, so a 60-step cutscene
	 * lasts 60 frames, or 180 in slow motion.
	 */
	public static final void updateCutscene() {
		if (sceneTimer < 0) {
			refreshSceneActors();
			return;
		}

		if (UiManager.slowMotion) {
			sceneTick++;
		
			if (sceneTick % 3 == 0)
				sceneTimer++;
		} else {
			sceneTick += 3;

			sceneTimer++;
		}

		if (sceneTimer >= Constants.cutsceneLengths[sceneIndex]) {
			endScene();
			if (screenId == 19)
				setScreen(lastScreenId);
		} else {
			// Modes 1 and 2 let the camera follow normally, mode 1 centred on the player; any
			// other mode points the camera at the controlling actor.
			if (sceneActor.getProperty(16399) == 2
					|| sceneActor.getProperty(16399) == 1) {
				Camera.update(true);
				if (sceneActor.getProperty(16399) == 1)
					player.centerCamera();
			} else {
				Camera.targetX = sceneActor.posX >> 8;
				Camera.targetY = sceneActor.posY >> 8;
				if (sceneActor.sceneStep == 0)
					Camera.update(true);
				else {
					Camera.update(false);
				}
			}
		}
	}

	/**
	 * Saves the current scene's persistent actors, with live positions flushed first, then loads
	 * nextScene in mode 2 with the given spawn tile and facing.
	 */
	public static final void startSceneWithSpawn(int nextScene, int tileX, int tileY, int facingKey,
			boolean runScript) {
		spawnX = tileX;
		spawnY = tileY;
		spawnDir = facingKey;
		spawnFlag = runScript;
		flushActorStates();
		saveActorStates(sceneId);
		gameMode = 2;
		startScene(nextScene);
	}

	/**
	 * Records the previous scene so loading can release its animations, then switches to the
	 * loading screen.
	 */
	public static final void startScene(int id) {
		prevSceneId = sceneId;
		sceneId = id;

		setScreen(3);
	}

	/**
	 * Writes live flags, position in pixels, facing and action of marked active actors back into
	 * actorData so saveActorStates reads current values.
	 */
	private static final void flushActorStates() {
		Actor act;

		for (int i = activeHead; i >= 0; i = actorNext[i]) {
			act = actors[i];
			if (act != null && act.hasFlag(-2147483628)) {
				Actor.setProperty(act.actorId, (short) 2, act.flags);
				Actor.setProperty(act.actorId, (short) 8, act.posX >> 8);
				Actor.setProperty(act.actorId, (short) 9, act.posY >> 8);
				Actor.setProperty(act.actorId, (short) 7, act.facing);
				Actor.setProperty(act.actorId, (short) 3, act.action);
			}
		}
	}

	/**
	 * Saves actors whose misc has both 0x4 and 0x10. The two arrays from getSaveFields list
	 * actorData entries and attrs indices; their values are packed in that order, the attrs part
	 * only while the actor is active.
	 */
	public static final void saveActorStates(int sceneId) {
		for (int i = Constants.actorCount - 1; i >= 0; i--) {
			short misc = Constants.actorData[2 + Constants.actorOffsets[i]];

			boolean needsave = ((misc & 0x4) == 4) && ((misc & 0x10) == 16);

			if (!needsave)
				continue;
	
			byte[][] protectedStates = Actor.getSaveFields();
			
			if (protectedStates == null)
				continue;
			
			if (protectedStates.length != 2) {
				System.out.println("ERROR: , 获得保存信息出错！约定返回为2维数组");
			} else {
				int dataArrayLength = protectedStates[0] == null ? 0
						: protectedStates[0].length;
				short[] protectedArray = new short[dataArrayLength
						+ (protectedStates[1] == null ? 0
								: protectedStates[1].length)];

				int j = 0;
				if (protectedStates[0] != null) {
					for (int k = 0; k < dataArrayLength; k++) {
						protectedArray[(j++)] = Constants.actorData[((protectedStates[0][k] & 0xFF) + Constants.actorOffsets[i])];
					}
				}
				if (protectedStates[1] != null && actorSlot[i] >= 0) {
					for (int k = 0; k < protectedStates[1].length; k++) {
						protectedArray[(j++)] = (short) actors[actorSlot[i]].attrs[protectedStates[1][k]];
					}
				}

				putStateKey(0, sceneId, i, protectedArray);
			}
		}
	}

	// packs kind (2 bits), scene (6 bits) and owner id (24 bits)
	public static final int packStateKey(int kind, int scene, int owner) {
		// Kind 0, scene 3, owner 25 gives 3 << 24 | 25 = 50331673; scenes above 63 and owners
		// above 24 bits are cut off by the masks.
		return (kind & 0x3) << 30 | (scene & 0x3F) << 24 | owner & 0xFFFFFF;
	}

	public static final void putStateKey(int kind, int scene, int owner, short[] state) {
		// Stored as a decimal string; kinds 2 and 3 give negative ints, which Integer.parseInt
		// still reads back.
		cachedSceneStates.put(String.valueOf(packStateKey(kind, scene, owner)), state);
	}

	/**
	 * Walks every cached key, keeps those whose bits 24 to 29 match sceneId and restores kind 0
	 * entries into active actors, reading values in the order saveActorStates wrote them.
	 */
	private static final void restoreActorStates(int sceneId) {
		Enumeration e = cachedSceneStates.keys();

		while (e.hasMoreElements()) {
			String cachedStateKey = (String) e.nextElement();
			int stateKey = Integer.parseInt(cachedStateKey);
			if (sceneId != (stateKey >> 24 & 0x3F)) {
				continue;
			}
			int isAct = stateKey >> 30 & 0x3;
			int ownerID = stateKey & 0xFFFFFF;
			short[] protectState = (short[]) cachedSceneStates.get(cachedStateKey);
			switch (isAct) {
			case 0:
				if (actorSlot[ownerID] < 0) {
					System.out.println("永久性对象没有全局激活，actorId = " + ownerID);
					return;
				}

				Actor act = actors[(actorSlot[ownerID])];
				byte[][] protectedStates;

				if ((act == null) || !act.hasFlag(-2147483628) || (protectedStates = Actor.getSaveFields()) == null) {
					continue;
				}

				int dataArrayIndex = 0;
				if (protectedStates[0] != null) {
					int len = protectedStates[0].length;
					for (int h = 0; h < len; h++) {
						short state = protectState[(dataArrayIndex++)];

						Actor.setProperty(act.actorId, (short) protectedStates[0][h], state);

						// Positions were saved in pixels and are shifted back to 8.8 fixed point;
						// facing and action also go through their setters.
						if (protectedStates[0][h] == 2) {
							act.flags = state;
						} else if (protectedStates[0][h] == 8) {
							act.posX = (state << 8);
						} else if (protectedStates[0][h] == 9) {
							act.posY = (state << 8);
						} else if (protectedStates[0][h] == 7) {
							act.facing = state;
							act.setFacing(act.facing);
						} else if (protectedStates[0][h] == 3) {
							act.action = state;
							act.setAction(act.action);
						}
					}
				}

				// After its flags are restored, an actor carrying these flags is removed instead
				// of getting its attrs back.
				if (act.hasFlag(-2147483520)) {
					act.remove(false);
					continue;
				}

				if (protectedStates[1] != null) {
					int len = protectedStates[1].length;
					for (int h = 0; h < len; h++) {
						act.attrs[protectedStates[1][h]] = protectState[(dataArrayIndex++)];
					}
				}

				System.out.println("更改对象，actorID = " + act.actorId);
				continue;
			default:
				continue;
			}
		}
	}

	/**
	 * Each slot is loaded only while null, so calling this on every load costs nothing after the
	 * first.
	 */
	public static final void loadHudImages() {
		if (hudImages == null) {
			hudImages = new Image[4];
		}
		if (hudImages[0] == null) {
			hudImages[0] = DrawUtil.loadImage("001");
		}
		if (hudImages[1] == null) {
			hudImages[1] = DrawUtil.loadImage("002");
		}
		if (hudImages[2] == null) {
			hudImages[2] = DrawUtil.loadImage("003");
		}
		if (hudImages[3] == null) {
			hudImages[3] = DrawUtil.loadImage("ui");
		}
		if (borderImages == null) {
			borderImages = new Image[4];
		}
		if (borderImages[0] == null) {
			borderImages[0] = DrawUtil.loadImage("border");
		}
		if (numImages == null) {
			numImages = new Image[2];
		}
		if (numImages[0] == null) {
			numImages[0] = DrawUtil.loadImage("num1");
		}
		if (numImages[1] == null) {
			numImages[1] = DrawUtil.loadImage("num2");
		}
	}

	/**
	 * Hidden while effect 8 runs or effect type is 4 or 5. The bars are scaled: 45 of 90 health
	 * gives a 30-pixel red bar out of 60.
	 */
	public static final void drawHud(Graphics paramGraphics) {
		if ((UiManager.effectTimers[8]) > 0 || UiManager.effectType == 4 || UiManager.effectType == 5) {
			return;
		}

		if (hudImages[3] != null) {
			paramGraphics.setColor(255, 50, 34);
			paramGraphics
					.fillRect(6, 32, 8, player.attrs[0] * 60 / player.attrs[1]);

			paramGraphics.setColor(19, 255, 235);
			paramGraphics
					.fillRect(15, 32, 5, player.attrs[2] * 28 / player.attrs[3]);

			paramGraphics.setColor(255, 186, 0);
			paramGraphics
					.fillRect(25, 6, player.attrs[35] * 38 / player.attrs[11], 5);

			paramGraphics.drawImage(hudImages[3], 0, 0,
					Graphics.LEFT | Graphics.TOP);

			if (hudRs == null) {
				hudRs = DrawUtil.loadImage("RS");
			}

			if (hudBs == null) {
				hudBs = DrawUtil.loadImage("BS");
			}

			if (hudNum == null) {
				hudNum = DrawUtil.loadImage("NUM");
			}

			if (hudNumL == null) {
				hudNumL = DrawUtil.loadImage("numl");
			}
			paramGraphics.drawImage(hudRs, 80, 0,
					Graphics.LEFT | Graphics.TOP);

			paramGraphics.drawImage(hudBs, 160, 0,
					Graphics.LEFT | Graphics.TOP);

			// Cell 0 of the number strip is drawn as an icon after each label; digit d comes from
			// x 12 * d + 12.
			paramGraphics.drawRegion(hudNum, 0, 0, 12, 13, 0, 80
					+ hudRs.getWidth(), hudRs.getHeight() / 2,
					Graphics.VCENTER | Graphics.LEFT);

			paramGraphics.drawRegion(hudNum, 0, 0, 12, 13, 0, 160
					+ hudBs.getWidth(), hudBs.getHeight() / 2,
					Graphics.VCENTER | Graphics.LEFT);

			// digits are drawn right to left
			int points1 = player.attrs[38];
			// Starts at slot 3 and steps left 10 pixels per digit: 125 puts 5 in slot 3, 2 in slot
			// 2 and 1 in slot 1.
			int slot1 = 3;
			do {
				paramGraphics.drawRegion(hudNum, 12 * (points1 % 10) + 12, 0, 12,
						13, 0, 80 + hudRs.getWidth() + slot1 * 10 - 5,
						hudRs.getHeight() / 2, Graphics.VCENTER
								| Graphics.LEFT);

				slot1--;
			} while ((points1 /= 10) > 0);

			int points2 = player.attrs[39];
			int slot2 = 3;
			do {
				paramGraphics.drawRegion(hudNum, 12 * (points2 % 10) + 12, 0, 12,
						13, 0, 160 + hudBs.getWidth() + slot2 * 10 - 5,
						hudBs.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);

				slot2--;
			} while ((points2 /= 10) > 0);

			int level = player.attrs[19];
			// Two-digit levels start in slot 1 so both digits fit in slots 0 and 1.
			int levelSlot = 0;
			if (level >= 10) {
				levelSlot = 1;
			}
			do {
				paramGraphics.drawRegion(hudNumL, 6 * (level % 10), 0, 6, 15, 0,
						27 + levelSlot * 6, 14, Graphics.LEFT | Graphics.TOP);

				levelSlot--;
			} while ((level /= 10) > 0);
		}
	}

	/**
	 * New-game reset: clears script variables, every task status and the cached actor states, and
	 * rebuilds the two starting skills.
	 */
	public static final void resetSceneData() {
		for (int i = 0; i < TaskIndex.varValues.length; i++) {
			TaskIndex.varValues[i] = 0;
		}

		for (int i = 0; i < TaskTable.all.length; i++)
			if (TaskTable.all[i] != null)
				TaskTable.all[i].status = 0;
		cachedSceneStates.clear();

		SaveStore.startSkills[0] = Equipment.create((short) 2,
				UpgradeTable.table[1][3]);
		SaveStore.startSkills[1] = Equipment.create((short) 2,
				UpgradeTable.table[1][5]);
	}

	private static void runGc() {
		System.gc();
	} 

	private static void updateGameMenu() {
		EquipMenu.updateCurrent();
	} 

	/**
	 * When no arrow image is loaded, builds the other three by rotating one image: transform 3 is
	 * 180 degrees, 5 is 90 and 6 is 270, the MIDP Sprite values.
	 */
	private static void drawGameMenu(Graphics g) {
		if (arrowLeft == null) {
			arrowLeft = DrawUtil.loadImage("jiantou");
			arrowRight = Image.createImage(arrowLeft, 0, 0, arrowLeft.getWidth(), arrowLeft.getHeight(), 3);
			arrowUp = Image.createImage(arrowLeft, 0, 0, arrowLeft.getWidth(), arrowLeft.getHeight(), 5);
			arrowDown = Image.createImage(arrowLeft, 0, 0, arrowLeft.getWidth(), arrowLeft.getHeight(), 6);
		}
		EquipMenu.draw(g);
	} 

	public final void showNotify() {
	}

	/**
	 * Called when the canvas is hidden: drops keys, idles the player on the play screen, stops
	 * music and pauses every screen except 30.
	 */
	public final void hideNotify() {
		KeyInput.clear();
		if (player != null && screenId == 4) {
			player.playAnimation(0, -1, true);
		}
		if (GameFlags.soundOn)
			MusicPlayer.stop();

		if (screenId != 30)
			paused = true;
	}

	/**
	 * On the question screen, a tap above y 145 selects option 0 and below selects 1; tapping the
	 * selected option again presses key 5. The tap then also goes to the dispatch below.
	 */
	public final void pointerPressed(int x, int y) {
		if ((y > 0) && (y < 320)) {
			if (screenId == 18) {
				if (y < 145) {
					if (optIndex != 0) {
						optIndex = 0;
					} else {
						instance.keyPressed(5);
					}
				} else if (optIndex != 1) {
					optIndex = 1;
				} else {
					instance.keyPressed(5);
				}
			}
			if (paused) {
				handlePointerArea(x, y);
			} else if (screenId == 24) {
				return;
			} else if (screenId == 20) {
				EquipMenu.handlePointer(x, y);
			} else if ((screenId == 4) || (screenId == 16)
					|| (screenId == 15)
					|| (screenId == 18)) {
				player.onPointer(x, y);
			} else {
				handlePointerArea(x, y);
			}
		}
	}

	public final void pointerReleased(int x, int y) {
		KeyInput.clear();
	}

	/**
	 * Copies the first four values so the fifth, a menu index, is not passed on.
	 */
	public static final boolean pointInRect(int x, int y, short[] region) {
		return DrawUtil.pointInRect(x, y, new short[] { region[0], region[1], region[2], region[3] });
	}

	/**
	 * Turns taps into key presses, checked in order: pause, no-save message, activation dialog,
	 * overwrite confirm, death screen, soft keys, then per-screen areas.
	 */
	public static final void handlePointerArea(int x, int y) {
		if (paused) {
			// While paused, only a tap in the bottom-right corner resumes.
			if (x > 180 && y > 260) {
				instance.keyPressed(7);
				paused = false;
			}
			return;
		}
		if (showingNoSave) {
			instance.keyPressed(5);
			return;
		}
		if (screenId == 30) {
			ActivationDialog.handlePointer(x, y);
			return;
		}
		if (showingOverwriteConfirm) {
			if (pointInRect(x, y, hitZones[9])) {
				instance.keyPressed(6);
				return;
			}
			if (pointInRect(x, y, hitZones[10])) {
				instance.keyPressed(7);
			}
			return;
		}
		if (screenId == 23) {
			instance.keyPressed(5);
			return;
		}
		if (screenId == 22 || screenId == 10 || screenId == 9
				|| screenId == 21 || screenId == 8
				|| screenId == 55 || screenId == 29
				|| screenId == 7) {
			if (pointInRect(x, y, hitZones[3])) {
				instance.keyPressed(6);
			} else if (pointInRect(x, y, hitZones[4])) {
				instance.keyPressed(7);
			}
		}

		if (screenId == 2) {
			if (pointInRect(x, y, hitZones[0])) {
				instance.keyPressed(1);
			} else if (pointInRect(x, y, hitZones[2])) {
				instance.keyPressed(5);
			} else if (pointInRect(x, y, hitZones[1])) {
				instance.keyPressed(2);
			}
			return;
		}
		if (screenId == 21) {
			if (pointInRect(x, y, hitZones[5])) {
				if (menuIndex == hitZones[5][4]) {
					instance.keyPressed(5);
				} else {
					menuIndex = hitZones[5][4];
				}
			} else if (pointInRect(x, y, hitZones[6])) {
				if (menuIndex == hitZones[6][4]) {
					instance.keyPressed(5);
				} else {
					menuIndex = hitZones[6][4];
				}
			}
			return;
		}
		if (screenId == 9) {
			if (pointInRect(x, y, hitZones[7])) {
				instance.keyPressed(3);
			} else if (pointInRect(x, y, hitZones[8])) {
				instance.keyPressed(4);
			}
			return;
		}
		if (screenId == 7) {
			for (int i = 0; i < STR_GAME_MENU.length; ++i) {
				if (menuLocked)
					instance.keyPressed(5);
				else if (y > menuTop + (Metrics.lineHeight + 5) * i
						&& y < menuTop + (Metrics.lineHeight + 5) * (i + 1)) {
					if (menuIndex == i)
						instance.keyPressed(5);
					else
						menuIndex = i;
				}
			}
		}
		// Uses the same rows as drawMenuScreen, y 106 + (lineHeight + 5) * i, and only between x
		// 75 and 165; tapping the selected row presses key 5.
		if (screenId == 26) {
			if ((x < 75) || (x > 165))
				return;

			for (int i = 0; i < STR_GAME_MENU.length; ++i) {
				if (y > 106 + (Metrics.lineHeight + 5) * i
						&& y < 106 + (Metrics.lineHeight + 5) * (i + 1)) {
					if (menuIndex == i)
						instance.keyPressed(5);
					else
						menuIndex = i;
				}
			}
		}
	}

	/**
	 * questPick is one-based. The list window shows three tasks from questScroll, and the detail
	 * text starts scrolling from the bottom of its box.
	 */
	private static void initQuestMenu() {
		KeyInput.clear();
		questChain = QuestChain.chains[questPick - 1];
		questScroll = 0;
		questSel = 0;

		UiManager.mainWindow = UiManager.openWindow(questBoxB[1],
				questBoxB[2], questBoxB[3], questBoxB[4], 6,
				UiManager.windowColor, 3);

		questTextX = questBoxB[4];

		UiManager.optionWindow = UiManager.openWindow(questBoxC[1],
				questBoxC[2], questBoxC[3], questBoxC[4], 6,
				UiManager.windowColor, 3);
	}

	private static void closeQuestMenu() {
		KeyInput.clear();
		UiManager.removeWindow(UiManager.mainWindow);
		UiManager.removeWindow(UiManager.optionWindow);
	}

	/**
	 * Accepting shows the accept text until confirm; handing in shows the finish text, then the
	 * reward summary, and the reward is given on the last confirm, when the windows reopen.
	 */
	private static void updateQuestMenu() {
		if (questAccepting) {
			if (KeyInput.isPressed(16384)) {
				questAccepting = false;
				UiManager.removeWindow(UiManager.popupWindow);

				UiManager.mainWindow = UiManager.openWindow(questBoxB[1],
						questBoxB[2], questBoxB[3], questBoxB[4], 6,
						UiManager.windowColor, 3);

				UiManager.optionWindow = UiManager.openWindow(questBoxC[1],
						questBoxC[2], questBoxC[3], questBoxC[4], 6,
						UiManager.windowColor, 3);
			}
		} else if (questRewardShowing) {
			if (KeyInput.isPressed(16384)) {
				questRewardShowing = false;
				questRewardDone = true;
			}
		} else if (questRewardDone) {
			if (KeyInput.isPressed(16384)) {
				questRewardDone = false;
				UiManager.removeWindow(UiManager.popupWindow);

				UiManager.mainWindow = UiManager.openWindow(questBoxB[1],
						questBoxB[2], questBoxB[3], questBoxB[4], 6,
						UiManager.windowColor, 3);

				UiManager.optionWindow = UiManager.openWindow(questBoxC[1],
						questBoxC[2], questBoxC[3], questBoxC[4], 6,
						UiManager.windowColor, 3);
				TaskIndex.giveReward(questChain.tasks[(questScroll + questSel)]);
			}
		} else if (questAccepted) {
			if ((KeyInput.isPressed(16384)) || (KeyInput.isPressed(8192))) {
				questAccepted = false;
			}
		} else if (questDone) {
			if ((KeyInput.isPressed(16384)) || (KeyInput.isPressed(8192))
					|| (KeyInput.isPressed(1)) || (KeyInput.isPressed(2))) {
				questDone = false;
			}
		} else if (questConfirm) {
			if (KeyInput.isPressed(1)) {
				questConfirmIdx = 0;
			}
			if (KeyInput.isPressed(2)) {
				questConfirmIdx = 1;
			}
			if (KeyInput.isPressed(16384)) {
				switch (questConfirmIdx) {
				case 0:
					TaskTable.all[(questChain.tasks[(questScroll + questSel)])].status = 1;

					questConfirm = false;
					questConfirmIdx = 0;

					questAccepting = true;

					UiManager.removeWindow(UiManager.mainWindow);
					UiManager.removeWindow(UiManager.optionWindow);

					UiManager.popupWindow = UiManager.openWindow(questBoxA[1],
							questBoxA[2], questBoxA[3], questBoxA[4], 6,
							UiManager.windowColor, 3);
					break;
				case 1:
					questConfirm = false;
					questConfirmIdx = 0;
				}
			}
		} else {
			// questSel is the row within the three visible rows and questScroll the first task
			// shown; moving past either end scrolls instead of moving the row.
			if (KeyInput.isPressed(1)) {
				questDone = false;
				questAccepted = false;
				if (questSel == 0) {
					if (questScroll != 0)
						questScroll -= 1;
				} else {
					questSel -= 1;
				}
			} else if (KeyInput.isPressed(2)) {
				questDone = false;
				questAccepted = false;
				// With 5 tasks, down from row 2 at scroll 0 moves the scroll to 1; at task 5
				// nothing happens.
				if (questScroll + questSel + 1 < questChain.count) {
					if (questSel < 2)
						questSel += 1;
					else {
						questScroll += 1;
					}
				}
			}

			if (KeyInput.isPressed(16384)) {
				// status: 0 not accepted, 99 done but not handed in, 100 finished
				if (TaskTable.all[(questChain.tasks[(questScroll + questSel)])].status == 0) {
					questConfirm = true;
				} else if (TaskTable.all[(questChain.tasks[(questScroll + questSel)])].status == 99) {
					TaskTable.all[(questChain.tasks[(questScroll + questSel)])].status = 100;

					questRewardShowing = true;

					UiManager.removeWindow(UiManager.mainWindow);
					UiManager.removeWindow(UiManager.optionWindow);

					UiManager.popupWindow = UiManager.openWindow(questBoxA[1],
							questBoxA[2], questBoxA[3], questBoxA[4], 6,
							UiManager.windowColor, 3);
				} else if (TaskTable.all[(questChain.tasks[(questScroll + questSel)])].status == 100) {
					questDone = true;
				} else {
					questAccepted = true;
				}
			}
			if (KeyInput.isPressed(8192)) {
				setScreen(16);
			}
		}
	}

	/**
	 * Popup states draw their text in questBoxA; otherwise the list and the scrolling detail are
	 * drawn.
	 */
	private static void drawQuestScreen(Graphics g) {
		drawSceneBackground(g);
		if (UiManager.windowReady) {
			if (questAccepting) {
				g.setColor(16711680);
				drawWrappedText(g, TaskTable.all[(questChain.tasks[(questScroll + questSel)])].acceptText, questBoxA, 16776960, 16776960, false);
			} else if (questRewardShowing) {
				g.setColor(16711680);
				drawWrappedText(g, TaskTable.all[(questChain.tasks[(questScroll + questSel)])].finishText, questBoxA, 16776960, 16776960, false);
			} else if (questRewardDone) {
				g.setColor(16711680);
				drawWrappedText(g, "获得奖励：" + describeQuestReward(questChain.tasks[(questScroll + questSel)]), questBoxA, 16776960, 16776960, false);
			} else {
				drawQuestList(g, questBoxC, 16777215, 65535);
				drawQuestDetail(g, questBoxB, 16777215, 65535);
			}
		}
	}

	/**
	 * Joins up to four reward parts with commas: a money reward of 500 and two of an item give the
	 * money text, a comma, then the item name, X and 2.
	 */
	public static final String describeQuestReward(int taskIndex) {
		TaskTable task = TaskTable.all[taskIndex];
		String str = "";

		// -32768 marks an unused reward slot
		if (task.rewardType1 != -32768) {
			switch (task.rewardType1) {
			case 1:
				str = str + "最大生命+" + task.rewardValue1;
				break;
			case 3:
				str = str + "最大魔法+" + task.rewardValue1;
				break;
			case 4:
				str = str + "攻击力+" + task.rewardValue1;
				break;
			case 5:
				str = str + "防御力+" + task.rewardValue1;
				break;
			case 14:
				str = str + "金钱+" + task.rewardValue1;
				break;
			case 19:
				str = str + "等级+" + task.rewardValue1;
				break;
			case 35:
				str = str + "经验值+" + task.rewardValue1;
				break;
			}
		}

		if (task.rewardType2 != -32768) {
			// Compares references: str is still the literal "" only when nothing was appended, so
			// no comma comes first; any concatenation makes a new object.
			if (str != "") {
				str = str + ",";
			}
			switch (task.rewardType2) {
			case 1:
				str = str + "最大生命+" + task.rewardValue2;
				break;
			case 3:
				str = str + "最大魔法+" + task.rewardValue2;
				break;
			case 4:
				str = str + "攻击力+" + task.rewardValue2;
				break;
			case 5:
				str = str + "防御力+" + task.rewardValue2;
				break;
			case 14:
				str = str + "金钱+" + task.rewardValue2;
				break;
			case 19:
				str = str + "等级+" + task.rewardValue2;
				break;
			case 35:
				str = str + "经验值+" + task.rewardValue2;
				break;
			}
		}

		if (task.itemId != -32768) {
			if (str != "") {
				str = str + ",";
			}
			Equipment item = Equipment.create((short) 1, task.itemId);

			str = str + item.getName() + "X" + task.itemCount;
		}

		if (task.equipId != -32768) {
			if (str != "") {
				str = str + ",";
			}
			Equipment item = Equipment.create((short) 0, task.equipId);

			str = str + item.getName() + "X" + task.equipCount;
		}

		return str;
	}

	/**
	 * Draws up to three rows 20 pixels apart: the selected row in color1, finished tasks in grey,
	 * the rest in color2.
	 */
	public static final void drawQuestList(Graphics g, int[] questBox, int color1, int color2) {
		for (int i = 0; i < 3; i++) {
			if (questScroll + i >= questChain.count)
				return;

			TaskTable actchain = TaskTable.all[(questChain.tasks[(questScroll + i)])];
		
			String str;

			if (actchain.type == 0) {
				str = new StringBuffer().append(questScroll + i + 1).append(".")
						.append("主线:").append(actchain.name).toString();
			} else {
				str = new StringBuffer().append(questScroll + i + 1).append(".")
						.append("支线:").append(actchain.name).toString();
			}

			if (questSel == i) {
				g.setColor(color1);
				g.drawString(str, questBox[1], questBox[2] + i * 20, 0);
			} else if (actchain.status == 100) {
				g.setColor(125, 125, 125);
				g.drawString(str, questBox[1], questBox[2] + i * 20, 0);
			} else {
				g.setColor(color2);
				g.drawString(str, questBox[1], questBox[2] + i * 20, 0);
			}
		}
	}

	/**
	 * Shows a one-line status message or the yes/no prompt, or else the task description, status
	 * and rewards, joined by '|' breaks and scrolled upward.
	 */
	public static final void drawQuestDetail(Graphics g, int[] questBox, int color1, int color2) {
		if (questAccepted) {
			g.setColor(color2);
			g.drawString("你已经接受了这个任务！", questBox[1], questBox[2], 0);
		} else if (questDone) {
			g.setColor(color2);
			g.drawString("你已经完成了这个任务！", questBox[1], questBox[2], 0);
		} else if (questConfirm) {
			g.setColor(color2);
			g.drawString(questQuestion, questBox[1], questBox[2], 0);
			switch (questConfirmIdx) {
			case 0:
				g.setColor(color1);
				g.drawString("是", questBox[1], questBox[2] + 20, 0);

				g.setColor(color2);
				g.drawString("否", questBox[1], questBox[2] + 40, 0);
				break;
			case 1:
				g.setColor(color2);
				g.drawString("是", questBox[1], questBox[2] + 20, 0);

				g.setColor(color1);
				g.drawString("否", questBox[1], questBox[2] + 40, 0);
			}
		} else {
			TaskTable task = TaskTable.all[(questChain.tasks[(questScroll + questSel)])];
			String statusText = "";

			switch (task.status) {
			case 0:
				statusText = "未接受";
				break;
			case 1:
				statusText = "未完成";
				break;
			case 99:
				statusText = "已完成,未提交";
				break;
			case 100:
				statusText = "已完成";
			}

			String detail = task.description + "|任务状态：" + statusText;
			detail = detail + "|任务奖励：|"
					+ describeQuestReward(questChain.tasks[(questScroll + questSel)]);
			g.setColor(color2);

			// scroll the text upwards and restart once it has left the box
			questTextX -= 2;

			int i = drawWrappedLines(g, detail, questTextX,
					questBox, 20);
			// Once the text has scrolled past its last line, it restarts at the bottom of the box.
			if (-questTextX > i - questBox[2])
				questTextX = questBox[4];
		}
	}

	/**
	 * Draws the text line by line in the box and returns the y below the last line, lines being
	 * font height plus 2 apart. Only anchors 17 and 20, HCENTER|TOP and LEFT|TOP, draw; any other
	 * anchor still advances y.
	 */
	public static final int drawWrappedLines(Graphics g, String text, int yOffset, int[] box, int anchor) {
		int sl = 0;
		String current = null;
		int x = box[1];
		int y = box[2];
		int width = box[3];
		int lastY = 0;
		int pos = 0;

		for (int i = 0; i < text.length(); i++) {
			sl += g.getFont().charWidth(text.charAt(i));

			// '|' forces a line break
			if (text.charAt(i) == '|') {
				current = text.substring(pos, i - 1 + 1);
				pos = i + 1;
				sl = 0;
			} else if (sl > width) {
				// The character that overflowed is moved to the next line by stepping back one.
				i--;
				current = text.substring(pos, i + 1);
				sl = 0;
				pos = i + 1;
			} else if (i == text.length() - 1) {
				current = text.substring(pos, i + 1);
				sl = 0;
			}

			if (current != null) {
				g.setClip(box[1], box[2], box[3], box[4]);
				switch (anchor) {
				case 17:
					x = box[1] + box[3] / 2;
					g.drawString(current, x, y + yOffset, anchor);
					break;
				case 20:
					g.drawString(current, x, y + yOffset, anchor);
					break;
				}

				lastY = y += g.getFont().getHeight() + 2;
				current = null;

				g.setClip(0, 0, 240, 320);
			}
		}

		return lastY;
	}

	/**
	 * Fills each line until its width reaches box width minus 4 and draws it 2 pixels in; the loop
	 * ends once the end index runs past the text.
	 */
	public static final void drawWrappedText(Graphics g, String text, int[] box, int color1, int color2, boolean drawOutline) {
		dialogFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

		int lineHeight = dialogFont.getHeight();
		int textX = box[1];
		int textWidth = box[3];
		int textY = box[2];

		textX += 2;
		g.setClip(box[1], box[2], box[3], box[4]);
		g.setFont(dialogFont);
		g.setColor(color1);
		boolean finished = false;
		boolean stringEnd = false;
		int lineStart = 0;
		int lineEnd = 0;
		int lineCount = 0;
		while (!finished) {
			// '#' forces a line break
			while (dialogFont.stringWidth(text.substring(lineStart, lineEnd)) < textWidth - 4) {
				lineEnd += 1;

				if (lineEnd > text.length()) {
					finished = true;
					break;
				}

				if ((lineEnd < text.length())
						&& (text.charAt(lineEnd) == '#')) {
					stringEnd = true;
					break;
				}
			}

			// The last character added pushed the width over the limit, so it is left for the next
			// line; after a '#' break the '#' itself is skipped.
			if (!stringEnd) {
				lineEnd -= 1;
			}
			if (drawOutline) {
				drawOutlinedText(g, text.substring(lineStart, lineEnd), textX,
						textY + lineCount * lineHeight + 2, color1, color2, 0);
			} else {
				g.drawString(text.substring(lineStart, lineEnd), textX, textY
						+ lineCount * lineHeight + 2, Graphics.TOP
						| Graphics.LEFT);
			}

			if (stringEnd) {
				lineEnd += 1;
			}
			lineStart = lineEnd;
			lineCount++;
			stringEnd = false;
		}
	}

	/**
	 * Draws four copies offset by one pixel in the outline colour and then the text on top in
	 * color.
	 */
	private static void drawOutlinedText(Graphics g, String text, int x, int y, int outline, int color, int anchor) {
		g.setColor(outline);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);

		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Centres the popup: (240 - 184) / 2 = 28 and (320 - 260) / 2 = 30. Music keeps playing when
	 * the popup is opened from the in-game menu.
	 */
	public static final void openPopup() {
		if ((GameFlags.soundOn) && (lastScreenId != 7)) {
			MusicPlayer.stop();
		}
		UiManager.mainWindow = UiManager.openWindow((240 - popupW) / 2, (320 - popupH) / 2,
				popupW, popupH, 1, -1879048192, 3);
	}

	public static final void closePopup() {
		strListShow = null;
		UiManager.hideWindow(UiManager.mainWindow);
	}

	/**
	 * Only checks that switch.bin can be read; the byte read is discarded and a failure is logged.
	 */
	public static final void checkSwitchFile() {
		try {
			DataInputStream dis = new DataInputStream("".getClass()
					.getResourceAsStream("/bin/switch.bin"));
			dis.readByte();
			dis.close();
		} catch (Exception localException4) {
			System.out.println(">>ERROR! ！！！！导入检测文件异常！！！！检查此文件");
		}
	}

	private void updateExitPrompt() {
		if (KeyInput.isPressed(4096)) {
			releaseSceneResources(true);
			setScreen(2);
		}
		if (KeyInput.isPressed(8192)) {
			setScreen(7);
		}
	}

	private void drawExitPrompt(Graphics g) {
		fillScreen(g, 0);
		DrawUtil.drawOutlinedString(g, "是否返回主菜单", 120, 160, Graphics.HCENTER | Graphics.BOTTOM,
				240895, -1);

		g.drawString("确定", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("返回", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Before confirm it shows the exit question; after it, the image and text with the two soft
	 * keys. Anchors 36, 40 and 33 are BOTTOM with LEFT, RIGHT and HCENTER.
	 */
	private static void drawMoreGameScreen(Graphics g) {
		try {
			if (moreGameImage == null)
				moreGameImage = Image
						.createImage("/bin/sp/moreGame.png");
		} catch (IOException localIOException) {
		}

		if (moreGameDone)
			return;

		g.setClip(0, 0, 240, 320);
		fillScreen(g, 0);

		if (moreGameShown) {
			g.drawImage(moreGameImage, 120, 160, Graphics.HCENTER
					| Graphics.VCENTER);

			g.setColor(16777215);
			drawCenteredText(g, " 更多精彩游戏", 120, bottomY / 2 - Metrics.lineHeight - 9,
					Graphics.HCENTER | Graphics.TOP, 16711680, 16777215);

			drawCenteredText(g, "尽在游戏频道", 120, bottomY / 2, Graphics.HCENTER | Graphics.TOP,
					16711680, 16777215);

			drawCenteredText(g, "    ", 120, bottomY / 2 + Metrics.lineHeight + 9, Graphics.HCENTER | Graphics.TOP,
					16711680, 16777215);

			drawOutlinedText(g, "确认", 20, 300, 0, 16711680, 36);

			drawOutlinedText(g, "退出", 220, 300, 0, 65280, 40);
		} else {
			fillScreen(g, 0);

			drawOutlinedText(g, "确认退出", 120, 160, 0, 16777215, 33);

			drawOutlinedText(g, "是", 220, 300, 0, 16711680, 40);

			drawOutlinedText(g, "否", 20, 300, 0, 65280, 36);
		}
	}

	private static void releaseMoreGameImage() {
		moreGameImage = null;
	}

	/**
	 * First confirm shows the second page (releasing scene resources when opened from the in-game
	 * menu); key 4096 goes back. On the second page, 8192 quits and 4096 opens the URL, then
	 * quits.
	 */
	private static void updateMoreGame() {
		if (!moreGameShown) {
			if (KeyInput.isPressed(8192) || KeyInput.isPressed(16384)) {
				moreGameShown = true;
				try {
					if (lastScreenId == 7)
						releaseSceneResources(true);
				} catch (Exception localException2) {
				}
			} else if (KeyInput.isPressed(4096)) {
				KeyInput.clear();
				setScreen(lastScreenId);
			}
		} else if (moreGameShown)
			if (KeyInput.isPressed(8192)) {
				running = false;
			} else if (KeyInput.isPressed(4096))
				try {
					CMIDlet.instance.platformRequest(moreGameUrl);
					try {
						Thread.sleep(200L);
					} catch (InterruptedException localInterruptedException) {
					}

					running = false;
				} catch (ConnectionNotFoundException localConnectionNotFoundException) {
				}
	}

	public static final void openMoreGameUrl() {
		KeyInput.clear();
		try {
			CMIDlet.instance.platformRequest(moreGameUrl);

			try {
				Thread.sleep(200L);
			} catch (InterruptedException localInterruptedException) {
			}

			running = false;
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	/**
	 * An x of -1 centres the text by the plain font's width; a negative color2 skips the outline.
	 */
	public static final void drawCenteredText(Graphics g, String text, int x, int y, int anchor, int color1, int color2) {
		if (x == -1) {
			x = (240 - Metrics.plainFont.stringWidth(text)) / 2;
		}
		if (color2 >= 0) {
			g.setColor(color2);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x, y + 1, anchor);
			g.drawString(text, x, y - 1, anchor);
		}
		g.setColor(color1);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * State 1 shows the game logo, then state 3 steps one splashSeq row per frame and finally goes
	 * to the title screen.
	 */
	private static void drawSplashState(Graphics g) {
		fillScreen(g, 0);

		switch (splashState) {
		case 1:
			drawSplashFade(g);
			return;
		case 2:
			return;
		case 3:
			drawSplashLogos(g);

			// listPage is reused as the splash frame index
			if (stepTimer++ > 16 && ++listPage >= splashSeq.length) {
				// stepTimer gains two per frame here, one in advanceSplash and one in the test, so
				// rows start advancing on the ninth frame of state 3.
				releaseSplashResources();

				setScreen(2);
			}
			break;
		}
	}

	private static void drawSplashFade(Graphics g) {
		// The subtraction binds before the shift, so this is (240 - width) / 2, centring the logo.
		g.drawImage(gameLogo, 240 - gameLogo.getWidth() >> 1, 160 - gameLogo.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
		drawLogo(g, starCount);

		// After 10 frames the logo gives way to the animation.
		if (stepTimer >= 10) {
			stepTimer = 0;
			splashState = 3;
		}
	}

	/**
	 * Draws the background and each of the three logo positions as splashSeq[listPage] says.
	 */
	private static void drawSplashLogos(Graphics g) {
		g.drawImage(splashBg, 120, 160, Graphics.HCENTER | Graphics.VCENTER);

		for (int i = 0; i < 3; i++) {
			if (splashSeq[listPage][(i * 2)] != -1) {
				int x = logoX[i];
				if (splashSeq[listPage][(i * 2)] == 3) {
					x = logoX[0];
				} else if (splashSeq[listPage][(i * 2)] == 4) {
					x = logoX[2];
				}
				if (splashSeq[listPage][(i * 2)] == 5) {
					int[] offset = { 0, -1, -1 };
					if (splashSeq[listPage][(i * 2 + 1)] == rowSigns[0]) {
						g.drawImage(logo51, x + offset[i], 160, Graphics.HCENTER | Graphics.VCENTER);
					} else if (splashSeq[listPage][(i * 2 + 1)] == rowSigns[1]) {
						g.drawImage(splashLogos[splashSeq[listPage][(i * 2)]],
								x, 160,
								Graphics.HCENTER | Graphics.VCENTER);
					} else if (splashSeq[listPage][(i * 2 + 1)] == rowSigns[2]) {
						g.drawImage(logo52, x + offset[i], 160, Graphics.HCENTER | Graphics.VCENTER);
					}
				} else {
					g.drawImage(splashLogos[splashSeq[listPage][(i * 2)]],
							x, 160
									+ splashSeq[listPage][(i * 2 + 1)],
							Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
	}

	/**
	 * Centres splashLogos[2] horizontally below the middle of the screen.
	 */
	private static void drawLogo(Graphics g, int stars) {
		int x = (240 - splashLogos[2].getWidth()) / 2;
		int y = 160 + splashLogos[2].getHeight() / 2 + 15;
		g.drawImage(splashLogos[2], x, y, Graphics.VCENTER | Graphics.LEFT);
	}

	/**
	 * The midlet-url and midlet-star application properties override the defaults; any image load
	 * failure is swallowed, leaving later images null.
	 */
	private static void loadSplashResources() {
		String url = CMIDlet.instance.getAppProperty("midlet-url");
		moreGameUrl = url == null ? moreGameUrl : url;
		String star = CMIDlet.instance.getAppProperty("midlet-star");
		starCount = star == null ? starCount : Integer.parseInt(star);
		splashState = 1;
		try {
			DrawUtil.loadImage("sp/star");
			gameLogo = DrawUtil.loadImage("sp/gameLogo");
			splashBg = DrawUtil.loadImage("sp/bg");
			logo51 = DrawUtil.loadImage("sp/logo51");
			logo52 = DrawUtil.loadImage("sp/logo52");
			splashLogos = new Image[6];
			for (int i = 0; i < splashLogos.length; i++) {
				splashLogos[i] = DrawUtil.loadImage("sp/logo" + i);
			}
			// Overwrites the static logo positions with 50, 120 and 190.
			logoX[1] = 120;
			logoX[0] = 50;
			logoX[2] = 190;
		} catch (Exception localException) {
		}
	}

	/**
	 * Frees the splash images, resets listPage for its list use and waits 600 ms before the title
	 * screen.
	 */
	private static void releaseSplashResources() {
		gameLogo = null;
		splashBg = null;
		logo51 = null;
		logo52 = null;
		for (int i = 0; i < splashLogos.length; i++) {
			splashLogos[i] = null;
		}
		splashLogos = null;
		listPage = 0;
		try {
			Thread.sleep(600L);
		} catch (InterruptedException localInterruptedException) {
		}
	}

	private static void advanceSplash() {
		stepTimer += 1;
	}

	private static void drawSplashScreen(Graphics g) {
		fillScreen(g, 16777215);
		drawSplashState(g);
	}

	private static void runSplash() {
		loadSplashResources();
	}

	/**
	 * Read by the loader thread to know when to stop.
	 */
	public static final int getLoadStep() {
		return loadStep;
	}

	public static final int advanceLoadStep() {
		return runLoadStep();
	}
}
