package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a scene's map out of the map file. The file is kept in cache between scene loads:
 * short sceneCount, then per scene an int byte length and the scene block: short cols, short
 * rows, byte kinds, per kind int colour and byte solid, cols * rows tile kinds, then the
 * triggers (short count, per trigger left, top, right, bottom and script id as shorts).
 */
public final class MapLoader {
	public static byte[] cache;
	private static MapLoader instance;
	public int cols;
	public int rows;
	public int[] colors;
	public boolean[] solid;
	public byte[] tiles;

	public static final MapLoader getInstance() {
		if (instance == null) {
			instance = new MapLoader();
		}
		return instance;
	}

	public final void load(int sceneId, String path) {
		try {
			DataInputStream in = openScene(sceneId, path);
			cols = in.readShort();
			rows = in.readShort();
			int kinds = in.readByte();
			colors = new int[kinds];
			solid = new boolean[kinds];
			for (int i = 0; i < kinds; i++) {
				colors[i] = in.readInt();
				solid[i] = in.readByte() != 0;
			}
			// readFully throws EOFException when the block holds fewer than cols * rows tile
			// bytes.
			tiles = new byte[cols * rows];
			in.readFully(tiles);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** A stream at the start of a scene's block; the file is read once and then cached. */
	public static final DataInputStream openScene(int sceneId, String path) throws IOException {
		// The file is read only once: later calls use the cache whatever path they pass.
		if (cache == null) {
			InputStream in = MapLoader.class.getResourceAsStream(path);
			DataInputStream data = new DataInputStream(in);
			byte[] buffer = new byte[4096];
			int length = 0;
			// Reads until read returns nothing more, doubling the buffer when it fills: 4096 full
			// bytes grow it to 8192.
			for (int n; (n = data.read(buffer, length, buffer.length - length)) > 0;) {
				length += n;
				// Growing exactly when full keeps the space asked for above zero, so a read never
				// ends the loop just for lack of room.
				if (length == buffer.length) {
					byte[] larger = new byte[length * 2];
					System.arraycopy(buffer, 0, larger, 0, length);
					buffer = larger;
				}
			}
			data.close();
			cache = new byte[length];
			System.arraycopy(buffer, 0, cache, 0, length);
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(cache));
		int scenes = in.readShort();
		// Skips earlier scenes by their stored byte lengths. With a sceneId at or past sceneCount
		// the stream ends up past the last block, and the next read throws EOFException.
		for (int i = 0; i < scenes && i < sceneId; i++) {
			in.skipBytes(in.readInt());
		}
		// Drops the chosen scene's own length, so the stream starts at cols.
		in.readInt();
		return in;
	}
}
