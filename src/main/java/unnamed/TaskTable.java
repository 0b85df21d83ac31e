package unnamed;

/**
 * A task of the quest boards. status: 0 not accepted, 1 accepted, 99 its goal met but not handed
 * in, 100 finished. type 0 is a main task, 1 a side task. A reward type is a player attribute
 * index (-32768: none); itemId and equipId give items and gear (-32768: none). The goal is to
 * kill goalCount monsters of template goalMonster.
 */
public final class TaskTable {
	public static TaskTable[] all;
	public int status;
	public int type;
	public String name;
	public String description;
	public String acceptText;
	public String finishText;
	public int rewardType1;
	public int rewardValue1;
	public int rewardType2;
	public int rewardValue2;
	public int itemId;
	public int itemCount;
	public int equipId;
	public int equipCount;
	public int goalMonster;
	public int goalCount;
	public int progress;

	/** Counts a kill for the accepted tasks that hunt the monster; a met goal waits to be handed in. */
	public static final void onKill(int monster) {
		for (int i = 0; i < all.length; i++) {
			TaskTable task = all[i];
			// ++progress runs only for accepted tasks hunting this monster, so kills after status
			// 99 are not counted. A goalCount of 0 or less is met by the first kill.
			if (task.status == 1 && task.goalMonster == monster && ++task.progress >= task.goalCount) {
				task.status = 99;
			}
		}
	}
}
