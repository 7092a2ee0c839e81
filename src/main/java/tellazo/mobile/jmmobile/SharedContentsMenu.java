/*
 * Lists the browser's local contents and lets the user mark each one as shared or hidden, showing
 * the state by its icon. The selected array runs parallel to the list, index for index, and
 * refresh rebuilds both with every entry unshared. A SharingSession is created with the menu;
 * onServerReady shows the list with a ticker when initialisation succeeded, or an error otherwise.
 * getSelectedContents hands out the names of marked entries in list order, and destroy stops the
 * session and empties the list.
 */
package tellazo.mobile.jmmobile;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

final class SharedContentsMenu implements CommandListener {
	/**
	 * parent bluetooth services screen
	*/
	protected BluetoothServicesScreen parent;
	
	/**
	 *button back
	*/
    private final Command backCommand =  	new Command("Back", Command.BACK, 2);
	/**
	 *share content
	*/
	private final Command shareCommand =	new Command("Share content", Command.SCREEN, 1);
	/**
	 *hide content
	*/
	private final Command hideCommand = 	new Command("Hide content", Command.SCREEN, 1);
	
	private final Command shareAllCommand = new Command("Share all", Command.SCREEN, 1);

	private final List contentsList =		new List("Shared Contents", Choice.IMPLICIT);
	
	/**
	 * names of the contents in the list
	*/
	private Vector contentNames;
	
	private boolean[] selected;

	private SharingSession sharingSession;

	
	protected SharedContentsMenu(BluetoothServicesScreen parent) {
		this.parent = parent;
		this.sharingSession = new SharingSession(this);
		this.contentNames = new Vector();
		this.contentsList.setCommandListener(this);
		refresh();
		
		int size = contentsList.size();
		
		contentsList.addCommand(backCommand);
		// Share, hide and share-all are added only when the list starts non-empty; Back is always
		// present.
		if (size > 0) {
			selected = new boolean[size];
			contentsList.addCommand(shareCommand);
			contentsList.addCommand(hideCommand);
			contentsList.addCommand(shareAllCommand);
		}
		contentsList.setCommandListener(this);
	}

	
	protected final void show() {
		refresh();
		parent.browser.display.setCurrent(contentsList);
	}
	
	/**
	 * refresh sharing content
	*/
	private void refresh() {
		contentNames.removeAllElements();
		contentsList.deleteAll();
		int size = parent.browser.contentList.size();
		selected = new boolean[size];
		for (int i = 0; i < size; i++) {
			String item = parent.browser.contentList.getString(i);
			contentNames.addElement(item);
			contentsList.append(item, parent.shareOffIcon);
		}
	}
	
	/// Command actions
	public final void commandAction(Command c, Displayable d) {
		if ((c == backCommand) && (d == contentsList)) {
			parent.showMenu();
		} else {
			if (c == shareAllCommand) {
				int size = contentsList.size();
				for (int i = 0; i < size; i++) {
					setSelected(i, true);
				}
			} else {
				// Any command other than Share content, the list's implicit select included,
				// counts as hide; a request matching the current state returns without touching
				// the list.
				int index = contentsList.getSelectedIndex();
				boolean share = (c == shareCommand);
				if (share == selected[index])
					return;
				setSelected(index, share);
			}
		}
	}
	
	protected final Vector getSelectedContents() {
		// The names come from the list, which refresh fills from the browser's content list in the
		// same order.
		Vector v = new Vector(2);
		int size = selected.length;
		for (int i = 0; i < size; i++) {
			if (selected[i]) {
				v.addElement(contentsList.getString(i));
			}
		}
		return v;
	}
	
	
	private void setSelected(int index, boolean select) {
		selected[index] = select;
		Image img = (select ? parent.shareOnIcon : parent.shareOffIcon);
		// set keeps the label and swaps only the icon to match the new state.
		contentsList.set(index, contentsList.getString(index), img);
	}

	
	protected final void onServerReady(boolean initialised) {
		if (initialised) {	
			Ticker ticker = new Ticker("Choose content you want to share..."); 
			contentsList.setTicker(ticker);
			parent.browser.display.setCurrent(contentsList);
		} else {
			parent.showError("Can't initialize server bluetooth", null, null);
		}
	}
	
	
	protected final void destroy() {
		// After destroy, contentNames and selected are null, so the menu must not be shown or
		// queried again; BluetoothServicesScreen drops its reference right after calling this.
		sharingSession.stop();
		contentNames.removeAllElements();
		contentNames = null;
		contentsList.deleteAll();
		selected = null;
	}
}
