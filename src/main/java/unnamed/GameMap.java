package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The scene's tile map. Tiles are 16 px squares drawn as plain colours (the tile art is missing);
 * the visible part is drawn into an off-screen buffer that is redrawn only when the view moves or
 * a full redraw is asked for.
 */
public final class GameMap {
	public static final int TILE = 16;
	public static GameMap current;
	public static boolean fullRedraw;
	private static Image buffer;
	private static int bufferX;
	private static int bufferY;
	/** Map triggers: left, top, right, bottom and the script each one starts. */
	public static short[][] triggers;
	public int width;
	public int height;
	private int cols;
	private int rows;
	private int[] colors;
	private boolean[] solid;
	private byte[] tiles;

	public static final void init() {
		buffer = Image.createImage(240, 320);
		fullRedraw = true;
	}

	public GameMap(MapLoader loader) {
		cols = loader.cols;
		rows = loader.rows;
		colors = loader.colors;
		solid = loader.solid;
		tiles = loader.tiles;
		width = cols * TILE;
		height = rows * TILE;
		current = this;
		fullRedraw = true;
	}

	/** Reads the triggers of a scene from the map file. */
	public static final void loadScripts(int sceneId) {
		try {
			DataInputStream in = MapLoader.openScene(sceneId, "/bin/map.bin");
			// Columns times rows; both shorts are consumed in order.
			int tileCount = in.readShort() * in.readShort();
			int kinds = in.readByte();
			// Skips five bytes per tile kind and one per tile to reach the triggers.
			in.skipBytes(kinds * 5 + tileCount);
			triggers = new short[in.readShort()][5];
			for (int i = 0; i < triggers.length; i++) {
				for (int j = 0; j < 5; j++) {
					triggers[i][j] = in.readShort();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** True where a pixel of the map can't be walked on: solid tiles and everything outside. */
	public final boolean isBlocked(int x, int y) {
		// Outside the map counts as blocked, so actors can't leave it. A released map blocks
		// everywhere.
		if (x < 0 || y < 0 || x >= width || y >= height || tiles == null) {
			return true;
		}
		// Pixel to tile: x 37, y 20 is column 2, row 1.
		return solid[tiles[(y / TILE) * cols + x / TILE]];
	}

	/** Redraws the buffer when the view moved, when dirty, or after a full redraw request. */
	public final void update(int viewX, int viewY, boolean dirty) {
		if (!dirty && !fullRedraw && viewX == bufferX && viewY == bufferY) {
			return;
		}
		fullRedraw = false;
		bufferX = viewX;
		bufferY = viewY;
		if (buffer == null) {
			init();
		}
		Graphics g = buffer.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		// A released map draws as plain black.
		if (tiles == null) {
			return;
		}
		// The view may lie partly off the map, so the tile range is clamped.
		int firstCol = Math.max(0, viewX / TILE);
		int firstRow = Math.max(0, viewY / TILE);
		int lastCol = Math.min(cols - 1, (viewX + 239) / TILE);
		int lastRow = Math.min(rows - 1, (viewY + 319) / TILE);
		for (int r = firstRow; r <= lastRow; r++) {
			for (int c = firstCol; c <= lastCol; c++) {
				g.setColor(colors[tiles[r * cols + c]]);
				g.fillRect(c * TILE - viewX, r * TILE - viewY, TILE, TILE);
			}
		}
	}

	public final void draw(Graphics g, int viewX, int viewY) {
		update(viewX, viewY, false);
		g.setClip(0, 0, 240, 320);
		g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	/** Drops the scene's tiles and triggers; with all, the off-screen buffer as well. */
	public final void release(boolean all) {
		tiles = null;
		triggers = null;
		if (all) {
			// The next update rebuilds the buffer.
			buffer = null;
		}
	}
}
