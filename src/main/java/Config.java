/** Settings the pages share. */
final class Config {
	/** The chosen row of the more-games page; its callers reset it to 0. */
	static int scroll;
}
