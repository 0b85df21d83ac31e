package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Builds the task table and the quest boards from /bin/task.bin: short taskCount, per task type,
 * name, description, accept and finish texts, the rewards (type1, value1, type2, value2, itemId,
 * itemCount, equipId, equipCount) and the goal (monster, count); then short chainCount, per chain
 * short count and the task indices.
 */
public final class InitTask {
	public InitTask() {
		try {
			DataInputStream in = new DataInputStream(InitTask.class.getResourceAsStream("/bin/task.bin"));
			// The count sizes the table, and each task's fields must be read in exactly this
			// order; the file has no markers, so one field out of place shifts every read after
			// it.
			TaskTable.all = new TaskTable[in.readShort()];
			for (int i = 0; i < TaskTable.all.length; i++) {
				TaskTable t = new TaskTable();
				t.type = in.readShort();
				t.name = in.readUTF();
				t.description = in.readUTF();
				t.acceptText = in.readUTF();
				t.finishText = in.readUTF();
				t.rewardType1 = in.readShort();
				t.rewardValue1 = in.readShort();
				t.rewardType2 = in.readShort();
				t.rewardValue2 = in.readShort();
				t.itemId = in.readShort();
				t.itemCount = in.readShort();
				t.equipId = in.readShort();
				t.equipCount = in.readShort();
				t.goalMonster = in.readShort();
				t.goalCount = in.readShort();
				TaskTable.all[i] = t;
			}
			QuestChain.chains = new QuestChain[in.readShort()];
			for (int i = 0; i < QuestChain.chains.length; i++) {
				QuestChain c = new QuestChain();
				c.count = in.readShort();
				// tasks is sized by count, so the two always agree for a board read here.
				c.tasks = new int[c.count];
				for (int j = 0; j < c.count; j++) {
					// Task indices are read as signed shorts and are not checked against the
					// table.
					c.tasks[j] = in.readShort();
				}
				QuestChain.chains[i] = c;
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
