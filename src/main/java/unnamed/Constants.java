package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The game's tables. /bin/game.bin (init): the class id of each actor type, the animation of each
 * actor type (-1 none), animation and image counts, the portrait and icon animations, the
 * animations every scene needs, per scene its name and animations, and the monster templates
 * (max HP, attack, defence, experience, money, speed in 1/256 px a frame, reach of sight in px).
 * /bin/scene.bin (loadScene): per scene an int byte length and the block: short flags, short
 * actorCount and 16 shorts per actor, then the cutscenes (short count; per cutscene its length in
 * steps, short actorCount, the actor ids, and per actor a short length and its track bytes).
 * /bin/dialog.bin (loadDialogs): the text styles (colour index, font). /bin/question.bin
 * (loadQuests): per question its text, its signs and its options.
 */
public final class Constants {
	public static final int ACTOR_FIELDS = 16;
	private static Constants instance;
	public static short[] classIds;
	public static short[] typeAnimations;
	public static int animationCount;
	public static Animation[] animations;
	public static AnimationImage[] animationImages;
	public static short talkImageIndex;
	public static short iconSetIndex;
	public static int[] iconResource;
	public static short[] commonAnimations;
	public static short[][] sceneAnimations;
	public static short[][] monsters;
	public static int sceneFlags;
	public static int actorCount;
	public static short[] actorData;
	public static int[] actorOffsets;
	public static int cutsceneCount;
	public static short[] cutsceneLengths;
	public static short[] cutsceneActorCounts;
	public static short[][] cutsceneActors;
	public static byte[][][] cutsceneData;
	public static short[][] textStyles;
	public static String[] questionTexts;
	public static short[][] questionSigns;
	public static String[][] questionOptions;
	public static int[] questionAnswers;

	public static final Constants getInstance() {
		if (instance == null) {
			instance = new Constants();
		}
		return instance;
	}

	private static DataInputStream open(String path) {
		return new DataInputStream(Constants.class.getResourceAsStream(path));
	}

	private static short[] readShorts(DataInputStream in) throws IOException {
		// The leading short is the count, and the values follow.
		short[] values = new short[in.readShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readShort();
		}
		return values;
	}

	public final void init() {
		try {
			DataInputStream in = open("/bin/game.bin");
			classIds = readShorts(in);
			typeAnimations = readShorts(in);
			animationCount = in.readShort();
			animations = new Animation[animationCount];
			animationImages = new AnimationImage[in.readShort()];
			talkImageIndex = in.readShort();
			iconSetIndex = in.readShort();
			// A one-element array holding the icon set index.
			iconResource = new int[] { iconSetIndex };
			commonAnimations = readShorts(in);
			sceneAnimations = new short[in.readShort()][];
			for (int i = 0; i < sceneAnimations.length; i++) {
				// Scene names go into GameCanvas.notifyTexts, which needs a slot for every scene.
				GameCanvas.notifyTexts[i] = in.readUTF();
				sceneAnimations[i] = readShorts(in);
			}
			monsters = new short[in.readShort()][];
			for (int i = 0; i < monsters.length; i++) {
				monsters[i] = readShorts(in);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Reads a scene's actors and cutscenes. */
	public final void loadScene(int sceneId) {
		try {
			DataInputStream in = open("/bin/scene.bin");
			int scenes = in.readShort();
			for (int i = 0; i < scenes && i < sceneId; i++) {
				// Each scene block follows its int byte length, so earlier scenes are skipped by
				// length.
				in.skipBytes(in.readInt());
			}
			// The wanted scene's length is not needed.
			in.readInt();
			sceneFlags = in.readShort();
			actorCount = in.readShort();
			actorData = new short[actorCount * ACTOR_FIELDS];
			actorOffsets = new int[actorCount];
			for (int i = 0; i < actorData.length; i++) {
				actorData[i] = in.readShort();
			}
			for (int i = 0; i < actorCount; i++) {
				// Rows are 16 shorts apart: actor 3 starts at 48.
				actorOffsets[i] = i * ACTOR_FIELDS;
			}
			// The canvas's per-actor tables are rebuilt to the new scene's actor count.
			GameCanvas.actorSlot = new short[actorCount];
			GameCanvas.actorMask = new long[actorCount];
			cutsceneCount = in.readShort();
			cutsceneLengths = new short[cutsceneCount];
			cutsceneActorCounts = new short[cutsceneCount];
			cutsceneActors = new short[cutsceneCount][];
			cutsceneData = new byte[cutsceneCount][][];
			for (int i = 0; i < cutsceneCount; i++) {
				cutsceneLengths[i] = in.readShort();
				cutsceneActors[i] = readShorts(in);
				cutsceneActorCounts[i] = (short) cutsceneActors[i].length;
				// There is one track per listed actor, in list order. Actor.sceneOrder picks the
				// track.
				cutsceneData[i] = new byte[cutsceneActors[i].length][];
				for (int j = 0; j < cutsceneData[i].length; j++) {
					cutsceneData[i][j] = new byte[in.readShort()];
					in.readFully(cutsceneData[i][j]);
				}
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Reads the text styles the dialogs switch between. */
	public final void loadDialogs() {
		try {
			DataInputStream in = open("/bin/dialog.bin");
			textStyles = new short[in.readShort()][];
			for (int i = 0; i < textStyles.length; i++) {
				// Arguments are read left to right: colour index, then font.
				textStyles[i] = new short[] { in.readShort(), in.readShort() };
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Reads the questions; no answer is given yet (-1). */
	public final void loadQuests() {
		try {
			DataInputStream in = open("/bin/question.bin");
			int count = in.readShort();
			questionTexts = new String[count];
			questionSigns = new short[count][];
			questionOptions = new String[count][];
			questionAnswers = new int[count];
			for (int i = 0; i < count; i++) {
				questionTexts[i] = in.readUTF();
				questionSigns[i] = readShorts(in);
				questionOptions[i] = new String[in.readShort()];
				for (int j = 0; j < questionOptions[i].length; j++) {
					questionOptions[i][j] = in.readUTF();
				}
				// -1 marks a question not yet answered.
				questionAnswers[i] = -1;
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
