package unnamed;

/**
 * One animation of the animation file: the image it cuts its frames from, the frames (sx, sy,
 * width, height and the drawing offset ox, oy from the sprite's position) and its actions, each a
 * list of (frame, duration in frames) pairs.
 */
public final class Animation {
	public short image;
	public short[] frames;
	public byte[][] actions;

	/**
	 * A sprite of this animation then neither advances nor draws.
	 */
	public final void release() {
		frames = null;
		actions = null;
	}
}
