import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A pack: the resource file named by one letter.
 * 'r' data read in order through input(): the Renderer's texts, Mover's animation and sprite
 * tables, the HUD digit image (readImage: an int byte length, then a PNG), the sine table and
 * the help text.
 * 'm' the levels: each level is a short byte length, then the level (Maze and
 * Stage.loadLevel read it).
 * 'p', 's', 't' images: each image is an int byte length, then a PNG. An image loads when first
 * asked for and stays cached until the pack is released.
 */
final class Resources {
	private final char pack;
	private DataInputStream in;
	private Image[] images;

	Resources(char pack, int count, int cache) {
		this.pack = pack;
		images = new Image[cache];
		if (pack == 'r') {
			in = open();
		}
	}

	private DataInputStream open() {
		return new DataInputStream(getClass().getResourceAsStream("/" + pack));
	}

	DataInputStream input() {
		return in;
	}

	Image readImage() throws IOException {
		return readImage(in);
	}

	private static Image readImage(DataInputStream from) throws IOException {
		byte[] png = new byte[from.readInt()];
		from.readFully(png);
		return Image.createImage(png, 0, png.length);
	}

	Image image(int i) {
		if (images[i] == null) {
			DataInputStream from = open();
			try {
				for (int n = 0; n < i; n++) {
					from.skipBytes(from.readInt());
				}
				images[i] = readImage(from);
				from.close();
			} catch (IOException e) {
				throw new RuntimeException("pack " + pack + " image " + i + ": " + e);
			}
		}
		return images[i];
	}

	/** Level i's stream, positioned at its start. */
	DataInputStream openLevel(int i) throws IOException {
		in = open();
		for (int n = 0; n < i; n++) {
			in.skipBytes(in.readUnsignedShort());
		}
		in.readUnsignedShort();
		return in;
	}

	void finish() {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
			in = null;
		}
	}

	/** Drops the cached images and what is open; they load again when next asked for. */
	void release() {
		finish();
		images = new Image[images.length];
	}
}
