/*
 * Runs one maze level: it loads the level stream and keeps the pellet bitmasks, portals, markers
 * and eight Mover slots, with slot 0 as the player. update works in a fixed order: bonus timer,
 * chaser spawning, each mover's think, player contacts, power expiry, pellet and bonus pickup,
 * portals, then map scrolling. Movers call back into canEnter and getDirectionMask for walls and
 * read the target cell and spawn area fields. paint draws the maze, pellets, movers sorted by
 * pixel Y through their nextInBucket links, and the HUD. loadLevel must run before update or
 * paint, since it creates the Maze and the arrays they index.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage {
	GameScreen game;
	Resources levelLoader;
	Resources spriteSheet;
	private Maze map;
	Resources moverSprites;
	Image hudImage;
	/**
	 * Draw bucket heads, indexed directly by a mover's pixel Y, with -1 meaning empty; loadLevel
	 * sizes the array.
	 */
	private int[] bucketHeads;
	/**
	 * Pellets left; reaching 0 ends the level.
	 */
	private int pelletCount;
	/** One bitmask per tile row, indexed by column. */
	private int[] pelletRows;
	/**
	 * Each portal links its two cells in both directions.
	 */
	private int portalCount;
	/** Portal endpoint coordinates, parallel arrays indexed by portal ID. */
	private byte[] portalX1;
	private byte[] portalY1;
	private byte[] portalX2;
	private byte[] portalY2;
	/** Map markers, parallel arrays indexed by marker ID. */
	private int spawnCount;
	/**
	 * Marker types used here: 3 is the player start (the first one found wins), 4 a power pellet,
	 * 5 the bonus cell.
	 */
	private byte[] spawnTypes;
	private byte[] spawnX;
	private byte[] spawnY;
	/** Spawn area rectangle in tile coordinates (x, y, width, height). */
	int areaX;
	int areaY;
	int areaWidth;
	int areaHeight;
	/** Cell that eaten movers head back to. */
	int targetCellX;
	int targetCellY;
	/** Current level number (0-based). */
	int level;
	/** Lives remaining. */
	int lives;
	/** Score on the current level. */
	int score;
	/** Ticks left of the power pellet effect. */
	private int powerTimer;
	/** Ticks since the level start or the last bonus pickup; the bonus shows from 200 on. */
	private int bonusTicks;
	/** All movers; index 0 is the player. */
	private Mover[] actors;
	/** Shortcut to actors[0], the player. */
	Mover player;
	/** Max simultaneous hostile movers. */
	private int maxActive;
	/**
	 * Counts 0 to 63, and a chaser may spawn only at 0. It holds at 0 while the active count is at
	 * maxActive, so a spawn follows as soon as a slot frees.
	 */
	private int spawnTimer;
	/**
	 * Cycles 0 to 4. A chaser's state is 2 plus the new value, so new and recovering chasers
	 * rotate through states 2 to 6.
	 */
	private int spawnCycle;

	/**
	 * Slots are created once and reused for every level; only their active flags and fields
	 * change.
	 */
	public Stage(GameScreen game) {
		this.game = game;
		actors = new Mover[8];
		for (int i = 0; i < 8; i++) {
			actors[i] = new Mover(this, i);
		}
		this.player = actors[0];
	}

	/**
	 * Frees the static Maze wall tiles and this maze's collision grid, then both sprite resources.
	 */
	public final void release() {
		if (map != null) {
			Maze map = this.map;
			Maze.wallTiles.release();
			map.collision = null;
			this.map = null;
		}
		spriteSheet.release();
		moverSprites.release();
	}

	public final void loadLevel(int index) throws IOException {
		for (int i = 0; i < 8; i++) {
			actors[i].active = false;
		}
		// Three bits per level come from a packed constant: level n takes bits 3n to 3n + 2,
		// giving a cap from 0 to 7.
		maxActive = 464930523 >> index * 3 & 7;
		spawnTimer = 0;
		level = index;
		score = 0;
		release();
		DataInputStream stream = levelLoader.openLevel(level);
		map = new Maze(this, stream);
		// The stream continues after the Maze's own data with the pellet count, then the pellet
		// rows, portals, markers, spawn area and target cell.
		pelletCount = stream.readUnsignedShort();
		pelletRows = new int[map.rowCount];
		// One int per row, where bit c marks a pellet in column c, so only the first 32 columns
		// can hold pellets.
		for (int i = 0; i < map.rowCount; i++) {
			pelletRows[i] = stream.readInt();
		}
		portalCount = stream.readByte();
		portalX1 = new byte[portalCount];
		portalY1 = new byte[portalCount];
		portalX2 = new byte[portalCount];
		portalY2 = new byte[portalCount];
		stream.readFully(portalX1);
		stream.readFully(portalY1);
		stream.readFully(portalX2);
		stream.readFully(portalY2);
		spawnCount = stream.readByte();
		spawnTypes = new byte[spawnCount];
		spawnX = new byte[spawnCount];
		spawnY = new byte[spawnCount];
		stream.readFully(spawnTypes);
		stream.readFully(spawnX);
		stream.readFully(spawnY);
		areaX = stream.readByte();
		areaY = stream.readByte();
		areaWidth = stream.readByte();
		areaHeight = stream.readByte();
		targetCellX = stream.readByte();
		targetCellY = stream.readByte();
		// Two bytes are read and not used.
		stream.readByte();
		stream.readByte();
		stream.close();
		levelLoader.release();
		bucketHeads = null;
		// One bucket per pixel row, because paint indexes by posY; bucketCount must be at least
		// the largest posY.
		bucketHeads = new int[map.bucketCount + 1];
		findPlayerStart();
	}

	/**
	 * Sets bit 1 << d for each open direction d: 4 up, 16 left, 64 right, 256 down.
	 */
	final int getDirectionMask(Mover mover, boolean targetOk, boolean allowBacktrack) {
		int mask = 0 | (canEnter(mover, 2, targetOk) ? 4 : 0);
		mask |= canEnter(mover, 4, targetOk) ? 16 : 0;
		mask |= canEnter(mover, 6, targetOk) ? 64 : 0;
		mask |= canEnter(mover, 8, targetOk) ? 256 : 0;
		// Drop the reverse direction unless backtracking is allowed
		if (!allowBacktrack && (mask & 1 << mover.direction) > 0) {
			// This happens only when the way ahead is open, so at a wall ahead the reverse stays
			// available. OR-ing then subtracting clears just that bit: facing left (4) removes 1
			// << 6.
			mask |= 1 << 10 - mover.direction;
			mask -= 1 << 10 - mover.direction;
		}
		return mask;
	}

	/**
	 * Tests the cell next to the mover's cell. Walls are collision values above 0, yet the target
	 * cell counts as open when targetOk. Any other direction value tests the mover's own cell.
	 */
	final boolean canEnter(Mover mover, int direction, boolean targetOk) {
		int cellX = mover.posX / 20;
		int cellY = mover.posY / 20;
		switch (direction) {
			case 2: {
				cellY--;
				break;
			}
			case 4: {
				cellX--;
				break;
			}
			case 6: {
				cellX++;
				break;
			}
			case 8: {
				cellY++;
			}
		}
		int index = cellY * map.width + cellX;
		if (map.collision[index] > 0) {
			if (targetCellX == cellX && targetCellY == cellY && targetOk) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Clears the power and bonus timers. The player becomes active in state 7 at the start cell's
	 * centre, facing left with step 4, and the view corner goes 6 cells left and 8 up of it. With
	 * no start marker the player is left unchanged.
	 */
	private void findPlayerStart() {
		powerTimer = 0;
		bonusTicks = 0;
		for (int i = 0; i < spawnCount; i++) {
			if (spawnTypes[i] == 3) {
				player.reset(7, spawnX[i] * 20 + 10, spawnY[i] * 20 + 10, 4);
				player.stepSize = 4;
				map.centerOn(spawnX[i] - 6, spawnY[i] - 8);
				return;
			}
		}
	}

	private boolean isPowerPelletAt(int x, int y) {
		for (int i = 0; i < spawnCount; i++) {
			if (spawnTypes[i] == 4 && spawnX[i] == x && spawnY[i] == y) {
				return true;
			}
		}
		return false;
	}

	public final void paint(Graphics graphics) {
		map.paint(graphics);
		// Screen position of cell 0,0: the sub-cell scroll minus the first visible cell, placed 20
		// pixels down below the HUD bar, with pellets drawn 2 pixels up and left.
		int originX = 0 + map.pixelX - map.cellX * 20 - 2;
		int originY = 20 + map.pixelY - map.cellY * 20;
		for (int row = 0; row < map.rowCount; row++) {
			int bits = pelletRows[row];
			int col = 0;
			int x = originX;
			int y = row * 20 + originY - 2;
			// The unsigned shift lets a set bit 31 still end the loop, which stops after the
			// highest set bit.
			for (; bits != 0; bits >>>= 1) {
				if ((bits & 1) != 0) {
					graphics.drawImage(spriteSheet.image(isPowerPelletAt(col, row) ? 1 : 0), x, y, Graphics.TOP | Graphics.LEFT);
				}
				col++;
				x += 20;
			}
		}
		if (bonusTicks >= 200) {
			for (int i = 0; i < spawnCount; i++) {
				if (spawnTypes[i] == 5) {
					// Shown at the first type 5 marker only, using row level * 20 of image 7.
					GameEngine.drawRegion(spriteSheet.image(7), originX + spawnX[i] * 20, originY + spawnY[i] * 20, 0, level * 20, 20, 20);
					break;
				}
			}
		}
		Stage self = this;
		int actorX = 0 + self.map.pixelX - self.map.cellX * 20 - 2;
		int actorY = 20 + self.map.pixelY - self.map.cellY * 20 + 5;
		for (int bucket = 0; bucket < self.bucketHeads.length; bucket++) {
			self.bucketHeads[bucket] = -1;
		}
		// Bucket movers by Y so lower ones are drawn on top
		for (int i = 0; i < 8; i++) {
			if (self.actors[i].active) {
				// Pushing onto the head makes the last slot pushed draw first within a row, so at
				// equal Y the lower slots, the player included, end up on top.
				self.actors[i].nextInBucket = self.bucketHeads[self.actors[i].posY];
				self.bucketHeads[self.actors[i].posY] = i;
			}
		}
		for (int bucket = 0; bucket < self.bucketHeads.length; bucket++) {
			for (int j = self.bucketHeads[bucket]; j >= 0; j = self.actors[j].nextInBucket) {
				if (self.actors[j].active) {
					self.actors[j].draw(actorX, actorY);
				}
			}
		}
		// Only on level 8: image 4 is drawn over the player and everything outside a 100-pixel
		// square around it is blacked out on the 240 by 320 screen.
		if ((0x100 & 1 << level) > 0) {
			int px = originX + player.posX;
			int py = originY + player.posY;
			graphics.drawImage(spriteSheet.image(4), px, py, Graphics.HCENTER | Graphics.VCENTER);
			graphics.setColor(0);
			if (px - 50 > 0) {
				graphics.fillRect(0, 0, px - 50, 320);
			}
			if (px + 50 < 240) {
				graphics.fillRect(px + 50, 0, 240 - px - 50, 320);
			}
			if (py - 50 > 0) {
				graphics.fillRect(0, 0, 240, py - 50);
			}
			if (py + 50 < 320) {
				graphics.fillRect(0, py + 50, 240, 320 - py - 50);
			}
		}
		Graphics hudCanvas = graphics;
		Stage self1 = this;
		hudCanvas.setColor(0);
		hudCanvas.fillRect(0, 0, 240, 20);
		if (self1.powerTimer > 0) {
			int flash = self1.powerTimer % 50;
			hudCanvas.drawImage(self1.spriteSheet.image(18), 183 - flash, 1, Graphics.TOP | Graphics.LEFT);
			// The bar shows the remaining share of the full duration 200 - 10 * level in 50
			// pixels. On level 2 the duration is 180 ticks, so with 90 left the bar is 25 and the
			// last 25 pixels are blacked out.
			int bar = self1.powerTimer * 50 / (200 - 10 * self1.level);
			hudCanvas.setColor(0);
			hudCanvas.fillRect(183, 1, 50 - bar, 3);
			// Shows image 20 for 3 of every 8 ticks and 21 otherwise; without power it is image 20
			// steadily.
			hudCanvas.drawImage(self1.spriteSheet.image((self1.powerTimer & 7) < 3 ? 20 : 21), 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			hudCanvas.drawImage(self1.spriteSheet.image(20), 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		// Lives glyph taken from column 0 of hudImage, one 8 by 14 cell per value.
		GameEngine.drawRegion(self1.hudImage, 34, 5, 0, 14 * self1.lives, 8, 14);
		GameScreen.drawNumber(hudCanvas, self1.hudImage, 206, 5, self1.pelletCount, 3, true, Graphics.TOP | Graphics.LEFT, 9, 14);
		GameScreen.drawNumber(hudCanvas, self1.hudImage, 109, 5, self1.score, 0, false, Graphics.TOP | Graphics.LEFT, 8, 14);
	}

	/**
	 * With no lives left, switches to screen 19. Otherwise it takes a life and clears every slot
	 * (findPlayerStart reactivates the player). It sets the chaser cap to 3 instead of the level's
	 * value and restarts the spawn timer before screen 16.
	 */
	final void loseLife() {
		if (lives == 0) {
			GameScreen.setNextScreen(19);
			return;
		}
		lives--;
		for (int i = 0; i < 8; i++) {
			actors[i].active = false;
		}
		maxActive = 3;
		spawnTimer = 0;
		findPlayerStart();
		GameScreen.setNextScreen(16);
	}

	public final void update() {
		bonusTicks++;
		Stage self = this;
		int count = 0;
		for (int i = 1; i < 8; i++) {
			// Counts movers in slots 1 to 7 whose state is 1 to 6.
			if (self.actors[i].active && (self.actors[i].state >= 2 && self.actors[i].state < 7 || self.actors[i].state == 1)) {
				count++;
			}
		}
		spawn:
		{
			if (self.spawnTimer == 0) {
				if (count >= self.maxActive) {
					break spawn;
				}
				Stage self1 = self;
				// Takes the first free slot from 0; slot 0 is the player, normally active.
				int i = 0;
				Mover free;
				while (true) {
					if (i >= 8) {
						free = null;
						break;
					}
					if (!self1.actors[i].active) {
						free = self1.actors[i];
						break;
					}
					i++;
				}
				Mover free1 = free;
				if (free != null) {
					// New chasers start at a random cell of the spawn area, at its centre, facing
					// down.
					int cellX = self.areaX + GameEngine.random(0, self.areaWidth - 1);
					int cellY = self.areaY + GameEngine.random(0, self.areaHeight - 1);
					self.spawnCycle++;
					self.spawnCycle %= 5;
					free1.reset(2 + self.spawnCycle, cellX * 20 + 10, cellY * 20 + 10, 8);
				}
			}
			self.spawnTimer++;
			if (self.spawnTimer >= 64) {
				self.spawnTimer = 0;
			}
		}
		for (int i = 0; i < 8; i++) {
			if (actors[i].active) {
				actors[i].think();
			}
		}
		Stage self1 = this;
		if (player.stunned != 1) {
			for (int i = 1; i < 8; i++) {
				// Uses 10 by 10 boxes centred on each mover and is skipped while the player is
				// hit. Only the first overlapping slot counts, whatever its state. A fleeing one
				// is eaten for 500 points once, and a chaser hits the player, which think then
				// animates falling.
				if (self1.actors[i].active && GameEngine.overlaps(self1.player.posX - 5, self1.player.posY - 5, 10, 10, self1.actors[i].posX - 5, self1.actors[i].posY - 5, 10, 10)) {
					Mover actor = self1.actors[i];
					Stage self2 = self1;
					switch (actor.state) {
						case 1: {
							if (actor.stunned != 1) {
								actor.stunned = 1;
								self2.score += 500;
							}
							break;
						}
						case 2:
						case 3:
						case 4:
						case 5:
						case 6: {
							self2.player.stunned = 1;
							self2.player.tick = 0;
							self2.player.frame = 2;
							self2.player.direction = 8;
							GameEngine.playSound(GameScreen.hitSound);
							break;
						}
					}
					break;
				}
			}
		}
		if (powerTimer > 0) {
			powerTimer--;
			// Fleeing movers not yet eaten go back to chaser states; eaten ones stay in state 1
			// until they reach the target.
			if (powerTimer <= 0) {
				for (int i = 1; i < 8; i++) {
					if (actors[i].active && actors[i].state == 1 && actors[i].stunned == 0) {
						spawnCycle++;
						spawnCycle %= 5;
						actors[i].state = 2 + spawnCycle;
					}
				}
			}
		}
		Stage self2 = this;
		if (player.isOnGrid()) {
			int cellX = self2.player.posX / 20;
			int cellY = self2.player.posY / 20;
			// The bonus cell counts only after 200 updates. Taking it sets bonusTicks to 0, which
			// hides it again.
			if (self2.bonusTicks >= 200) {
				for (int i = 0; i < self2.spawnCount; i++) {
					if (self2.spawnTypes[i] == 5 && self2.spawnX[i] == cellX && cellY == self2.spawnY[i]) {
						self2.bonusTicks = 0;
						self2.score += 600;
					}
				}
			}
			// Clears the pellet bit. A power pellet sets the timer to 200 - 10 * level, scores 100
			// and turns chasers to state 1; a plain pellet scores 10.
			if ((self2.pelletRows[cellY] & 1 << cellX) != 0) {
				self2.pelletRows[cellY] -= 1 << cellX;
				self2.pelletCount--;
				if (self2.isPowerPelletAt(cellX, cellY)) {
					self2.powerTimer = 200 - 10 * self2.level;
					self2.score += 100;
					for (int i = 1; i < 8; i++) {
						if (self2.actors[i].active && self2.actors[i].state >= 2 && self2.actors[i].state < 7) {
							self2.actors[i].state = 1;
						}
					}
				} else {
					self2.score += 10;
				}
				if (self2.pelletCount <= 0) {
					// The count is clamped to 0 before the level-clear screen.
					self2.pelletCount = 0;
					GameEngine.playSound(GameScreen.clearSound);
					GameScreen.setNextScreen(21);
				}
			}
		}
		Stage self3 = this;
		int warped;
		portal:
		{
			// Checked only at a cell centre. Standing on either endpoint moves the player to the
			// other's centre, and the first matching portal wins.
			if (player.isOnGrid()) {
				int cellX = self3.player.posX / 20;
				int cellY = self3.player.posY / 20;
				for (int i = 0; i < self3.portalCount; i++) {
					if (cellX == self3.portalX1[i] && cellY == self3.portalY1[i]) {
						self3.player.posX = self3.portalX2[i] * 20 + 10;
						self3.player.posY = self3.portalY2[i] * 20 + 10;
						warped = 1;
						break portal;
					}
					if (cellX == self3.portalX2[i] && cellY == self3.portalY2[i]) {
						self3.player.posX = self3.portalX1[i] * 20 + 10;
						self3.player.posY = self3.portalY1[i] * 20 + 10;
						warped = 1;
						break portal;
					}
				}
			}
			warped = 0;
		}
		if (warped != 0) {
			// After a warp the view jumps so the player sits 6 cells right and 8 down of the view
			// corner, as at level start.
			int cellX = player.posX / 20 - 6;
			int cellY = player.posY / 20 - 8;
			map.centerOn(cellX, cellY);
		} else {
			int playerX = player.posX;
			int playerY = player.posY;
			int step = player.stepSize;
			int baseY = playerY;
			int baseX = playerX;
			Stage self4 = this;
			int screenX = baseX + self4.map.pixelX - self4.map.cellX * 20;
			int screenY = baseY + self4.map.pixelY - self4.map.cellY * 20;
			// Scroll the map to keep the player inside the central window
			if (screenX < 104) {
				Maze map = self4.map;
				int delta = Math.min(104 - screenX, step);
				Maze alias = map;
				map.pixelX += delta;
				if (alias.pixelX > 0) {
					if (alias.cellX > 0) {
						alias.scrollX(-1);
						alias.pixelX -= 20;
					} else {
						alias.pixelX = 0;
					}
				}
			}
			if (screenX >= 136) {
				Maze map = self4.map;
				int delta = Math.min(screenX - 136, step);
				Maze alias = map;
				map.pixelX -= delta;
				if (alias.pixelX <= -20) {
					// The view scrolls right only while cellX + 13 is inside the map width; beyond
					// that pixelX is pinned at -20.
					if (alias.cellX + 13 < alias.width) {
						alias.scrollX(1);
						alias.pixelX += 20;
					} else {
						alias.pixelX = -20;
					}
				}
			}
			if (screenY < 126) {
				Maze map = self4.map;
				int delta = Math.min(126 - screenY, step);
				Maze alias = map;
				map.pixelY += delta;
				if (alias.pixelY > 0) {
					if (alias.cellY > 0) {
						alias.scrollY(-1);
						alias.pixelY -= 20;
					} else {
						alias.pixelY = 0;
					}
				}
			}
			if (screenY >= 174) {
				Maze map = self4.map;
				int delta = Math.min(screenY - 174, step);
				Maze alias = map;
				map.pixelY -= delta;
				if (alias.pixelY <= -20) {
					// Rows work the same way with a limit of 16 rows.
					if (alias.cellY + 16 < alias.rowCount) {
						alias.scrollY(1);
						alias.pixelY += 20;
					} else {
						alias.pixelY = -20;
					}
				}
			}
		}
	}
}
