package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class TraceAlert {
	private static StringBuffer traceBuffer = new StringBuffer();

	/**
	 * Shows the collected traces in an alert that stays until dismissed.
	 */
	public static void showTraceAlert(MIDlet mid){

		// Shows the buffer as it is now; later appends don't change this alert.
		Alert traceAlert = new Alert(
			"TRACEs",
			traceBuffer.toString(),
			null,
			AlertType.INFO
		);
		traceAlert.setTimeout(Alert.FOREVER);
		Display.getDisplay(mid).setCurrent(traceAlert);
	}
}
