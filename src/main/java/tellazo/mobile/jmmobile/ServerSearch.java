/*
 * Runs the Bluetooth client work on one background thread per request, picked by `action`. SEARCH
 * runs a device inquiry and lists the devices; SELECT looks up the sharing service on one of them
 * and lists its contents with an 'L' request; DOWNLOAD fetches a content with a 'D' request and
 * restores it as new record stores. The discovery callbacks fill `devices` and `services` and
 * clear `searching` under this object's monitor, which wakes the waiting run thread. Calls need
 * this order: the indexes passed to `selectServer` refer to `devices` from a search, and
 * `downloadContent` and `fetchBytes` use the `serverUrl` set by a successful SELECT.
 */
package tellazo.mobile.jmmobile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Client side of the content sharing: finds the servers, lists and
 * downloads their shared contents. Each request runs on its own thread
 * over its own connection ('L' list, 'D' download, 'F' file, see SharingSession).
 */
final class ServerSearch implements DiscoveryListener, Runnable {

	/**
	 * Values of `action`, read by `run` on the thread `start` launches.
	 */
	private static final int SEARCH = 0;

	private static final int SELECT = 1;

	private static final int DOWNLOAD = 2;

	private RemoteContentsMenu menu;

	private DiscoveryAgent agent;

	/**
	 * found devices, in the order of the servers list
	 */
	private Vector devices = new Vector();

	private Vector services = new Vector();

	/**
	 * Id of the running service search, used by `stopSearch` to cancel it.
	 */
	private int transId = -1;

	/**
	 * Guarded by this object's monitor; true while an inquiry or service search has not yet
	 * reported completion.
	 */
	private boolean searching;

	/**
	 * Set by `stopSearch`; once set, `run` shows neither results nor errors.
	 */
	private boolean cancelled;

	private int action;

	private int serverIndex;

	private String contentName;

	/**
	 * connection URL of the selected server
	 */
	private String serverUrl;

	private StreamConnection connection;

	private DataInputStream input;

	private DataOutputStream output;

	ServerSearch(RemoteContentsMenu m) {
		menu = m;
	}

	protected final void startSearch() {
		start(SEARCH);
	}

	protected final void stopSearch() {
		// Set before cancelling, so the run thread woken by the completion callback already sees
		// it.
		cancelled = true;
		if (agent != null) {
			agent.cancelInquiry(this);
			agent.cancelServiceSearch(transId);
		}
	}

	protected final void selectServer(int index) {
		close();
		// Cleared so that nothing reaches the previous server until the new SELECT has found a
		// service.
		serverUrl = null;
		if (index >= 0) {
			serverIndex = index;
			start(SELECT);
		}
	}

	protected final void downloadContent(String name) {
		close();
		if (name != null) {
			contentName = name;
			start(DOWNLOAD);
		}
	}

	protected final void cancelDownload() {
		stopSearch();
		close();
	}

	protected final void release() {
		stopSearch();
		close();
		devices.removeAllElements();
	}

	/**
	 * Reads a file of the selected server ('F' request), or returns null.
	 */
	protected final byte[] fetchBytes(String path) {
		try {
			// Unlike the other requests, this one runs on the caller's thread and shares the
			// connection fields. The reply is the same length-prefixed block a download gets.
			return readBlock(sendRequest('F', path));
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			close();
		}
	}

	private void start(int what) {
		action = what;
		cancelled = false;
		// `action` is a shared field, so a new request overwrites what the running thread reads.
		new Thread(this).start();
	}

