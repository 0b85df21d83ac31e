package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The script engine. A scene's scripts come from /bin/script.bin, which starts with the script
 * variables (short count, a type byte each: type 2 is reset on every scene entry) and then holds
 * per scene an int byte length and the block: the dialog texts (short count, per text the text
 * and short signCount with the signs as shorts), then the scripts (short count, per script short
 * stepCount, per step a byte length and the step's bytes, then a byte length and its jump
 * targets). A step is an op byte and its arguments as shorts:
 * 0 end; 1 dialog (mode, speaker, text, portrait, style); 2 question (index); 3 jump to target 0
 * when the answer of a question is a value; 4 quest board (chain); 5 camera pan (x, y); 6 cutscene
 * (index, camera actor, wait); 7 scene change (scene, tile x, tile y, direction key flag, script on
 * arrival or -1); 8 the activation gate; 9 set variable (index, value); 10 jump to target 0 when a
 * variable is a value; 11 move (actor, x, y, wait); 12 action (actor, action, frames, wait);
 * 13 save; 14 jump to target 0.
 * A step that opens another screen suspends the script; that screen returns to screen 16, where
 * update carries on. A move or action that waits suspends it in play, and GameCanvas returns to
 * screen 16 once the actors are done.
 */
public final class TaskIndex {
	/**
	 * Cleared by end so the loop in update stops even while screen 16 is still current.
	 */
	public static boolean running;
	public static TaskIndex currentScript;
	public static String[] dialogTexts;
	public static short[][] dialogSigns;
	public static int[] varValues;
	public static byte[] varTypes;
	public static int moveCount;
	public static int actionCount;
	public static byte[][][] scriptData;
	public static byte[][][] scriptLinks;
	/** The script a scene change runs once the new scene is entered. */
	private static int arrivalScript = -1;
	/** While true, the script waits for the moves and actions it started. */
	public boolean blocking;
	private int script;
	private int step;

	private TaskIndex(int script) {
		this.script = script;
	}

