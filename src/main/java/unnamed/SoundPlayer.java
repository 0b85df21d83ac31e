package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loads and frees the animations a scene needs (despite its name it plays no sound). The
 * animation file holds short imageCount and the image names, then short animationCount and per
 * animation an int byte length and the block: short image, byte frameCount, six shorts per frame,
 * byte actionCount and per action a byte step count and (frame, duration) byte pairs.
 */
public final class SoundPlayer {
	/** The animations of a scene: its own list and the ones every scene uses. */
	public static final int[] getRequired(int sceneId) {
		short[] own = Constants.sceneAnimations[sceneId];
		short[] common = Constants.commonAnimations;
		// Own ids come first, then the common ones. An id in both lists appears twice, and release
		// skips the second copy because it is already null.
		int[] ids = new int[own.length + common.length];
		for (int i = 0; i < own.length; i++) {
			ids[i] = own[i];
		}
		for (int i = 0; i < common.length; i++) {
			ids[own.length + i] = common[i];
		}
		return ids;
	}

	/** The animations of a scene that the current scene does not need. */
	public static final int[] getReleasable(int sceneId) {
		int[] old = getRequired(sceneId);
		int[] now = getRequired(GameCanvas.sceneId);
		int[] ids = new int[old.length];
		int count = 0;
		for (int i = 0; i < old.length; i++) {
			boolean kept = false;
			for (int j = 0; j < now.length; j++) {
				// An animation that both the old and the current scene need stays loaded.
				kept |= now[j] == old[i];
			}
			if (!kept) {
				ids[count++] = old[i];
			}
		}
		int[] result = new int[count];
		System.arraycopy(ids, 0, result, 0, count);
		return result;
	}

	/** Reads the listed animations that are not loaded yet and names the images they need. */
	public static final void load(String path, int[] ids, Animation[] animations, AnimationImage[] images) {
		try {
			// One pass reads the whole file and steps over each unwanted block by its byte length.
			DataInputStream in = new DataInputStream(SoundPlayer.class.getResourceAsStream(path));
			String[] names = new String[in.readShort()];
			for (int i = 0; i < names.length; i++) {
				names[i] = in.readUTF();
			}
			int count = in.readShort();
			for (int id = 0; id < count; id++) {
				int length = in.readInt();
				// The id is the block's position in the file. An animation that is already loaded
				// is skipped, so its image's users count rises only once per load.
				if (!contains(ids, id) || animations[id] != null) {
					in.skipBytes(length);
					continue;
				}
				Animation a = new Animation();
				a.image = in.readShort();
				// Six shorts per frame: a frame count of 3 reads 18 shorts.
				a.frames = new short[in.readByte() * 6];
				for (int i = 0; i < a.frames.length; i++) {
					a.frames[i] = in.readShort();
				}
				a.actions = new byte[in.readByte()][];
				for (int i = 0; i < a.actions.length; i++) {
					// Each step is a (frame, duration) byte pair, so 4 steps read 8 bytes.
					a.actions[i] = new byte[in.readByte() * 2];
					in.readFully(a.actions[i]);
				}
				animations[id] = a;
				if (images[a.image] == null) {
					images[a.image] = new AnimationImage();
					images[a.image].name = names[a.image];
				}
				// users counts the loaded animations that share this image; release frees the
				// image when it reaches zero.
				images[a.image].users++;
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Creates the images that are named but not loaded. */
	public static final void loadImages(AnimationImage[] images) {
		for (int i = 0; i < images.length; i++) {
			if (images[i] != null && images[i].image == null) {
				images[i].image = DrawUtil.loadImage(images[i].name);
			}
		}
	}

	/** Makes sure the listed animations and their images are loaded. */
	public static final void prepare(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			// One missing id is enough: the single pass of load reads every listed id that is not
			// loaded.
			if (Constants.animations[ids[i]] == null) {
				load("/bin/animation.bin", ids, Constants.animations, Constants.animationImages);
				break;
			}
		}
		// Images are created only after all blocks are read, so an image shared by several
		// animations is loaded once.
		loadImages(Constants.animationImages);
	}

	/** Frees the listed animations, and each image once no loaded animation uses it. */
	public static final void release(int[] ids, Animation[] animations, AnimationImage[] images) {
		for (int i = 0; i < ids.length; i++) {
			Animation a = animations[ids[i]];
			// An id that is not loaded, or repeated in the list, must not lower the users count
			// again.
			if (a == null) {
				continue;
			}
			if (images[a.image] != null && --images[a.image].users <= 0) {
				images[a.image].release();
				images[a.image] = null;
			}
			a.release();
			animations[ids[i]] = null;
		}
	}

	private static boolean contains(int[] ids, int id) {
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == id) {
				return true;
			}
		}
		return false;
	}
}
