/*
 * Stops and closes the background music player, then clears the field so a second stop does
 * nothing.
 */
package unnamed;

import javax.microedition.media.Player;

/** Background music. */
public final class MusicPlayer {
	public static Player player;

	public static final void stop() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
			player.close();
			player = null;
		}
	}
}
