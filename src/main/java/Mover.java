/*
 * Each instance is one actor on a maze of 20-pixel cells, with positions kept in pixels, so an
 * actor sits on a cell centre exactly when both coordinates are 10 modulo 20. The owning Stage
 * calls think once per update for each active actor. For the non-player states, think picks a
 * stepSize and, only at a centre, a new heading through turn, using the Stage's wall masks.
 * advance then moves the actor, asking Stage.canEnter only at centres, so actors travel from
 * centre to centre. draw resolves state, direction and frame through the static tables, which
 * readTiles and readAnimTable must fill before any actor is drawn.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Mover {
	int posX;
	int posY;
	/**
	 * Offset added to the first frame slot of the current state and direction. Most states toggle
	 * it between 0 and 1, while 2 is shown for an eaten or hit actor and the player's fall counts
	 * it up to 5.
	 */
	int frame;
	/**
	 * Kept at 0 or 1 by masking, so frame advances on every second update.
	 */
	int tick;
	/**
	 * Heading: 2 up, 4 left, 6 right, 8 down. The reverse of d is 10 - d, and its bit in a
	 * direction mask is 1 << d.
	 */
	int direction;
	/**
	 * Pixels moved per advance. The values set here (2, 4, 5, 10) all divide 20, which keeps the
	 * actor landing exactly on cell centres where isOnGrid turns true.
	 */
	int stepSize;
	/**
	 * Behaviour selector used by think: 7 is the player, 2 to 6 chase, and 1 moves away from the
	 * player.
	 */
	int state;
	/**
	 * Set to 1 when the player eats a state 1 actor or when a chaser catches the player; reset
	 * clears it.
	 */
	int stunned;
	boolean active;
	/** Index of the next mover in the same draw-order bucket, or -1. */
	int nextInBucket;
	/**
	 * Only read for the player in state 7, which stays in place while this is false.
	 */
	boolean moving;
	private int index;
	private Stage board;
	/** Number of clip entries per image. */
	private static byte[] clipsPerImage;
	/** Start index of each image's entries in the clip tables. */
	private static short[] firstClip;
	/** Total number of clip entries. */
	private static int clipCount;
	/** Source rectangle of each clip entry: x, y, width and height. */
	private static byte[] clipX;
	private static byte[] clipY;
	private static byte[] clipWidth;
	private static byte[] clipHeight;
	/** Total number of animation frame slots. */
	private static int frameCount;
	/** Image index for each frame slot. */
	private static byte[] frameImages;
	/** Clip entry within the image for each frame slot. */
	private static byte[] frameClips;
	/** Draw X offset for each frame slot. */
	private static byte[] frameDx;
	/** Draw Y offset for each frame slot. */
	private static byte[] frameDy;
	/** First frame slot for each state and direction. */
	private static short[] animTable;

	/**
	 * Starts inactive; the Stage activates it through reset.
	 */
	public Mover(Stage board, int i) {
		this.board = board;
		index = i;
		active = false;
	}

	/**
	 * Activates the mover with the given state, position and direction
	 * and clears its movement and animation counters.
	 */
	final void reset(int state, int x, int y, int direction) {
		active = true;
		this.state = state;
		posX = x;
		posY = y;
		this.direction = direction;
		stepSize = 0;
		frame = 0;
		tick = 0;
		stunned = 0;
		moving = false;
	}

	final void draw(int sx, int sy) {
		Resources cache = board.moverSprites;
		// Four animTable entries per state, in the order up, left, right, down. For example, state
		// 7 facing left (4) reads entry 28 + 2 - 1 = 29, and frame is added to that to get the
		// slot. The slot names an image and a clip within it; firstClip of the image plus that
		// clip gives the rectangle entry, read unsigned, while the slot's signed offsets shift the
		// draw point.
		int frameSlot = animTable[(state << 2) + (direction >> 1) - 1] + frame;
		int x = posX + sx;
		int y = posY + sy;
		int px = x;
		int slot = frameSlot;
		Resources tileRes = cache;
		byte image = frameImages[slot];
		int entry = frameClips[slot] & 0xff;
		int clip = firstClip[image] + entry;
		GameEngine.drawRegion(tileRes.image(image), px + frameDx[slot], y + frameDy[slot], clipX[clip] & 0xff, clipY[clip] & 0xff, clipWidth[clip] & 0xff, clipHeight[clip] & 0xff);
	}

	final boolean isOnGrid() {
		// Negative coordinates give negative remainders, so they never count as a centre.
		if (posX % 20 == 10 && posY % 20 == 10) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * At a centre the neighbouring cell must be enterable, or the actor stays put. Between centres
	 * it keeps going, because it already left a centre that allowed the move. targetOk lets the
	 * target cell count as open.
	 */
	private void advance(boolean targetOk) {
		if (isOnGrid() && !board.canEnter(this, direction, targetOk)) {
			return;
		}
		switch (direction) {
			case 2: {
				posY -= stepSize;
				return;
			}
			case 4: {
				posX -= stepSize;
				return;
			}
			case 6: {
				posX += stepSize;
				break;
			}
			case 8: {
				posY += stepSize;
			}
		}
	}

	/**
	 * At a centre, newDir must lead into an open cell. A reversal along the current axis takes
	 * effect anywhere, but a perpendicular turn only at a centre, so between centres the actor
	 * ignores it and keeps its heading.
	 */
	final void turn(int newDir, boolean targetOk) {
		boolean onGrid;
		if ((onGrid = isOnGrid()) && !board.canEnter(this, newDir, targetOk)) {
			return;
		}
		switch (newDir) {
			case 2:
			case 8: {
				if (direction == 2 || direction == 8) {
					direction = newDir;
				} else if (onGrid) {
					direction = newDir;
				}
				return;
			}
			case 4:
			case 6: {
				if (direction == 4 || direction == 6) {
					direction = newDir;
				} else if (onGrid) {
					direction = newDir;
				}
			}
		}
	}

	/**
	 * Per-frame movement and animation update, chosen by the mover's state.
	 */
	public final void think() {
		switch (state) {
			// State 1. While stunned is 0, the actor moves at 2 pixels and prefers directions away
			// from the player. Once eaten (stunned 1), it shows frame 2 and runs at 10 pixels back
			// to the target cell, where it goes inactive. Neither branch moves while the player is
			// hit.
			case 1: {
				Mover self = this;
				if (stunned == 1) {
					self.frame = 2;
					if (self.board.player.stunned != 1) {
						if (self.isOnGrid()) {
							Mover self1 = self;
							self.stepSize = 10;
							int cellX = self1.posX / 20;
							int cellY = self1.posY / 20;
							if (self1.board.targetCellX == cellX && self1.board.targetCellY == cellY) {
								self1.active = false;
								self1.stepSize = 0;
							} else {
								// The target cell counts as open here so the eaten actor can step
								// into it.
								int mask = self1.board.getDirectionMask(self1, true, false);
								int diagMask = 0;
								// Each condition adds the two directions toward the target; a
								// target right of and below the actor gives 320 = 64 (right) | 256
								// (down). axisMask holds the single straight direction when the
								// target shares a row or column. An open straight direction wins,
								// then the open quadrant directions, and otherwise any open
								// direction.
								if (self1.board.targetCellX >= cellX && self1.board.targetCellY >= cellY) {
									diagMask = 320;
								}
								if (self1.board.targetCellX >= cellX && self1.board.targetCellY <= cellY) {
									diagMask |= 68;
								}
								if (self1.board.targetCellX <= cellX && self1.board.targetCellY >= cellY) {
									diagMask |= 272;
								}
								if (self1.board.targetCellX <= cellX && self1.board.targetCellY <= cellY) {
									diagMask |= 20;
								}
								int axisMask = 0;
								if (self1.board.targetCellX == cellX && self1.board.targetCellY > cellY) {
									axisMask = 256;
								}
								if (self1.board.targetCellX == cellX && self1.board.targetCellY < cellY) {
									axisMask |= 4;
								}
								if (self1.board.targetCellX < cellX && self1.board.targetCellY == cellY) {
									axisMask |= 16;
								}
								if (self1.board.targetCellX > cellX && self1.board.targetCellY == cellY) {
									axisMask |= 64;
								}
								if ((mask & axisMask) > 0) {
									mask = axisMask;
								} else if ((mask & diagMask) > 0) {
									mask &= diagMask;
								}
								if (mask > 0) {
									int dir;
									// Bit 0 is never set in a direction mask, so the first test
									// always fails. The loop then draws random even directions
									// until it finds one whose bit is in mask, which is why mask
									// must be non-zero first.
									for (dir = 0; (mask & 1 << dir) == 0; dir = GameEngine.random(3) + 1 << 1) {
									}
									self1.turn(dir, true);
								}
							}
						}
						self.advance(true);
						break;
					}
				} else {
					self.tick++;
					self.tick &= 1;
					if (self.tick == 0) {
						self.frame++;
						self.frame &= 1;
					}
					if (self.board.player.stunned != 1) {
						if (self.isOnGrid()) {
							Mover self1 = self;
							self.stepSize = 2;
							// Backtracking is allowed here, so a fleeing actor may reverse.
							int mask = self1.board.getDirectionMask(self1, false, true);
							int playerMask = 0;
							// These masks point away from the player: a player to the right and
							// below gives 20 = 4 (up) | 16 (left). If no open direction leads
							// away, mask keeps every open direction.
							if (self1.board.player.posX >= self1.posX && self1.board.player.posY >= self1.posY) {
								playerMask = 20;
							}
							if (self1.board.player.posX >= self1.posX && self1.board.player.posY <= self1.posY) {
								playerMask |= 272;
							}
							if (self1.board.player.posX <= self1.posX && self1.board.player.posY >= self1.posY) {
								playerMask |= 68;
							}
							if (self1.board.player.posX <= self1.posX && self1.board.player.posY <= self1.posY) {
								playerMask |= 320;
							}
							if ((mask & playerMask) > 0) {
								mask &= playerMask;
							}
							if (mask > 0) {
								int dir;
								for (dir = 0; (mask & 1 << dir) == 0; dir = GameEngine.random(3) + 1 << 1) {
								}
								self1.turn(dir, false);
							}
						}
						self.advance(false);
					}
				}
				return;
			}
			// Player. When hit, frame climbs every second update, and once it reaches 5 the game
			// moves to screen 22. Otherwise it walks only while moving is set.
			case 7: {
				Mover self = this;
				if (stunned == 1) {
					self.tick++;
					self.tick &= 1;
					if (self.tick == 0) {
						if (self.frame >= 5) {
							GameScreen.setNextScreen(22);
							break;
						} else {
							self.frame++;
							break;
						}
					}
				} else if (self.moving) {
					self.tick++;
					self.tick &= 1;
					if (self.tick == 0) {
						self.frame++;
						self.frame &= 1;
					}
					if (self.isOnGrid()) {
						// Speed changes only at centres, so the player stays on the cell grid. It
						// is 4 pixels, or 5 when GameEngine.getRecord(788, 7) is positive or
						// stunned holds a value other than 0 (it cannot be 1 in this branch).
						self.stepSize = GameEngine.getRecord(788, 7) <= 0 && self.stunned == 0 ? 4 : 5;
					}
					self.advance(false);
				}
				return;
			}
			// Chasers. Inside the spawn area, tested in cells, they head for the target cell,
			// fixing x before y, with the target counted as open so they can pass it. Outside the
			// area they chase the player and may not reverse unless blocked ahead.
			case 2:
			case 3:
			case 4:
			case 5:
			case 6: {
				tick++;
				tick &= 1;
				if (tick == 0) {
					frame++;
					frame &= 1;
				}
				if (board.player.stunned != 1) {
					if (GameEngine.inArea(this.posX / 20, posY / 20, board.areaX, board.areaY, board.areaWidth, board.areaHeight)) {
						Mover self = this;
						stepSize = 4;
						if (self.isOnGrid()) {
							int cellX = self.posX / 20;
							int cellY = self.posY / 20;
							if (cellX < self.board.targetCellX) {
								self.turn(6, true);
							} else if (cellX > self.board.targetCellX) {
								self.turn(4, true);
							} else if (cellY < self.board.targetCellY) {
								self.turn(8, true);
							} else if (cellY > self.board.targetCellY) {
								self.turn(2, true);
							}
						}
						self.advance(true);
					} else {
						Mover self = this;
						if (isOnGrid()) {
							Mover self1 = self;
							self.stepSize = 4;
							int mask = self1.board.getDirectionMask(self1, false, false);
							// These point toward the player: a player to the right and below gives
							// 320 (right | down). axisMask is set only when the player shares the
							// exact pixel column or row.
							int diagMask = 0;
							if (self1.board.player.posX >= self1.posX && self1.board.player.posY >= self1.posY) {
								diagMask = 320;
							}
							if (self1.board.player.posX >= self1.posX && self1.board.player.posY <= self1.posY) {
								diagMask |= 68;
							}
							if (self1.board.player.posX <= self1.posX && self1.board.player.posY >= self1.posY) {
								diagMask |= 272;
							}
							if (self1.board.player.posX <= self1.posX && self1.board.player.posY <= self1.posY) {
								diagMask |= 20;
							}
							int axisMask = 0;
							if (self1.board.player.posX == self1.posX && self1.board.player.posY > self1.posY) {
								axisMask = 256;
							}
							if (self1.board.player.posX == self1.posX && self1.board.player.posY < self1.posY) {
								axisMask |= 4;
							}
							if (self1.board.player.posX < self1.posX && self1.board.player.posY == self1.posY) {
								axisMask |= 16;
							}
							if (self1.board.player.posX > self1.posX && self1.board.player.posY == self1.posY) {
								axisMask |= 64;
							}
							if ((mask & axisMask) > 0) {
								mask = axisMask;
							} else if ((mask & diagMask) > 0) {
								mask &= diagMask;
							}
							if (mask > 0) {
								int dir;
								for (dir = 0; (mask & 1 << dir) == 0; dir = GameEngine.random(3) + 1 << 1) {
								}
								self1.turn(dir, false);
							}
						}
						self.advance(false);
					}
				}
			}
		}
	}

	/**
	 * Layout: a byte image count and one clip-count byte per image. Then an unsigned short clip
	 * count followed by its x, y, width and height arrays, one after another. Last, an unsigned
	 * short frame count followed by its image, clip, dx and dy arrays.
	 */
	static void readTiles(DataInputStream stream) throws IOException {
		byte count;
		clipsPerImage = new byte[count = stream.readByte()];
		firstClip = new short[count];
		stream.readFully(clipsPerImage);
		short offset = 0;
		// Running sums give each image's first clip entry: counts 3, 5, 2 give starts 0, 3, 8.
		for (int i = 0; i < count; i++) {
			firstClip[i] = offset;
			offset += 0xFF & clipsPerImage[i];
		}
		clipX = new byte[clipCount = stream.readUnsignedShort()];
		clipY = new byte[clipCount];
		clipWidth = new byte[clipCount];
		clipHeight = new byte[clipCount];
		stream.readFully(clipX);
		stream.readFully(clipY);
		stream.readFully(clipWidth);
		stream.readFully(clipHeight);
		frameImages = new byte[frameCount = stream.readUnsignedShort()];
		frameClips = new byte[frameCount];
		frameDx = new byte[frameCount];
		frameDy = new byte[frameCount];
		stream.readFully(frameImages);
		stream.readFully(frameClips);
		stream.readFully(frameDx);
		stream.readFully(frameDy);
	}

	/**
	 * Reads 32 big-endian shorts, four per state for states 0 to 7. Each is the first frame slot
	 * that draw uses.
	 */
	static void readAnimTable(DataInputStream stream) throws IOException {
		animTable = new short[32];
		for (int i = 0; i < 32; i++) {
			animTable[i] = stream.readShort();
		}
	}
}
