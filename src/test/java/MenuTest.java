/*
 * Drives the title screens key by key through Game.press, then reads the screen index and
 * GameScreen's private fields by reflection. Each test starts from the Game.fresh state, so the
 * main-menu rows depend only on the flag and records the test sets itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends Game {
	@Test
	public void mainMenuRowsFollowTrialAndFullVersion() {
		Game.show(2);
		Game.press(-5); // trial
		assertEquals(1, Game.current());
		Game.press(-7);
		assertEquals(2, Game.current());
		Game.press(-1); // wraps to the last row: exit
		Game.press(-5);
		// 262 is 256 | 6, the more-games page that exits when closed; active is cleared by hand
		// because while it is above 0 every frame goes to the Renderer, not the menu.
		assertEquals(262, Game.screen.renderer.mode);
		assertTrue(Renderer.active > 0);
		Renderer.setActive(0);

		GameEngine.setFlag((byte) 1, 1); // trial used: buy comes first
		Game.show(2);
		Game.press(-5);
		assertTrue(Renderer.active > 0);
		assertEquals(0, Game.screen.renderer.mode);
		Renderer.setActive(0);

		// Slot 1 of id 788 is key 788 << 4 | 1 = 12609 in the records table.
		GameEngine.setRecord(1, 788, 1); // full version: start comes first
		Game.show(2);
		Game.press(-5);
		assertEquals(3, Game.current());
	}

	@Test
	public void trialNoticeConfirmsToWheelOrGoesBack() {
		Game.show(1);
		Game.press(-7);
		assertEquals(2, Game.current());
		Game.show(1);
		Game.press(53);
		assertEquals(3, Game.current());
	}

	@Test
	public void helpTurnsPagesAndStopsAtEnds() {
		Game.show(2);
		Game.press(-2);
		Game.press(-2);
		Game.press(-5); // rows: trial, buy, help, ...
		assertEquals(4, Game.current());
		assertEquals(2, Game.get(Game.screen, "pageCount"));
		// Left on page 0 and 54 on the last page leave the page as it is; 52 and 54 turn pages
		// like left and right.
		Game.press(-3);
		assertEquals(0, Game.get(Game.screen, "page"));
		Game.press(-4);
		assertEquals(1, Game.get(Game.screen, "page"));
		Game.press(54);
		assertEquals(1, Game.get(Game.screen, "page"));
		Game.press(52);
		assertEquals(0, Game.get(Game.screen, "page"));
		Game.press(-7);
		assertEquals(2, Game.current());
	}

	@Test
	public void wheelTurnsBothWaysAndLocksLaterLevels() {
		Game.show(3);
		Game.set(Game.screen, "selected", 0);
		// Sixty frames let the opening spin end before keys count, the same bound Game.startLevel
		// waits.
		Game.frames(60);
		Game.press(-3); // from level 0 left wraps to level 9
		Game.frames(10);
		assertEquals(9, Game.get(Game.screen, "selected"));
		Game.press(54);
		Game.frames(10);
		assertEquals(0, Game.get(Game.screen, "selected"));

		Game.set(Game.screen, "selected", 5);
		Game.press(-5); // level 4 has no score: the level 6 offer opens
		assertTrue(Renderer.active > 0);
		Renderer.setActive(0);
		// A score of level 4, under id 20 slot 4, lets level 5 start: fire then begins the launch
		// with animTick at 50.
		GameEngine.setRecord(10, 20, 4);
		Game.press(-5);
		assertEquals(50, Game.get(GameScreen.class, "animTick"));
		// animTick goes back to 1, the value startLevel waits for, before the back key is tried.
		Game.set(GameScreen.class, "animTick", 1);
		Game.press(-7);
		assertEquals(2, Game.current());
	}

	@Test
	public void levelStartUsesTheTrialAndLoadsTheLevel() {
		Game.startLevel(2);
		assertEquals(16, Game.current());
		// Starting with the trial unused sets option 1, so the next main menu shows buy first.
		assertEquals(1, GameEngine.getOption(1));
		assertEquals(4, Game.stage.lives);
		assertEquals(0, Game.stage.score);
		assertEquals(2, Game.stage.level);
		assertEquals(10, Game.stage.player.posX % 20);
	}
}
