/*
 * STAND-IN for the phone's messaging network, which is not rebuilt here. MicroEmulator opens an
 * "sss://" address through the class org.microemu.cldc.sss.Connection. This one "delivers" a text
 * message by printing its address and text on standard output; an address with no number is
 * refused, as a network refuses it. Nothing is received.
 */
package org.microemu.cldc.sss;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection
{
	private static final String SCHEME = "sss://";

	private String _address;

	public javax.microedition.io.Connection open(String pName) throws IOException {
		Connection connection = new Connection();
		connection._address = pName;
		return connection;
	}

	public Message newMessage(String pType) {
		return newMessage(pType, _address);
	}

	public Message newMessage(String pType, String pAddress) {
		if (! TEXT_MESSAGE.equals(pType)) {
			throw new IllegalArgumentException("only text messages: " + pType);
		}
		Text message = new Text();
		message.setAddress(pAddress);
		return message;
	}

	public int numberOfSegments(Message pMessage) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("receiving is not supported");
	}

	public void send(Message pMessage) throws IOException {
		String address = pMessage.getAddress();
		String number = address == null || ! address.startsWith(SCHEME) ? "" : address.substring(SCHEME.length());
		if (number.startsWith("+")) {
			number = number.substring(1);
		}
		if (number.length() == 0) {
			throw new IOException("no number in " + address);
		}
		System.out.println(address + " " + ((TextMessage) pMessage).getPayloadText());
	}

	public void setMessageListener(MessageListener pListener) throws IOException {
		throw new IOException("receiving is not supported");
	}

	public void close() { }

	private static final class Text implements TextMessage
	{
		private String _address;
		private String _text;

		public String getAddress() {
			return _address;
		}

		public void setAddress(String pAddress) {
			_address = pAddress;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return _text;
		}

		public void setPayloadText(String pText) {
			_text = pText;
		}
	}
}