	public final void run() {
		try {
			if (agent == null) {
				agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			}
			switch (action) {
				case SEARCH:
					menu.clearServers();
					devices.removeAllElements();
					synchronized (this) {
						// a cancelled inquiry ends before the next one starts
						while (searching) {
							wait();
						}
						searching = agent.startInquiry(DiscoveryAgent.GIAC, this);
						while (searching) {
							wait();
						}
					}
					// No error is shown after a cancel, so a stopped search ends silently.
					if (!cancelled && !menu.showServers(devices)) {
						menu.parent.showError("No device found", menu.serversList, null);
					}
					break;

				case SELECT:
					services.removeAllElements();
					UUID[] uuids = new UUID[1];
					uuids[0] = menu.parent.serviceUuid;
					synchronized (this) {
						// `searching` can be set after the call: the completion callback
						// synchronizes on this object, so it cannot run before `wait` releases the
						// monitor.
						transId = agent.searchServices(null, uuids,
								(RemoteDevice) devices.elementAt(serverIndex), this);
						searching = true;
						while (searching) {
							wait();
						}
					}
					if (cancelled) {
						break;
					}
					if (services.size() == 0) {
						menu.parent.showError("No proper services were found", menu.serversList, null);
						break;
					}
					// Only the first service record found is used.
					serverUrl = ((ServiceRecord) services.elementAt(0)).getConnectionURL(
							ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
					DataInputStream in = sendRequest('L', null);
					// The reply is an int count followed by that many UTF names. Keying by name
					// collapses duplicate names into one entry.
					Hashtable table = new Hashtable();
					for (int n = in.readInt(); n > 0; n--) {
						String name = in.readUTF();
						table.put(name, name);
					}
					if (!cancelled && !menu.showRemoteContents(table)) {
						menu.parent.showError("No shared contents", menu.serversList, null);
					}
					break;

				case DOWNLOAD:
					byte[] bytes = readBlock(sendRequest('D', contentName));
					close();
					if (cancelled) {
						break;
					}
					ContentBrowser browser = menu.parent.browser;
					// The downloaded bytes are restored under a name that does not clash with the
					// stored contents, and that name is added to the browser.
					String name = browser.uniqueContentName(contentName);
					if (bytes != null && browser.midlet.resources.restoreStores(name, bytes)) {
						browser.addContent(name);
					} else {
						menu.parent.showError("Can't download " + contentName, menu.remoteContentsList, null);
					}
					break;
			}
		} catch (Exception ex) {
			// Cancelling closes the connection, which makes the pending read throw; the check
			// hides that expected error.
			if (!cancelled) {
				menu.parent.showError("Bluetooth error",
						action == DOWNLOAD ? menu.remoteContentsList : menu.serversList, ex);
			}
		} finally {
			close();
		}
	}

	/**
	 * Connects to the selected server and sends one request.
	 */
	private DataInputStream sendRequest(int op, String arg) throws IOException {
		connection = (StreamConnection) Connector.open(serverUrl);
		input = connection.openDataInputStream();
		output = connection.openDataOutputStream();
		output.writeByte(op);
		if (arg != null) {
			output.writeUTF(arg);
		}
		output.flush();
		return input;
	}

	/**
	 * Reads int length (-1: none) and the bytes, showing the progress.
	 */
	private static byte[] readBlock(DataInputStream in) throws IOException {
		// A length of -1 is the server's answer for an unshared content or a missing file.
		int len = in.readInt();
		if (len < 0) {
			return null;
		}
		byte[] data = new byte[len];
		int done = 0, n;
		while (done < len) {
			// Reads at most 1024 bytes per call so the gauge moves as data arrives. With len 3000
			// and full reads it shows 34, 68, then 100.
			if ((n = in.read(data, done, Math.min(1024, len - done))) == -1) {
				throw new EOFException();
			}
			done += n;
			// The long product avoids int overflow once `done` passes about 21 million bytes.
			ContentBrowser.progressGauge.setValue((int) ((long) done * 100 / len));
		}
		return data;
	}

	/**
	 * Each field is nulled after closing, so calling `close` again does nothing.
	 */
	private void close() {
		try {
			if (input != null) {
				input.close();
				input = null;
			}
			if (output != null) {
				output.close();
				output = null;
			}
			if (connection != null) {
				connection.close();
				connection = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void deviceDiscovered(RemoteDevice device, DeviceClass cls) {
		// A device reported more than once is only listed once.
		if (devices.indexOf(device) == -1) {
			devices.addElement(device);
		}
	}

	public final void inquiryCompleted(int status) {
		synchronized (this) {
			searching = false;
			notifyAll();
		}
	}

	public final void servicesDiscovered(int transID, ServiceRecord[] serviceRecords) {
		// Records are only collected here; SELECT reads them after the search completes.
		for (int i = 0; i < serviceRecords.length; i++) {
			services.addElement(serviceRecords[i]);
		}
	}

	public final void serviceSearchCompleted(int transID, int responseCode) {
		synchronized (this) {
			searching = false;
			notifyAll();
		}
	}
}
