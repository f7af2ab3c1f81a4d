import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator's headless host, as a phone starts it, then stops its
 * frame loop so that each test runs the frames itself, one at a time.
 */
abstract class Game {
	/** The screen the started game showed first. */
	static int firstScreen;
	static GameEngine engine;
	static GameScreen screen;
	static Stage stage;

	@BeforeClass
	public static void start() throws Exception {
		if (engine != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "GameMIDlet"});
		for (int i = 0; i < 6000 && current() != 7; i++) {
			Thread.sleep(10);
		}
		engine = (GameEngine) Display.getDisplay(GameEngine.midlet).getCurrent();
		firstScreen = current();
		GameEngine.running = false;
		engine.thread.join();
		GameEngine.running = true;
		screen = engine.game;
		stage = (Stage) get(screen, "handler");
	}

	/** A phone with nothing bought, the trial unused, no scores and no page open. */
	@Before
	public void fresh() {
		Renderer.setActive(0);
		org.microemu.cldc.sms.Connection.paid = false;
		GameEngine.setFlag((byte) 1, 0);
		for (int i = 0; i < 10; i++) {
			GameEngine.setRecord(0, 788, i);
			GameEngine.setRecord(0, 20, i);
		}
	}

	static int current() {
		return ((Integer) get(GameScreen.class, "currentScreen")).intValue();
	}

	static void frames(int n) {
		while (n-- > 0) {
			engine.frame();
		}
	}

	/** Presses a key, runs the frame that reads it and the one that shows its result. */
	static void press(int key) {
		engine.keyPressed(key);
		engine.keyReleased(key);
		frames(2);
	}

	/** Switches to a screen as the game does, through GameScreen.update. */
	static void show(int s) {
		GameScreen.setNextScreen(s);
		frames(1);
	}

	/** Runs frames until the screen is s; false after limit frames. */
	static boolean until(int s, int limit) {
		for (; limit > 0 && current() != s; limit--) {
			engine.frame();
		}
		return current() == s;
	}

	/** Starts a level from the wheel with the fire key and runs it into play. */
	static void startLevel(int level) {
		show(3);
		set(screen, "selected", level);
		for (int i = 0; i < 60 && ((Integer) get(GameScreen.class, "animTick")).intValue() != 1; i++) {
			frames(1); // the opening spin
		}
		press(-5);
		until(16, 100);
	}

	static Mover[] actors() {
		return (Mover[]) get(stage, "actors");
	}

	/** Puts the player on a cell centre, standing still. */
	static void place(int cellX, int cellY) {
		stage.player.posX = cellX * 20 + 10;
		stage.player.posY = cellY * 20 + 10;
		stage.player.moving = false;
	}

	/** Keeps chasers away: none active and no more spawn. */
	static void noChasers() {
		for (int i = 1; i < 8; i++) {
			actors()[i].active = false;
		}
		set(stage, "maxActive", 0);
	}

	static Object get(Object o, String name) {
		try {
			return field(o, name).get(o instanceof Class ? null : o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, String name, int value) {
		try {
			field(o, name).setInt(o instanceof Class ? null : o, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object o, String name) throws NoSuchFieldException {
		Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
