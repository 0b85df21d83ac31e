package unnamed;

/** A quest board: the tasks it offers, as indices into TaskTable.all. */
public final class QuestChain {
	public static QuestChain[] chains;
	/**
	 * For boards read by InitTask, count equals tasks.length.
	 */
	public int[] tasks;
	public int count;
}
