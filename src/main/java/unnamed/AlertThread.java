/*
 * Applies the stored message, type and timeout to the alert on the thread that runs it, then shows
 * it.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Shows an alert from its own thread.
 */
final class AlertThread implements Runnable
{
    private final Alert alert;
    private final int timeout;
    private final String message;
    private final AlertType type;
    private final Displayable next;
    private final Display display;

    AlertThread(Alert alert, int timeout, boolean resetFullScreen, String message, AlertType type, Displayable next, Display display)
    {
        this.alert = alert;
        this.timeout = timeout;
        this.message = message;
        this.type = type;
        this.next = next;
        this.display = display;
    }

    public final void run()
    {
        alert.setString(message);
        alert.setType(type);
        alert.setTimeout(timeout);
        
        // Without a next displayable, the display returns to whatever was current before the alert
        // once it is dismissed; with one, that displayable follows the alert.
        if (next == null)
        {
            display.setCurrent(alert);
        }
        else
        {
            display.setCurrent(alert, next);
        }
    }
}
