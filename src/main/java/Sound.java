import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A sound clip: 0 game music, 1 title music, 2 the wheel's spin and launch, 3 level
 * cleared, 4 player hit. Each is the MIDI resource /sound<id>.mid; GameEngine plays them.
 */
final class Sound {
	/** Null when the clip could not be loaded: the game then goes on silent. */
	Player player;

	Sound(int id) {
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream("/sound" + id + ".mid"), "audio/midi");
			player.realize();
		} catch (Exception e) {
			player = null;
		}
	}
}
