package unnamed;

/** Game-wide switches. */
public final class GameFlags {
	/**
	 * False until something sets it.
	 */
	public static boolean soundOn;
}
