/*
 * Presents the Bluetooth services menu with a share entry and a get entry, and routes each choice
 * to a panel built on first use: SharedContentsMenu offers local contents and RemoteContentsMenu
 * fetches contents from another device. The constructor loads four list icons from application
 * properties, drawing a plain 12 by 12 square when a property is missing or its image cannot be
 * made. Both panels get this object and read its browser, icons, showMenu and showError, so these
 * must stay set while a panel is in use. release tears down both panels and clears the shared
 * references.
 */
package tellazo.mobile.jmmobile;

import javax.bluetooth.UUID;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * class BluetoothServicesScreen
*/
public final class BluetoothServicesScreen implements CommandListener {
	/**
	 *string to menu
	*/
	private static final String[] menuLabels = {"Share contents", "Get contents"};
	
	/**
	 * all bluetooth menu actions 
	*/
	private 		List services;
	
	/**
	 * command back menu
	*/
	private 		final Command backCommand = 	new Command("Back", Command.EXIT, 2);
	/**
	 * command ok
	*/
	private 		final Command okCommand = 		new Command("Ok", Command.SCREEN, 1);

	
	private final Command cancelCommand = 	new Command("Cancel", Command.EXIT, 2);

	
	/**
	 * Get or share content panel
	*/
	private SharedContentsMenu 	sharePanel;
	private RemoteContentsMenu 	getPanel;
	
	/**
	 * Access to content browser
	*/
	protected ContentBrowser browser;
	
	protected Image shareOnIcon;
	
	protected Image shareOffIcon;
	
	protected Image getContentIcon;
	
	protected Image deviceIcon;
	
	protected UUID serviceUuid;

	
	/**
	 * constructor
	*/
	public BluetoothServicesScreen(ContentBrowser browser) {
		new Command("Ok", Command.SCREEN, 1);
		this.browser = browser;
		services = new List("Bluetooth Services", Choice.IMPLICIT);

		// The true flag makes this a short UUID, so browser.versionCode must be a hex string of at
		// most eight digits, or the constructor throws before any icon is loaded.
		serviceUuid = new UUID(browser.versionCode, true);
		
		// Icons loading
		try {
			// A missing property yields null and createImage then throws; the catch handles that
			// case and unreadable images alike.
			shareOnIcon = Image.createImage(this.browser.midlet.getAppProperty("BT_share_on"));
		} catch (Exception ex) {
			shareOnIcon = createIcon(12, 12, 0, 255, 0);
		}
		
		try {
			shareOffIcon = Image.createImage(this.browser.midlet.getAppProperty("BT_share_off"));
		} catch (Exception ex) {
			shareOffIcon = createIcon(12, 12, 255, 0, 0);
		}
		
		try {
			getContentIcon = Image.createImage(this.browser.midlet.getAppProperty("BT_get_content"));
		} catch (Exception ex) {
			getContentIcon = createIcon(12, 12, 255, 0, 0);
		}
		try {
			deviceIcon = Image.createImage(this.browser.midlet.getAppProperty("BT_device_icon"));					 
		} catch (Exception ex) {
			deviceIcon = createIcon(12, 12, 255, 0, 0);
		}

		// Entry order matters: commandAction maps index 0 to sharing and index 1 to getting
		// contents.
		services.append(menuLabels[0], shareOnIcon);
		services.append(menuLabels[1], getContentIcon);
		
		services.addCommand(backCommand);
		services.addCommand(okCommand);
		
		services.setCommandListener(this);
	}
	
	private static Image createIcon(int width, int height, int r, int g, int b) {
		// Create a default icon because the good one wasn't found.
		Image img = Image.createImage(12, 12);
		Graphics graphics = img.getGraphics();
		graphics.setColor(r, g, 0);
		graphics.fillRect(0, 0, 12, 12);
		return img;
	}
	
	protected final void refresh() {
		showMenu();
	}
	
	protected final void release() {
		if (sharePanel != null) {
			sharePanel.destroy();
			sharePanel = null;
		}
		if (getPanel != null) {
			getPanel.release();
			getPanel = null;
		}
		
		services.deleteAll();
		
		serviceUuid = null;
		
		shareOnIcon = null;
		
		shareOffIcon = null;
		
		getContentIcon = null;
		
		browser = null;
	}

	
	/// Command actions
	public final void commandAction(Command c, Displayable d) {
		// Return to main menu.
		if (c == backCommand) {
			// Dropping the share panel here means the next share choice builds a new one with a
			// new SharingSession, while the remote panel is kept along with its lists.
			if (sharePanel != null) {
				sharePanel.destroy();
				sharePanel = null;
			}
			browser.display.setCurrent(browser.contentList);
			return;
		} else if (c == cancelCommand) {
			browser.display.setCurrent(services);
			return;
		}
		
		try {
			switch (services.getSelectedIndex()) {
				case 0:
					// Content sharing : list of local contents.
					if (browser.contentList.size() > 0) {
						// The first choice only constructs the panel, whose constructor does not
						// display its list; later choices call show, which reloads the names from
						// the content list and resets every entry to not shared.
						if (sharePanel == null) {
							sharePanel = new SharedContentsMenu(this);
						} else {
							sharePanel.show();
						}
					} else {
						showError("You don't have any content to share", null, null);
					}
					break;
					
				case 1:
					// Get contents from remote device
					if (getPanel == null) {
						getPanel = new RemoteContentsMenu(this);
					}
					// Opens the remote contents list when an earlier fetch filled it, otherwise
					// the list of servers.
					getPanel.showRemoteScreen(true);
					break;
					
				default:
					System.err.println("Unexpected choice...");
					break;
			}
		} catch (Exception ex) {
			// Make sure to catch any unhandled exception.
			showError("Can't initialize bluetooth", null, null);
		}
	}
	
	protected final void showMenu() {
		browser.display.setCurrent(services);
	}
	
	/**
	 * The exception's message and text are appended to what; the alert stays up for 12.5 seconds
	 * and then gives way to nextDisplay, or to this menu when nextDisplay is null.
	 */
	protected final void showError(String what, Displayable nextDisplay, Exception ex) {
		if (ex != null)
			what += " " + ex.getMessage() + " -> " + ex.toString();
		Alert error = new Alert("Bluetooth Error", what, null, AlertType.ERROR);
		error.setTimeout(12500);
		if (nextDisplay == null)
			nextDisplay = services;
		browser.display.setCurrent(error, nextDisplay);
	}
}
