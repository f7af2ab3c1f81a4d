/*
 * Plays level 0 frame by frame: each test starts it from the wheel after Game.fresh, moves the
 * player with place and checks pixel positions as cell * 20 + 10, a cell's centre. Chasers are
 * actors 1 to 7, taken out with noChasers where they would get in the way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Level 0 (and every even level) is the maze with the portal pair; its start is cell 9, 16. */
public class PlayTest extends Game {
	@Before
	public void level0() {
		Game.startLevel(0);
	}

	private static Maze map() {
		return (Maze) Game.get(Game.stage, "map");
	}

	@Test
	public void eachLevelLoadsFromThePack() throws Exception {
		for (int i = 0; i < 10; i++) {
			Game.stage.loadLevel(i);
			int[] rows = (int[]) Game.get(Game.stage, "pelletRows");
			int bits = 0;
			for (int r = 0; r < rows.length; r++) {
				bits += Integer.bitCount(rows[r]);
			}
			// The count must equal the bits set over all pellet rows, and each maze must be at
			// least the 13 by 16 cells the view shows.
			assertEquals(bits, Game.get(Game.stage, "pelletCount"));
			assertTrue(map().width >= 13 && map().rowCount >= 16);
			assertTrue(Game.stage.player.active);
			Game.stage.paint(GameEngine.graphics);
		}
	}

	@Test(timeout = 10000)
	public void pelletInColumn31Draws() {
		((int[]) Game.get(Game.stage, "pelletRows"))[1] |= 1 << 31;
		// Bit 31 is the last of the 32 columns a maze can have and the int's sign bit, so the row
		// turns negative; the timeout makes a frame that never returns fail.
		Game.frames(1);
	}

	@Test
	public void playerWalksToTheWallEatingPelletsAndTurnsWithHeldKey() {
		Game.noChasers();
		Game.press(-3); // left from 9, 16: pellets on 8..4, a wall on 3
		Game.frames(40);
		assertEquals(4 * 20 + 10, Game.stage.player.posX);
		assertEquals(16 * 20 + 10, Game.stage.player.posY);
		// Five pellets on cells 8 to 4 at 10 points each give 50.
		assertEquals(50, Game.stage.score);
		GameEngine.heldKey = -1; // held up: a pellet on 4, 15
		// press releases the key at once, so a held key is set on heldKey directly and cleared
		// afterwards.
		Game.frames(5);
		GameEngine.heldKey = GameEngine.NO_KEY;
		assertEquals(15 * 20 + 10, Game.stage.player.posY);
		assertEquals(60, Game.stage.score);
	}

	@Test
	public void powerPelletTurnsChasersToFleeingAndOneEatenGoesHome() {
		Game.noChasers();
		Mover chaser = Game.actors()[1];
		chaser.reset(3, 17 * 20 + 10, 20 + 10, 8);
		Game.place(1, 15);
		Game.frames(1);
		assertEquals(10, Game.stage.score);
		Game.press(-2);
		Game.frames(3);
		// The pellet on 1, 15 gave 10; moving down adds 100 for the power pellet, 110 in all.
		assertEquals(110, Game.stage.score);
		assertEquals(1, chaser.state);
		Game.place(9, 7); // above the target cell, on a pellet
		chaser.posX = Game.stage.player.posX;
		chaser.posY = Game.stage.player.posY;
		Game.frames(1);
		// 620 - 110 = 510: 10 for the pellet on 9, 7 and 500 for the fleeing chaser.
		assertEquals(620, Game.stage.score);
		Game.place(0, 0);
		for (int i = 0; i < 100 && chaser.active; i++) {
			Game.frames(1);
		}
		assertFalse(chaser.active);
		assertEquals(Game.stage.targetCellX * 20 + 10, chaser.posX);
		assertEquals(Game.stage.targetCellY * 20 + 10, chaser.posY);
	}

	@Test
	public void bonusCountsOnlyAfter200Ticks() {
		Game.noChasers();
		Game.place(9, 12);
		Game.frames(1);
		assertEquals(0, Game.stage.score);
		Game.place(0, 0);
		// On 0, 0 the player eats nothing while 200 ticks pass; then the cell 9, 12 gives 600.
		Game.frames(200);
		Game.place(9, 12);
		Game.frames(1);
		assertEquals(600, Game.stage.score);
	}