	public static final void init() {
		try {
			DataInputStream in = new DataInputStream(TaskIndex.class.getResourceAsStream("/bin/script.bin"));
			varTypes = new byte[in.readShort()];
			in.readFully(varTypes);
			varValues = new int[varTypes.length];
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Reads the dialog texts and scripts of a scene. */
	public static final void load(int sceneId) {
		// The old scene's script and counters index the arrays replaced below, so they are dropped
		// first.
		currentScript = null;
		moveCount = 0;
		actionCount = 0;
		try {
			DataInputStream in = new DataInputStream(TaskIndex.class.getResourceAsStream("/bin/script.bin"));
			// Skips the variable header: its short count, then one type byte each.
			in.skipBytes(in.readShort());
			int scenes = in.readShort();
			// Skips each earlier scene's block by its int length.
			for (int i = 0; i < scenes && i < sceneId; i++) {
				in.skipBytes(in.readInt());
			}
			// The wanted block's own length is not needed, since it is read field by field.
			in.readInt();
			dialogTexts = new String[in.readShort()];
			dialogSigns = new short[dialogTexts.length][];
			for (int i = 0; i < dialogTexts.length; i++) {
				dialogTexts[i] = in.readUTF();
				dialogSigns[i] = new short[in.readShort()];
				for (int j = 0; j < dialogSigns[i].length; j++) {
					dialogSigns[i][j] = in.readShort();
				}
			}
			scriptData = new byte[in.readShort()][][];
			scriptLinks = new byte[scriptData.length][][];
			for (int i = 0; i < scriptData.length; i++) {
				int steps = in.readShort();
				scriptData[i] = new byte[steps][];
				scriptLinks[i] = new byte[steps][];
				for (int j = 0; j < steps; j++) {
					scriptData[i][j] = new byte[in.readByte()];
					in.readFully(scriptData[i][j]);
					scriptLinks[i][j] = new byte[in.readByte()];
					in.readFully(scriptLinks[i][j]);
				}
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Runs a script of the scene from its first step. */
	public static final void start(int script) {
		currentScript = new TaskIndex(script);
		GameCanvas.setScreen(16);
	}

	/** Screen 16: runs the current script until a step opens another screen or it ends. */
	public static final void update() {
		// A scene change sets arrivalScript; it starts here once the new scene routes back to
		// screen 16.
		if (currentScript == null && arrivalScript >= 0) {
			currentScript = new TaskIndex(arrivalScript);
			arrivalScript = -1;
		}
		if (currentScript == null) {
			GameCanvas.setScreen(4);
			return;
		}
		// Resuming here means the actors the script waited for are done.
		currentScript.blocking = false;
		running = true;
		// Stops when a step opens another screen, ends the script, or clears it.
		while (running && currentScript != null && GameCanvas.screenId == 16) {
			currentScript.step();
		}
	}

	private int arg(int k) {
		byte[] s = scriptData[script][step];
		// Arguments are big-endian signed shorts after the op byte. k=0 reads bytes 1 and 2, so
		// 0x01,0x02 gives 258 and 0xFF,0xFE gives -2.
		return (short) ((s[1 + 2 * k] << 8) | (s[2 + 2 * k] & 0xFF));
	}

	private void jump(boolean taken) {
		// The link holds a step index within the same script.
		step = taken ? scriptLinks[script][step][0] : step + 1;
	}

	private void step() {
		// Running past the last step ends the script, just as op 0 does.
		if (step >= scriptData[script].length) {
			end();
			return;
		}
		byte[] s = scriptData[script][step];
		switch (s[0]) {
		case 1:
			GameCanvas.dialogMode = (short) arg(0);
			GameCanvas.dialogId = (short) arg(1);
			GameCanvas.dialogTextIdx = (short) arg(2);
			GameCanvas.dialogImgId = (short) arg(3);
			GameCanvas.dialogStyle = (short) arg(4);
			// step is advanced before the screen changes, so the return to screen 16 carries on
			// with the next step.
			step++;
			GameCanvas.setScreen(15);
			break;
		case 2:
			GameCanvas.questIndex = (byte) arg(0);
			step++;
			GameCanvas.setScreen(18);
			break;
		case 3:
			jump(Constants.questionAnswers[arg(0)] == arg(1));
			break;
		case 4:
			GameCanvas.questPick = arg(0) + 1;
			step++;
			GameCanvas.setScreen(14);
			break;
		case 5:
			// The arguments are scaled by 256: 10 becomes 2560.
			GameCanvas.camTargetX = arg(0) << 8;
			GameCanvas.camTargetY = arg(1) << 8;
			step++;
			GameCanvas.setScreen(17);
			break;
		case 6:
			GameCanvas.sceneIndex = arg(0);
			GameCanvas.sceneActorIdx = arg(1);
			GameCanvas.sceneActor = GameCanvas.getActiveActor(arg(1));
			GameCanvas.sceneTimer = -1;
			boolean wait = arg(2) != 0;
			step++;
			// Without wait the cutscene starts and the script goes on in the same loop.
			if (wait) {
				GameCanvas.setScreen(19);
			}
			break;
		case 7:
			arrivalScript = arg(4);
			GameCanvas.player.attrs[37] = arg(0);
			// Clearing the script lets update start arrivalScript fresh after the scene change.
			// The last argument tells the scene change whether one is pending.
			currentScript = null;
			GameCanvas.startSceneWithSpawn(arg(0), arg(1), arg(2), arg(3), arrivalScript >= 0);
			break;
		case 8:
			if (ActivationDialog.activated) {
				step++;
			} else {
				// Back in play after an activation, the trigger that led here starts the script again.
				GameCanvas.player.lastTrigger = -1;
				// Dropping the script means it runs again from step 0 when it is started next.
				currentScript = null;
				GameCanvas.setScreen(30);
			}
			break;
		case 9:
			varValues[arg(0)] = arg(1);
			step++;
			break;
		case 10:
			jump(varValues[arg(0)] == arg(1));
			break;
		case 11:
			getActor(arg(0)).startMove(arg(1), arg(2));
			awaitActors();
			break;
		case 12:
			getActor(arg(0)).startAction(arg(1), arg(2));
			awaitActors();
			break;
		case 13:
			SaveStore.save();
			step++;
			break;
		case 14:
			jump(true);
			break;
		default:
			end();
			break;
		}
	}

	/** A move or action with wait set suspends the script in play until the actors are done. */
	private void awaitActors() {
		// Argument 3 is the wait flag of both move (actor, x, y, wait) and action (actor, action,
		// frames, wait).
		blocking = arg(3) != 0;
		step++;
		if (blocking) {
			// Without wait the loop carries on with the next step at once.
			GameCanvas.setScreen(4);
		}
	}

	private void end() {
		currentScript = null;
		running = false;
		GameCanvas.setScreen(4);
	}

	/** The live actor of an actor id, activated when it has no shell; null for -1. */
	public static final Actor getActor(int actorId) {
		return actorId < 0 ? null : GameCanvas.getActiveActor(actorId);
	}

	public static final boolean actionsRunning() {
		return actionCount > 0;
	}

	public static final boolean movesRunning() {
		return moveCount > 0;
	}

	/** The accepted tasks, handed in or not. */
	public static final int[] getOpenTasks() {
		int count = 0;
		int[] open = new int[TaskTable.all.length];
		for (int i = 0; i < TaskTable.all.length; i++) {
			// Status 1 is accepted and 99 is a met goal; both count as open.
			if (TaskTable.all[i].status == 1 || TaskTable.all[i].status == 99) {
				open[count++] = i;
			}
		}
		int[] result = new int[count];
		System.arraycopy(open, 0, result, 0, count);
		return result;
	}

	/** Pays a task's rewards to the player. */
	public static final void giveReward(int taskIndex) {
		TaskTable task = TaskTable.all[taskIndex];
		PlayerData player = GameCanvas.player;
		giveAttribute(player, task.rewardType1, task.rewardValue1);
		giveAttribute(player, task.rewardType2, task.rewardValue2);
		// -32768 means no item. Each of itemCount copies is created separately.
		for (int i = 0; task.itemId != -32768 && i < task.itemCount; i++) {
			player.addItem(Equipment.create((short) 1, task.itemId));
		}
		for (int i = 0; task.equipId != -32768 && i < task.equipCount; i++) {
			player.addGear(Equipment.create((short) 0, task.equipId));
		}
	}

	private static void giveAttribute(PlayerData player, int type, int value) {
		// Attribute 35 goes through addExperience and is never added to attrs directly.
		if (type == 35) {
			player.addExperience(value);
		} else if (type != -32768) {
			player.attrs[type] += value;
		}
	}
}
