/** The shared pack 't': images 0-9 are the maze's wall tiles, one per level, and 10 the title picture. */
final class SharedSprites {
	static Resources sprites;

	static void load() {
		sprites = new Resources('t', 11, 11);
		Maze.wallTiles = sprites;
	}
}
