/*
 * Saves and loads the game through two record stores, each holding a single record 1: the game
 * store keeps the world state and the role store keeps the player. save first stores the current
 * scene's actor states, then serialises each part to a byte array and writes it. load reads one
 * record back: the game record refills static fields in place (scene id, script variables,
 * answers, task status and progress, cached scene states), while the role record builds a new
 * PlayerData kept in savedPlayer. Each reader must consume fields in exactly the order its writer
 * produced them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The save: record 1 of the game store (scene, script variables, answers, tasks and the kept
 * actor states) and record 1 of the role store (the player).
 */
public final class SaveStore {
	public static final String GAME = "EVIL_HUNTER2_GAME";
	public static final String ROLE = "ROLE";
	/** The starting skills of a new game. */
	public static Equipment[] startSkills = new Equipment[2];
	public static PlayerData savedPlayer;
	public static int savedScene;

	public static final boolean hasSave() {
		try {
			// Opening without create throws when the store does not exist, which lands in the
			// catch and gives false; an empty store also gives false.
			RecordStore store = RecordStore.openRecordStore(GAME, false);
			int records = store.getNumRecords();
			store.closeRecordStore();
			return records > 0;
		} catch (Exception e) {
			return false;
		}
	}

	/** Reads record of a store into the game; false when there is none. */
	public static final boolean load(String name, int record) {
		// Any failure (no store, no record, short data) returns false, but fields already read
		// before the failure keep their new values.
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(record);
			store.closeRecordStore();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// Only the game store name selects the game reader; any other name is read as a player
			// record.
			if (GAME.equals(name)) {
				readGame(in);
			} else {
				readRole(in);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Saves the game where it stands. */
	public static final void save() {
		// Runs before writing so the current scene's actors are already in cachedSceneStates when
		// writeGame walks it.
		GameCanvas.saveActorStates(GameCanvas.sceneId);
		try {
			write(GAME, writeGame());
			// The game record is written first; an exception in either write is printed and save
			// returns normally.
			write(ROLE, writeRole(GameCanvas.player));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void write(String name, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		// A new store has no records, so addRecord creates record 1; later saves overwrite that
		// record with setRecord.
		if (store.getNumRecords() == 0) {
			store.addRecord(data, 0, data.length);
		} else {
			store.setRecord(1, data, 0, data.length);
		}
		store.closeRecordStore();
	}

	private static byte[] writeGame() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(GameCanvas.sceneId);
		// readGame puts this value in savedScene rather than back into the player.
		out.writeShort(GameCanvas.player.attrs[37]);
		writeInts(out, TaskIndex.varValues);
		writeInts(out, Constants.questionAnswers);
		out.writeShort(TaskTable.all.length);
		for (int i = 0; i < TaskTable.all.length; i++) {
			out.writeShort(TaskTable.all[i].status);
			out.writeShort(TaskTable.all[i].progress);
		}
		// Hashtable key order is not fixed, but readGame restores each state under its own key, so
		// the order does not matter.
		out.writeShort(GameCanvas.cachedSceneStates.size());
		for (Enumeration e = GameCanvas.cachedSceneStates.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			short[] state = (short[]) GameCanvas.cachedSceneStates.get(key);
			out.writeUTF(key);
			out.writeShort(state.length);
			for (int i = 0; i < state.length; i++) {
				out.writeShort(state[i]);
			}
		}
		out.close();
		return bytes.toByteArray();
	}

	private static void readGame(DataInputStream in) throws IOException {
		GameCanvas.sceneId = in.readShort();
		savedScene = in.readShort();
		readInts(in, TaskIndex.varValues);
		readInts(in, Constants.questionAnswers);
		int tasks = in.readShort();
		for (int i = 0; i < tasks; i++) {
			TaskTable.all[i].status = in.readShort();
			TaskTable.all[i].progress = in.readShort();
		}
		// Cleared first so scene states cached earlier in the session do not mix with those from
		// the save.
		GameCanvas.cachedSceneStates.clear();
		for (int n = in.readShort(); n > 0; n--) {
			String key = in.readUTF();
			short[] state = new short[in.readShort()];
			for (int i = 0; i < state.length; i++) {
				state[i] = in.readShort();
			}
			GameCanvas.cachedSceneStates.put(key, state);
		}
	}

	private static byte[] writeRole(PlayerData player) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Player layout: attrs, posX and posY as ints, facing as a byte, then the item, gear and
		// skill lists.
		writeInts(out, player.attrs);
		out.writeInt(player.posX);
		out.writeInt(player.posY);
		out.writeByte(player.facing);
		writeList(out, player.itemList);
		writeList(out, player.gearList);
		Vector skills = new Vector();
		for (int i = 0; i < player.skills.length; i++) {
			skills.addElement(player.skills[i]);
		}
		writeList(out, skills);
		out.close();
		return bytes.toByteArray();
	}

	private static void readRole(DataInputStream in) throws IOException {
		PlayerData player = new PlayerData();
		readInts(in, player.attrs);
		player.posX = in.readInt();
		player.posY = in.readInt();
		player.facing = in.readByte();
		player.itemList = readList(in);
		player.gearList = readList(in);
		// gearTable is not saved; it is rebuilt from each piece's key in attrs[7], which wornIn
		// uses to find worn pieces.
		for (int i = 0; i < player.gearList.size(); i++) {
			Equipment gear = (Equipment) player.gearList.elementAt(i);
			player.gearTable.put(String.valueOf(gear.attrs[7]), gear);
		}
		Vector skills = readList(in);
		// The saved list must hold no more entries than the skills array.
		skills.copyInto(player.skills);
		savedPlayer = player;
	}

	private static void writeList(DataOutputStream out, Vector list) throws IOException {
		out.writeShort(list.size());
		for (int i = 0; i < list.size(); i++) {
			Equipment e = (Equipment) list.elementAt(i);
			// No lengths are written per piece; readList relies on a new Equipment having arrays
			// of the same lengths.
			for (int j = 0; j < e.attrs.length; j++) {
				out.writeShort(e.attrs[j]);
			}
			for (int j = 0; j < e.stats.length; j++) {
				out.writeShort(e.stats[j]);
			}
		}
	}

	private static Vector readList(DataInputStream in) throws IOException {
		Vector list = new Vector();
		for (int n = in.readShort(); n > 0; n--) {
			Equipment e = new Equipment();
			for (int j = 0; j < e.attrs.length; j++) {
				e.attrs[j] = in.readShort();
			}
			for (int j = 0; j < e.stats.length; j++) {
				e.stats[j] = in.readShort();
			}
			list.addElement(e);
		}
		return list;
	}

	private static void writeInts(DataOutputStream out, int[] values) throws IOException {
		out.writeShort(values.length);
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}

	private static void readInts(DataInputStream in, int[] values) throws IOException {
		// Fills values from index 0 up to the stored count; with a count of 3, only entries 0 to 2
		// change.
		int n = in.readShort();
		for (int i = 0; i < n; i++) {
			values[i] = in.readInt();
		}
	}
}
