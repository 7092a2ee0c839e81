// Stand-in for JSR-120 javax.wireless.messaging.MessageConnection (opened as Connector.open("sms://..")).
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	/** type "text" gives a TextMessage addressed to the connection's URL. */
	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
