/*
 * Fetches contents from another device through two lists backed by a ServerSearch: potential
 * servers, and the remote contents of the chosen server. Find Servers shows a progress form and
 * starts the search; picking a server shows another progress form and passes its list index to
 * selectServer; picking a content shows the download form and passes its name to downloadContent.
 * showServers and showRemoteContents rebuild and display the lists from the devices and content
 * table handed to them. Back and cancel undo a step by calling ServerSearch with null, -1 or
 * cancelDownload.
 */
package tellazo.mobile.jmmobile;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

final class RemoteContentsMenu 
	implements CommandListener{

	
	private Command downloadCommand;
	
	private Command findCommand;
	
	private Command cancelSearchCommand;
	
	private Command backCommand;
	
	private Command selectCommand;
	
	private Command cancelDownloadCommand;
	
	private Command closeCommand;
	
	
	protected List remoteContentsList;
	
	
	protected List serversList;
	
	
	protected BluetoothServicesScreen parent;
	
	
	private ServerSearch serverSearch;
	
	private Form downloadForm;
	
	/**
	 * construct
	*/
	RemoteContentsMenu(BluetoothServicesScreen parent) {
		this.parent = parent;
		
		this.downloadCommand = new Command("Download", Command.OK, 1);
		this.findCommand = new Command("Find Servers", Command.OK, 1);
		this.selectCommand = new Command("Select", Command.OK, 1);
		this.cancelSearchCommand = new Command("Cancel", Command.BACK, 2);
		this.cancelDownloadCommand = new Command("Cancel", Command.BACK, 2);
		this.backCommand = new Command("Back", Command.BACK, 2);
		this.closeCommand = new Command("Back", Command.BACK, 2);
		
		this.remoteContentsList = new List("Remote contents", Choice.IMPLICIT);
		this.serversList = new List("Potential servers", Choice.IMPLICIT);
		
		this.serverSearch = new ServerSearch(this);
		
		this.serversList.addCommand(findCommand);
		this.serversList.addCommand(backCommand);
		this.serversList.setCommandListener(this);
		
		this.remoteContentsList.addCommand(backCommand);
		this.remoteContentsList.addCommand(downloadCommand);
		this.remoteContentsList.setCommandListener(this);
		
		this.downloadForm = new Form("Downloading...");
		this.downloadForm.addCommand(cancelDownloadCommand);
		this.downloadForm.setCommandListener(this);
	}

	/**
	 * command actions
	*/
	public final void commandAction(Command c, Displayable d) {
		if (c == findCommand) {
			Form form = new Form("Searching...");
			form.addCommand(cancelSearchCommand);
			form.setCommandListener(this);
			form.append(new Gauge("Remote devices searching...", 
					false, 
					Gauge.INDEFINITE, 
					Gauge.CONTINUOUS_RUNNING));
			parent.browser.display.setCurrent(form);
			serverSearch.startSearch();
		} 
		else if (c == cancelSearchCommand){
			serverSearch.stopSearch();
			parent.browser.display.setCurrent(serversList);
		} 
		else if (c == backCommand) {
			// Both lists carry the same Back command, so the displayable decides: leaving the
			// contents list passes null to downloadContent, and leaving the servers list passes -1
			// to selectServer and returns to the services menu.
			if (d.equals(remoteContentsList)) {
				serverSearch.downloadContent(null);
				
				parent.browser.display.setCurrent(serversList);
			} else {
				serverSearch.selectServer(-1);
				
				parent.showMenu();
			}
		} 
		else if ((c == downloadCommand) || 
               (c.getCommandType() == Command.SCREEN && d.equals(remoteContentsList))) {
			
			// Download list sellected content
			parent.browser.showProgress(
					downloadForm, 
					"Content loading...");
			parent.browser.display.setCurrent(downloadForm);
			
			// The selected string is the content name, which showRemoteContents took from the
			// table keys.
			List curList = (List) d;
			serverSearch.downloadContent(
					curList.getString(curList.getSelectedIndex()));
		} 
		else if (c == selectCommand ||
				c.getCommandType() == Command.SCREEN && d.equals(serversList)) {
			
			// Show content of select list device
			Form form = new Form("Searching content ...");
			form.addCommand(cancelDownloadCommand);
			form.setCommandListener(this);
			form.append(new Gauge("Searching content...", 
					false, 
					Gauge.INDEFINITE, 
					Gauge.CONTINUOUS_RUNNING));
			parent.browser.display.setCurrent(form);
			List curList = (List) d;
			// The index is the server's position in the list, which showServers fills in the order
			// of the devices vector.
			serverSearch.selectServer(curList.getSelectedIndex());
		} 
		else if (c == cancelDownloadCommand) {
			// The same cancel command sits on the download form and on the content search form;
			// the displayable picks the screen to return to.
			serverSearch.cancelDownload();
			// a cancelled content search returns to the servers
			parent.browser.display.setCurrent(d == downloadForm ? remoteContentsList : serversList);
		} 
		else if (c == closeCommand) {
			parent.browser.display.setCurrent(remoteContentsList);
		}
	}
	
	
	protected final void showRemoteScreen(boolean showServers) {
		// A contents list left from an earlier fetch takes precedence over the servers list.
		if (remoteContentsList.size() > 0) {
			parent.browser.display.setCurrent(remoteContentsList);
		} else {
			parent.browser.display.setCurrent(serversList);
		}
	}
	
	
	protected final void release() {
		// After release the search and both lists are null, so no other method may be called on
		// this object.
		serverSearch.release();
		serverSearch = null;
		
		remoteContentsList.deleteAll();
		remoteContentsList = null;
		serversList.deleteAll();
		serversList = null;
	}
	
	/*
	 * Add icon to list remote device
	 * return list content of remote device
	 */
	protected final boolean showRemoteContents(Hashtable table) {
		// Return value indicates whether table has enough elements to 
		// alter the user interface and actually show the screen.
		Enumeration keys;
		// Only the table keys are used, each becoming a content entry; an empty table leaves the
		// list and screen unchanged and returns false.
		if ((keys = table.keys()).hasMoreElements()) {
			remoteContentsList.deleteAll();
			while (keys.hasMoreElements()) {
				remoteContentsList.append(
						(String)keys.nextElement(), 
						parent.getContentIcon);
			}
			
			// The title uses the current selection in the servers list, so that list must still
			// hold the chosen server.
			remoteContentsList.setTitle(serversList.getString(serversList.getSelectedIndex()) + " Remote Contents");
			parent.browser.display.setCurrent(remoteContentsList);
			return true;
		}
		return false;
	}
	
	protected final void clearServers() {
		serversList.deleteAll();
	}
	
	/*
	 * Add icon to list 
	 * Return screen serverlist 
	 */
	protected final boolean showServers(Vector devices) {
		// Return value indicates whether a screen has actually been shown.
		if (devices != null && devices.size() > 0) {
			// For a null or empty vector nothing changes and false is returned.
			serversList.deleteAll();
			
			int size = devices.size();
			for (int i = 0; i < size; i++) {
				RemoteDevice device = (RemoteDevice) devices.elementAt(i);
				String name;
				try {
					name = device.getFriendlyName(false);
				} catch (IOException ioe) {
					// list the device by its address, so the entries keep the order of the devices
					name = device.getBluetoothAddress();
				}
				serversList.append(name, parent.deviceIcon);
			}
			parent.browser.display.setCurrent(serversList);
			return true;
		}
		return false;
	}
}
