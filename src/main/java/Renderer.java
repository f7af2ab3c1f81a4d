import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The game's own full-screen page for its offers and the more-games list; while active > 0
 * GameScreen hands every frame to paint. Its texts come first in the 'r' pack: for each offer
 * 1-8 the description (lines split by '\n'), the SMS number and the SMS text, all UTF; then a
 * byte count of more-games entries, each a UTF name and a UTF address.
 */
public final class Renderer {
	static int active;
	/** 0 the offer page; 6 the more-games page; 262 (256 | 6) the same page, closing it exits. */
	int mode;
	private final GameScreen game;
	private int offer;
	/** Set when an offer's SMS failed: the page says so and closes on a key. */
	private boolean unpaid;
	private String[] descriptions = new String[9];
	private String[] numbers = new String[9];
	private String[] messages = new String[9];
	private String[] names;
	private String[] addresses;

	public Renderer(GameScreen game) {
		this.game = game;
	}

	void load(Resources res) throws IOException {
		DataInputStream in = res.input();
		for (int i = 1; i <= 8; i++) {
			descriptions[i] = in.readUTF();
			numbers[i] = in.readUTF();
			messages[i] = in.readUTF();
		}
		names = new String[in.readByte()];
		addresses = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = in.readUTF();
			addresses[i] = in.readUTF();
		}
	}

	static void setActive(int value) {
		active = value;
	}

	/** Shows the plain page of offer id. */
	void open(int id, boolean a, boolean b) {
		offer = id;
		mode = 0;
		unpaid = false;
		setActive(1);
	}

	void paint(Graphics g) {
		GameEngine.clearScreen(0);
		if (mode == 0) {
			paintOffer(g);
		} else {
			paintList(g);
		}
	}

	private void paintOffer(Graphics g) {
		int key = GameEngine.key;
		g.setColor(0xffffff);
		int y = 90;
		String text = descriptions[offer];
		for (int start = 0, end; start <= text.length(); start = end + 1, y += 20) {
			end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			g.drawString(text.substring(start, end), 120, y, Graphics.TOP | Graphics.HCENTER);
		}
		if (unpaid) {
			g.setColor(0xff4040);
			g.drawString("发送失败,未能开通", 120, y + 20, Graphics.TOP | Graphics.HCENTER);
			GameScreen.drawFooterRight("返回", 0xffff00);
			if (key != GameEngine.NO_KEY) {
				setActive(0);
			}
			return;
		}
		GameScreen.drawFooterLeft("确认", 0xffff00);
		GameScreen.drawFooterRight("返回", 0xffff00);
		switch (key) {
		case -6:case -5:case 53:
			if (send(numbers[offer], messages[offer])) {
				setActive(0);
				game.onMenuSelect(offer);
			} else {
				unpaid = true;
			}
			break;
		case -7:
			setActive(0);
			break;
		}
	}

	/** Sends one SMS; true only when the phone took it. */
	private static boolean send(String number, String text) {
		MessageConnection c = null;
		try {
			c = (MessageConnection) Connector.open("sms://" + number);
			TextMessage m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
			m.setPayloadText(text);
			c.send(m);
			return true;
		} catch (Throwable e) {
			return false;
		} finally {
			try {
				if (c != null) {
					c.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private void paintList(Graphics g) {
		switch (GameEngine.key) {
		case -1:case 50:
			Config.scroll = GameEngine.prevIndex(Config.scroll, names.length, true);
			break;
		case -2:case 56:
			Config.scroll = GameEngine.nextIndex(Config.scroll, names.length, true);
			break;
		case -6:case -5:case 53:
			try {
				GameEngine.midlet.platformRequest(addresses[Config.scroll]);
			} catch (Exception e) {
			}
			break;
		case -7:
			if ((mode & 256) != 0) {
				GameScreen.recordExit(mode);
				GameEngine.running = false;
				GameEngine.midlet.notifyDestroyed();
			} else {
				setActive(0);
			}
			return;
		}
		g.setColor(0xffff00);
		g.drawString("更多游戏", 120, 40, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < names.length; i++) {
			g.setColor(i == Config.scroll ? 0xffff00 : 0xffffff);
			g.drawString(names[i], 120, 80 + i * 24, Graphics.TOP | Graphics.HCENTER);
		}
		GameScreen.drawFooterLeft("进入", 0xffffff);
		GameScreen.drawFooterRight((mode & 256) != 0 ? "退出" : "返回", 0xffffff);
	}
}
