package unnamed;

/** The one settings object of the game. */
public final class Settings {
	private static Settings instance;

	public static final Settings getInstance() {
		if (instance == null) {
			// Created on the first call; every later call returns this same object.
			instance = new Settings();
		}
		return instance;
	}
}
