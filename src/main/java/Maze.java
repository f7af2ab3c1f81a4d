import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The maze of a level and the view on it. A level starts with the byte width (32 at most), the
 * byte rowCount and then width * rowCount bytes, row by row: a cell above 0 is closed. The view
 * is 13 columns by 16 rows below the 20 px HUD; its top-left cell is cellX, cellY and pixelX,
 * pixelY (-20..0) its offset.
 */
final class Maze {
	/** The pack of the wall tiles, one 20x20 image per level. */
	static Resources wallTiles;
	private final Stage stage;
	byte[] collision;
	int width;
	int rowCount;
	/** The largest posY a mover reaches. */
	int bucketCount;
	int cellX;
	int cellY;
	int pixelX;
	int pixelY;

	Maze(Stage stage, DataInputStream in) throws IOException {
		this.stage = stage;
		width = in.readByte();
		rowCount = in.readByte();
		collision = new byte[width * rowCount];
		in.readFully(collision);
		bucketCount = rowCount * 20;
	}

	/** Puts the view's top-left cell at cx, cy, kept inside the maze. */
	void centerOn(int cx, int cy) {
		cellX = Math.max(0, Math.min(cx, width - 13));
		cellY = Math.max(0, Math.min(cy, rowCount - 16));
		pixelX = 0;
		pixelY = 0;
	}

	void scrollX(int d) {
		cellX += d;
	}

	void scrollY(int d) {
		cellY += d;
	}

	void paint(Graphics g) {
		GameEngine.clearScreen(0);
		Image tile = wallTiles.image(stage.level);
		for (int row = 0; row < 16 && cellY + row < rowCount; row++) {
			for (int col = 0; col < 13 && cellX + col < width; col++) {
				if (collision[(cellY + row) * width + cellX + col] > 0) {
					g.drawImage(tile, pixelX - 2 + col * 20, 20 + pixelY + row * 20, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
}
