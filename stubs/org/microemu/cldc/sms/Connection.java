// Stand-in for the JSR-120 "sms:" protocol under MicroEmulator, whose ConnectorImpl opens a scheme by
// instantiating org.microemu.cldc.<scheme>.Connection and calling ConnectionImplementation.openConnection.
// send() appends "address<TAB>text" to the file named by system property "jmmobile.sms.out",
// or prints that line to System.out when the property is absent.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
	private String url;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		Connection c = new Connection();
		c.url = name;
		return c;
	}

	public Message newMessage(String type) {
		return new Text(url);
	}

	public void send(Message msg) throws IOException {
		String line = msg.getAddress() + "\t" + ((TextMessage) msg).getPayloadText();
		String file = System.getProperty("jmmobile.sms.out");
		if (file == null) {
			System.out.println(line);
			return;
		}
		OutputStream out = new FileOutputStream(file, true);
		try {
			out.write((line + "\n").getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	public void close() {
	}

	private static final class Text implements TextMessage {
		private String address;
		private String text;

		Text(String address) {
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		public void setPayloadText(String data) {
			text = data;
		}

		public String getPayloadText() {
			return text;
		}
	}
}
