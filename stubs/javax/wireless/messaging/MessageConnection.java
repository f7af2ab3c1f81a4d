// Stand-in for the phone's messaging API (JSR 120), which no registry serves: only what Renderer calls.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/** What Connector.open("sms://" + number) gives on a phone that can send SMS. */
public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message message) throws IOException;
}
