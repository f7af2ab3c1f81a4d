/*
 * Runs the SMS offers against MicroEmulator's connection: Connection.paid, false after Game.fresh,
 * decides whether Renderer.send reports success, and Connection.sent keeps the last address and
 * text. A purchase shows as a record under id 788 and a new screen; a refused one leaves the offer
 * page open in its unpaid state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class OfferTest extends Game {
	/** Opens the sixth level's offer from the wheel. */
	private static void openLockedLevel() {
		Game.show(3);
		Game.set(Game.screen, "selected", 5);
		Game.frames(60);
		Game.press(-5);
		assertTrue(Renderer.active > 0);
	}

	@Test
	public void unpaidOfferUnlocksNothing() {
		openLockedLevel();
		Game.press(-5);
		// 0x314 is 788, so both asserts read key 788 << 4 | 2 = 12610.
		assertTrue(Renderer.active > 0);
		assertEquals(0, GameEngine.getRecord(0x314, 2));
		assertEquals(0, GameEngine.getRecord(788, 2));
		// In the unpaid state any key closes the page, so the back key acts like any other here.
		Game.press(-7);
		assertEquals(0, Renderer.active);
		Game.press(-5);
		assertTrue(Renderer.active > 0); // still locked
	}

	@Test
	public void paidFullVersionOpensWheelAndStartRow() {
		Connection.paid = true;
		GameEngine.setFlag((byte) 1, 1);
		Game.show(2);
		Game.press(-5);
		// The left soft key is one of the three codes, -6, -5 and 53, that confirm an offer.
		Game.press(-6);
		assertEquals("sms://10660000 GM01", Connection.sent);
		assertEquals(0, Renderer.active);
		assertEquals(3, Game.current());
		assertEquals(1, GameEngine.getRecord(788, 1));
		Game.show(2);
		Game.press(-5);
		assertEquals(3, Game.current());
	}

	@Test
	public void paidLevelOfferStartsSixthLevel() {
		Connection.paid = true;
		openLockedLevel();
		Game.press(53);
		assertTrue(Game.until(16, 100));
		assertEquals(5, Game.stage.level);
		assertEquals(1, GameEngine.getRecord(788, 2));
	}

	@Test
	public void paidSpeedOfferMakesPlayerStepFive() {
		Connection.paid = true;
		Game.startLevel(0);
		Game.noChasers();
		// The left soft key in play opens the pause screen, whose first row is the speed offer
		// until it is bought.
		Game.press(-6);
		Game.press(-5); // the speed offer row
		Game.press(-5);
		assertEquals(1, GameEngine.getRecord(788, 7));
		Game.press(-5); // resume, now the first row
		assertEquals(16, Game.current());
		Game.press(-3);
		assertEquals(5, Game.stage.player.stepSize);
	}

	@Test
	public void paidReviveGivesFiveLives() {
		Connection.paid = true;
		Game.startLevel(0);
		Game.noChasers();
		Game.stage.lives = 0;
		Game.actors()[1].reset(2, Game.stage.player.posX, Game.stage.player.posY, 8);
		assertTrue(Game.until(19, 40));
		Game.frames(40);
		Game.press(-5);
		Game.press(-5);
		assertTrue(Game.until(16, 5));
		assertEquals(4, Game.stage.lives);
	}

	@Test
	public void moreGamesPageMovesAndCloses() {
		Game.show(2);
		Game.press(-1);
		Game.press(-1);
		Game.press(-5); // rows: trial, buy, help, more, exit
		assertEquals(6, Game.screen.renderer.mode);
		Game.press(-2);
		assertEquals(1, Config.scroll);
		// The page lists three entries: up from row 1 gives 0, then prevIndex(0, 3, true) = 2.
		Game.press(-1);
		Game.press(-1);
		assertEquals(2, Config.scroll);
		Game.press(-5);
		// Mode 6 lacks bit 256, so the back key only closes the page and the menu stays.
		Game.press(-7);
		assertEquals(0, Renderer.active);
		assertEquals(2, Game.current());
	}

	@Test
	public void exitCountsAndEndsTheMidlet() {
		int exits = GameEngine.getRecord(0x2d4, 0);
		Game.show(2);
		Game.press(-1);
		Game.press(-5);
		Game.press(-7);
		assertFalse(GameEngine.running);
		assertEquals(0, Renderer.active);
		// Reading the store again shows the count was saved, not only kept in the table; running
		// is set back for the tests after this one.
		GameEngine.loadRecords();
		assertEquals(exits + 1, GameEngine.getRecord(0x2d4, 0));
		GameEngine.running = true;
	}
}
