import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The class the phone starts: it shows the game's canvas, whose thread runs the game. */
public final class GameMIDlet extends MIDlet {
	protected void startApp() {
		if (GameEngine.midlet == null) {
			Display.getDisplay(this).setCurrent(new GameEngine(this));
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		GameEngine.running = false;
	}
}
