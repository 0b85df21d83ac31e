package unnamed;

import javax.microedition.lcdui.Image;

/** An image of the animation file, shared by the animations that name it. */
public final class AnimationImage {
	public String name;
	public Image image;
	/** The loaded animations that use this image. */
	public int users;

	public final void release() {
		// Sprites of this image then draw nothing.
		image = null;
	}
}
