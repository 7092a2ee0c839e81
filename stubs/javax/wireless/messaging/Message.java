// Stand-in for JSR-120 javax.wireless.messaging.Message (no registry serves JSR-120).
package javax.wireless.messaging;

public interface Message {

	/** The destination, e.g. "sms://+5550100". */
	String getAddress();
}
