package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Test code only: MicroEmulator's Connector looks this class up for "sms://". While a test sets
 * paid, the SMS goes through (and is kept in sent); otherwise the host has no SMS, as without it.
 */
public class Connection implements ConnectionImplementation, MessageConnection {
	public static boolean paid;
	public static String sent;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		if (!paid) {
			throw new ConnectionNotFoundException(name);
		}
		sent = name;
		return this;
	}

	public Message newMessage(String type) {
		return new TextMessage() {
			public void setPayloadText(String text) {
				sent += " " + text;
			}
		};
	}

	public void send(Message message) {
	}

	public void close() {
	}
}
