/*
 * Counts actor activations and offers a check that throws IllegalStateException only while enabled
 * is set; log always prints to standard output, whatever enabled says.
 */
package unnamed;

/** Development checks and logging; off in the shipped game. */
public final class Debug {
	public static boolean enabled = false;
	public static boolean logKeys = false;
	public static int activeActors;

	public static final void check(boolean condition, String message) {
		if (enabled && !condition) {
			throw new IllegalStateException(message);
		}
	}

	public static final void log(String message) {
		System.out.println(message);
	}

	public static final void onActorActivated() {
		// Counted even while disabled, so the number logged after enabling includes earlier
		// activations.
		activeActors++;
		if (enabled) {
			log(" ++ _active_actors_count " + activeActors);
		}
	}
}