	@Test
	public void portalMovesPlayerAndViewFollowsToTheEdges() {
		Game.noChasers();
		Game.place(2, 9);
		Game.stage.player.direction = 4;
		Game.stage.player.moving = true;
		Game.frames(5);
		assertEquals(17 * 20 + 10, Game.stage.player.posX);
		assertEquals(9 * 20 + 10, Game.stage.player.posY);
		// cellX is at its largest, width - 13, on this maze 19 cells wide and, below, 22 rows
		// high; near each corner pixelX or pixelY reaches -20, the far end of its range.
		assertEquals(19 - 13, map().cellX);
		Game.place(17, 1);
		Game.frames(60);
		assertEquals(19 - 13, map().cellX);
		assertEquals(-20, map().pixelX);
		assertEquals(0, map().cellY);
		assertEquals(0, map().pixelY);
		Game.place(1, 20);
		Game.frames(60);
		assertEquals(0, map().cellX);
		assertEquals(0, map().pixelX);
		assertEquals(22 - 16, map().cellY);
		assertEquals(-20, map().pixelY);
	}

	@Test
	public void chasersSpawnUpToTheLevelCap() {
		Game.place(0, 0); // inside the border: no chaser reaches it
		for (int i = 0; i < 64 * 4; i++) {
			Game.frames(1);
			int active = 0;
			for (int j = 1; j < 8; j++) {
				active += Game.actors()[j].active ? 1 : 0;
			}
			assertTrue(active <= 3);
			if (i == 64 * 3) {
				// By frame 64 * 3 = 192 exactly three chasers are out, never more.
				assertEquals(3, active);
			}
		}
	}

	@Test
	public void touchingChaserCostsLifeAndWithNoneLeftOpensRevive() {
		Game.noChasers();
		Game.place(8, 16);
		Game.actors()[1].reset(2, Game.stage.player.posX, Game.stage.player.posY, 8);
		assertTrue(Game.until(22, 30));
		// Two frames after screen 22 play is back, lives down from 4 to 3 and the player on the
		// start cell 9, 16.
		Game.frames(2);
		assertEquals(16, Game.current());
		assertEquals(3, Game.stage.lives);
		assertEquals(9 * 20 + 10, Game.stage.player.posX);
		assertEquals(16 * 20 + 10, Game.stage.player.posY);

		Game.stage.lives = 0;
		Game.actors()[1].reset(2, Game.stage.player.posX, Game.stage.player.posY, 8);
		assertTrue(Game.until(19, 40));
		Game.frames(40); // the burst
		Game.press(-7);
		assertEquals(2, Game.current());
	}

	@Test
	public void lastPelletClearsLevelAndKeepsBestScore() {
		Game.noChasers();
		GameEngine.setRecord(5, 20, 0);
		GameEngine.setRecord(1, 788, 1); // full version: back to the wheel
		Game.set(Game.stage, "pelletCount", 1);
		Game.place(8, 16);
		// With one pellet left, the one on 8, 16 clears the level; 10 beats the saved 5 under id
		// 20 slot 0, and the wheel moves on to level 1.
		assertTrue(Game.until(21, 3));
		assertTrue(Game.until(3, 300));
		assertEquals(10, GameEngine.getRecord(20, 0));
		assertEquals(1, Game.get(Game.screen, "selected"));

		Game.startLevel(0);
		Game.noChasers();
		GameEngine.setRecord(999, 20, 0);
		Game.set(Game.stage, "pelletCount", 1);
		Game.place(8, 16);
		assertTrue(Game.until(21, 3));
		assertTrue(Game.until(3, 300));
		// A saved 999 beats 10 and stays.
		assertEquals(999, GameEngine.getRecord(20, 0));
	}

	@Test
	public void pauseMenuTurnsSoundOffAndOnAndResumes() {
		GameEngine.volume = 80;
		Game.press(-6);
		assertEquals(20, Game.current());
		Game.press(-2);
		Game.press(-2);
		Game.press(-5); // rows: speed offer, resume, sound off, main menu
		// The same row turns sound off and on: volume goes 80, 0, 80.
		assertEquals(0, GameEngine.volume);
		Game.press(-5);
		assertEquals(80, GameEngine.volume);
		Game.press(-1);
		Game.press(-5);
		assertEquals(16, Game.current());
		Game.press(-7);
		assertEquals(20, Game.current());
		// The back key in play shows the pause screen with the Renderer page active over it; up
		// then reaches the main-menu row.
		assertTrue(Renderer.active > 0);
		Renderer.setActive(0);
		Game.press(-1);
		Game.press(-5);
		assertEquals(2, Game.current());
	}
}
