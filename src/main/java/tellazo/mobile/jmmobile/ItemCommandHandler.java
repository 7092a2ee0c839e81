/*
 * Reacts to item commands: on the address field, History shows the history list and any other
 * command opens the typed URL on a new thread; on any other item, that item's text is copied into
 * the address field.
 */
package tellazo.mobile.jmmobile;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

// Handles item commands of the address field and its suggestions
final class ItemCommandHandler implements ItemCommandListener {
	private final ContentBrowser screen;
	
	ItemCommandHandler(ContentBrowser screen) {
		this.screen = screen;
	}
	
	public final void commandAction(
			Command command, 
			Item item) {
		
	
		if (ContentBrowser.getAddressField(this.screen) == item) {
			if (command.getLabel().equals("History")) {
				screen.display.setCurrent(
						ContentBrowser.getHistoryList(this.screen));
				return;
			}
			ContentTask task = new ContentTask(this.screen);
			task.action = ContentTask.TASK_OPENURL;
			new Thread(task).start();
		} else {
			// Items that reach this branch must be StringItems, or the cast throws.
			ContentBrowser.getAddressField(this.screen).setString(
					((StringItem)item).getText());
		}
	}
}
