import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas and the game's own thread: every frame runs GameScreen.update() and
 * GameScreen.paint() once on a 240x320 off-screen image, then shows it. It also holds the
 * keys, the sounds, the saved records and the shared maths the screens use.
 */
public final class GameEngine extends Canvas implements Runnable {
	/** The value of key when no key was pressed since the last frame. */
	static final int NO_KEY = 0x0FFFFFFF;
	/** Milliseconds a frame takes at the least. */
	private static final int FRAME_TIME = 50;

	static Graphics graphics;
	/** The key pressed since the last frame, else NO_KEY. */
	static int key = NO_KEY;
	/** The key held down now, else NO_KEY. */
	static int heldKey = NO_KEY;
	/** 0 (sound off) or 80. */
	static int volume;
	static MIDlet midlet;
	/** The frame loop runs while this is set; leaving the game clears it. */
	static boolean running = true;

	private static final Random rng = new Random();
	/** Sine of 0..359 degrees, 1024 fixed point, read by loadSine. */
	private static short[] sine;
	/** Saved ints keyed by id << 4 | slot; flags are kept under id 0. */
	private static Hashtable records = new Hashtable();
	private static Player playing;

	private final Image buffer;
	/** Key pressed since the last frame began. */
	private int pressed = NO_KEY;
	GameScreen game;
	final Thread thread;

	public GameEngine(MIDlet owner) {
		midlet = owner;
		setFullScreenMode(true);
		buffer = Image.createImage(240, 320);
		graphics = buffer.getGraphics();
		loadRecords();
		thread = new Thread(this);
		thread.start();
	}

	public void run() {
		game = new GameScreen(this);
		try {
			game.loadResources();
		} catch (IOException e) {
			e.printStackTrace();
		}
		game.initSoundsAndPacks();
		GameScreen.setNextScreen(7);
		while (running) {
			long start = System.currentTimeMillis();
			frame();
			serviceRepaints();
			long rest = FRAME_TIME - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/** One frame: the screen logic and its keys, then the drawing, then the image is shown. */
	final void frame() {
		key = pressed;
		pressed = NO_KEY;
		game.update();
		game.paint(graphics);
		key = NO_KEY;
		repaint();
	}

	protected void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int code) {
		pressed = code;
		heldKey = code;
	}

	protected void keyReleased(int code) {
		heldKey = NO_KEY;
	}

	// Sound ======================================================================

	/** Plays a clip looping: the music of a screen. */
	static void playMusic(Sound clip) {
		play(clip, -1);
	}

	/** Plays a clip once from its start. */
	static void playSound(Sound clip) {
		play(clip, 1);
	}

	/** Stops what plays. */
	static void stopSound() {
		if (playing != null) {
			try {
				playing.stop();
			} catch (Exception e) {
			}
			playing = null;
		}
	}

	private static void play(Sound clip, int loops) {
		stopSound();
		if (volume == 0 || clip.player == null) {
			return;
		}
		try {
			Player p = clip.player;
			p.setLoopCount(loops);
			p.setMediaTime(0);
			VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(volume);
			}
			p.start();
			playing = p;
		} catch (Exception e) {
		}
	}

	// Records ====================================================================

	static int getRecord(int id, int slot) {
		Integer value = (Integer) records.get(new Integer(id << 4 | slot));
		return value == null ? 0 : value.intValue();
	}

	static void setRecord(int value, int id, int slot) {
		records.put(new Integer(id << 4 | slot), new Integer(value));
	}

	/** Flag 1 set means the single trial round is used up. */
	static void setFlag(byte id, int value) {
		setRecord(value, 0, id);
	}

	static int getOption(int id) {
		return getRecord(0, id);
	}

	/** Writes the table as one record: the entry count, then key and value of each. */
	static void saveRecords() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(records.size());
			for (Enumeration e = records.keys(); e.hasMoreElements();) {
				Integer k = (Integer) e.nextElement();
				out.writeInt(k.intValue());
				out.writeInt(((Integer) records.get(k)).intValue());
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("records", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** Reads back what saveRecords wrote; with nothing saved the table starts empty. */
	static void loadRecords() {
		records = new Hashtable();
		try {
			RecordStore store = RecordStore.openRecordStore("records", true);
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for (int n = in.readInt(); n > 0; n--) {
					records.put(new Integer(in.readInt()), new Integer(in.readInt()));
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// Maths ======================================================================

	/** 0..n inclusive. */
	static int random(int n) {
		return rng.nextInt(n + 1);
	}

	/** a..b inclusive. */
	static int random(int a, int b) {
		return a + rng.nextInt(b - a + 1);
	}

	static int randomInt() {
		return rng.nextInt();
	}

	/** Reads the sine table: 360 shorts. */
	static void loadSine(DataInputStream in) throws IOException {
		sine = new short[360];
		for (int i = 0; i < 360; i++) {
			sine[i] = in.readShort();
		}
	}

	static int sin(int deg) {
		return sine[normalizeAngle(deg)];
	}

	static int cos(int deg) {
		return sine[normalizeAngle(deg + 90)];
	}

	static int normalizeAngle(int deg) {
		deg %= 360;
		return deg < 0 ? deg + 360 : deg;
	}

	static int nextIndex(int i, int n, boolean wrap) {
		return i + 1 < n ? i + 1 : (wrap ? 0 : n - 1);
	}

	static int prevIndex(int i, int n, boolean wrap) {
		return i > 0 ? i - 1 : (wrap ? n - 1 : 0);
	}

	static boolean inArea(int x, int y, int ax, int ay, int w, int h) {
		return x >= ax && x < ax + w && y >= ay && y < ay + h;
	}

	static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	// Drawing ====================================================================

	static void clearScreen(int colour) {
		graphics.setColor(colour);
		graphics.fillRect(0, 0, 240, 320);
	}

	static void freeMemory() {
		System.gc();
	}

	/** Draws the w by h part of image at srcX, srcY with its top-left at x, y. */
	static void drawRegion(Image image, int x, int y, int srcX, int srcY, int w, int h) {
		graphics.setClip(x, y, w, h);
		graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, 240, 320);
	}
}
