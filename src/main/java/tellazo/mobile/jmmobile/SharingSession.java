/*
 * Runs the sharing server on a thread started by the constructor. It makes the device
 * discoverable, opens a serial-port notifier under the shared service UUID and reports whether
 * that worked to the menu. It then accepts clients one at a time and answers their requests until
 * the client closes or sends an unknown op. `stop` closes the notifier and the current connection;
 * the failing accept or read then ends the loops. The `stopped` flag covers a `stop` call that
 * arrives before the notifier exists.
 */
package tellazo.mobile.jmmobile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.rms.RecordStore;

/**
 * Server side of the content sharing. Answers, until the client closes:
 * 'L' -> int n, n x UTF name (the shared contents);
 * 'D' UTF name -> int len (-1 if not shared), len bytes of backupStores(name);
 * 'F' UTF path -> int len (-1 if not found), the resource bytes.
 */
final class SharingSession implements Runnable {

	private SharedContentsMenu menu;

	private StreamConnectionNotifier notifier;

	private StreamConnection connection;

	private boolean stopped;

	SharingSession(SharedContentsMenu m) {
		menu = m;
		new Thread(this).start();
	}

	public final void run() {
		try {
			LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
			notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:"
					+ menu.parent.serviceUuid + ";name=JMMobile");
		} catch (Exception ex) {
			ex.printStackTrace();
			menu.onServerReady(false);
			return;
		}
		// A `stop` that ran before `notifier` was set could not close it, so it is called again
		// now that the notifier is open.
		if (stopped) {
			stop();
			return;
		}
		menu.onServerReady(true);
		try {
			// Clients are served one after another; a second client waits until `serve` returns.
			while (true) {
				connection = notifier.acceptAndOpen();
				serve(connection);
			}
		} catch (IOException ex) {
			// notifier closed by stop()
		}
	}

	private void serve(StreamConnection c) {
		DataInputStream in = null;
		DataOutputStream out = null;
		try {
			in = c.openDataInputStream();
			out = c.openDataOutputStream();
			int op;
			// `read` returns -1 when the client closes its end, which ends the session normally.
			while ((op = in.read()) != -1) {
				if (op == 'L') {
					Vector names = menu.getSelectedContents();
					int size = names.size();
					out.writeInt(size);
					for (int i = 0; i < size; i++) {
						out.writeUTF((String) names.elementAt(i));
					}
				} else if (op == 'D') {
					String name = in.readUTF();
					byte[] data = null;
					// Only contents currently selected for sharing are sent; any other name gets
					// the -1 block.
					if (menu.getSelectedContents().contains(name)) {
						data = menu.parent.browser.midlet.resources.backupStores(name);
					}
					writeBlock(out, data);
				} else if (op == 'F') {
					writeBlock(out, findResource(in.readUTF()));
				} else {
					// An unknown op ends the session and closes the connection.
					break;
				}
				// Flushing after every reply lets the client read it while the connection stays
				// open for further requests.
				out.flush();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
				c.close();
			} catch (IOException ignore) {}
			connection = null;
		}
	}

	/**
	 * The -1 length matches what `ServerSearch.readBlock` reads as no data.
	 */
	private static void writeBlock(DataOutputStream out, byte[] data) throws IOException {
		if (data == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(data.length);
			out.write(data);
		}
	}

	/**
	 * Looks for the path in the resource stores of the shared contents.
	 */
	private byte[] findResource(String path) {
		Vector names = menu.getSelectedContents();
		for (int i = 0; i < names.size(); i++) {
			// Tries the base store, then `_1`, `_2` and so on, for each shared content. The first
			// store that cannot be opened ends the search for that content.
			String rsName = names.elementAt(i) + "_RES_RS";
			for (int n = 0; ; n++) {
				RecordStore rs;
				try {
					rs = RecordStore.openRecordStore(n > 0 ? rsName + "_" + n : rsName, false);
				} catch (Exception ex) {
					break;
				}
				try {
					int count = rs.getNumRecords();
					for (int r = 1; r <= count; r++) {
						// Each record holds a UTF path, an int length and that many bytes. The
						// first match across all shared contents is returned.
						DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(r)));
						if (dis.readUTF().equals(path)) {
							byte[] data = new byte[dis.readInt()];
							dis.readFully(data);
							return data;
						}
					}
				} catch (Exception ex) {
					// A failed record read ends the scan of this store only; the loop goes on to
					// the next numbered store.
					ex.printStackTrace();
				} finally {
					try {
						rs.closeRecordStore();
					} catch (Exception ignore) {}
				}
			}
		}
		return null;
	}

	protected final void stop() {
		stopped = true;
		try {
			if (notifier != null) {
				notifier.close();
			}
			if (connection != null) {
				connection.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
