package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/** Plays one action of an animation at a screen position. */
public final class CursorSprite {
	public int x;
	public int y;
	/** -1 draws the frames mirrored. */
	public int mirror = 1;
	private Animation animation;
	private int action;
	private int step;
	private int tick;
	private int loops;

	public CursorSprite(Animation animation, int x, int y, int action) {
		this.animation = animation;
		this.x = x;
		this.y = y;
		// -1 differs from any clamped action, so the first setAction starts from the first frame.
		this.action = -1;
		setAction(action);
	}

	/** Starts an action from its first frame; an action the animation lacks plays its last one. */
	public final void setAction(int action) {
		if (animation != null && animation.actions != null) {
			// Out-of-range actions clamp: with three actions, 5 plays 2 and -1 plays 0.
			action = Math.max(0, Math.min(action, animation.actions.length - 1));
		}
		// Setting the running action again does not restart it.
		if (action != this.action) {
			this.action = action;
			step = 0;
			tick = 0;
			loops = 0;
		}
	}

	/** Moves on by one frame time; the action repeats, counting its loops. */
	public final void advance() {
		if (animation == null || animation.actions == null) {
			return;
		}
		byte[] steps = animation.actions[action];
		// A duration of 0 or 1 shows the frame for one frame.
		if (++tick >= steps[step * 2 + 1]) {
			tick = 0;
			// The steps are (frame, duration) pairs, so the action ends after length / 2 steps.
			if (++step * 2 >= steps.length) {
				step = 0;
				loops++;
			}
		}
	}

	/** True once the action has played through the given number of times. */
	public final boolean isFinished(int times) {
		return loops >= times;
	}

	public final void draw(Graphics g) {
		drawFrame(g, null);
	}

	/** Draws the current frame at x, y, moved by offset {dx, dy} when one is given. */
	public final void drawFrame(Graphics g, int[] offset) {
		if (animation == null || animation.actions == null) {
			return;
		}
		AnimationImage image = Constants.animationImages[animation.image];
		if (image == null || image.image == null) {
			return;
		}
		// Six shorts per frame.
		int f = animation.actions[action][step * 2] * 6;
		short[] fr = animation.frames;
		int dx = fr[f + 4];
		if (mirror < 0) {
			// Mirroring flips the offset around x. Offset -4 with width 20 covers x-4..x+16, and
			// mirrored covers x-16..x+4.
			dx = -dx - fr[f + 2];
		}
		int px = x + dx + (offset == null ? 0 : offset[0]);
		int py = y + fr[f + 5] + (offset == null ? 0 : offset[1]);
		g.setClip(0, 0, 240, 320);
		g.drawRegion(image.image, fr[f], fr[f + 1], fr[f + 2], fr[f + 3], mirror < 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, px, py, Graphics.LEFT | Graphics.TOP);
	}

	public final void release() {
		animation = null;
	}
}
