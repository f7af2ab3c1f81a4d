/*
 * Tests that drive the game through Game's static helpers (show a screen, press a key, run frames,
 * read the current screen) and check GameEngine's static state: sound volume, random ranges, saved
 * records and option flags.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest extends Game {
	@Test
	public void soundQuestionLeadsThroughTitleToMainMenu() {
		assertEquals(7, Game.firstScreen);
		Game.show(7);
		// Both soft keys lead to screen 0: -7 turns sound off (volume 0) and -5 turns it on at
		// volume 80.
		Game.press(-7);
		assertEquals(0, GameEngine.volume);
		assertEquals(0, Game.current());
		Game.show(7);
		Game.press(-5);
		assertEquals(80, GameEngine.volume);
		assertEquals(0, Game.current());
		Game.frames(3);
		assertEquals(0, Game.current());
		Game.press(52);
		assertEquals(2, Game.current());
	}

	@Test
	public void titleMusicLoopsAtVolumeAndStopsOrStaysSilentWhenOff() {
		final StringBuffer calls = new StringBuffer();
		// The proxy logs each call as its method name plus first argument, and returns 0 for long
		// results so Sound can drive it without a device.
		Player fake = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, (p, m, args) -> {
			calls.append(m.getName()).append(args == null ? "" : args[0]).append(' ');
			return m.getReturnType() == long.class ? Long.valueOf(0) : null;
		});
		Sound title = (Sound) Game.get(GameScreen.class, "titleMusic");
		Player real = title.player;
		title.player = fake;
		GameEngine.volume = 80;
		Game.show(0);
		// A loop count of -1 makes a MIDP Player loop indefinitely.
		assertTrue(calls.toString(), calls.toString().contains("setLoopCount-1 ") && calls.toString().endsWith("start "));
		GameEngine.stopSound();
		assertTrue(calls.toString().endsWith("stop "));
		calls.setLength(0);
		GameEngine.volume = 0;
		Game.show(0);
		assertEquals("", calls.toString());
		title.player = real;
	}

	@Test
	public void randomReachesBothEnds() {
		boolean[] seen = new boolean[4];
		// 2000 draws make it very likely that both inclusive ends of 0..3 appear.
		for (int i = 0; i < 2000; i++) {
			int r = GameEngine.random(3);
			assertTrue(r >= 0 && r <= 3);
			seen[r] = true;
			r = GameEngine.random(-4, 4);
			assertTrue(r >= -4 && r <= 4);
		}
		assertTrue(seen[0] && seen[3]);
	}

	@Test
	public void recordsAndTrialFlagSurviveRestart() {
		GameEngine.setRecord(1230, 20, 3);
		GameEngine.setFlag((byte) 1, 1);
		GameEngine.saveRecords();
		// Overwriting the record with 5 before loading proves that loadRecords restores the saved
		// 1230.
		GameEngine.setRecord(5, 20, 3);
		GameEngine.loadRecords();
		assertEquals(1230, GameEngine.getRecord(20, 3));
		assertEquals(1, GameEngine.getOption(1));
		// A record slot that was never set reads as 0.
		assertEquals(0, GameEngine.getRecord(20, 4));
	}
}
