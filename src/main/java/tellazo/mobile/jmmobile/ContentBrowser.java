/*
 * Maintains a mobile app's library of multimedia documents: it builds the LCDUI screens, routes
 * their commands through commandAction and keeps entries in four RMS record stores. The list store
 * holds one record per library entry (name and optional icon bytes). The content store holds
 * title/path pairs. The index store keeps the last downloaded index in record 1. The config store
 * holds up to ten address-history records. The constructor must run first: it opens the list
 * store, builds the screens and fills contentNames/contentPaths, which indexOfContent and
 * startLoader rely on. openUrl can park its thread on the static lock until the Yes or No alert
 * command wakes it through commandAction.
 */
package tellazo.mobile.jmmobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.TraceAlert;

/**
 * The content browser. Manages the view and access the record store.
 */

public final class ContentBrowser implements CommandListener {
	/**
	 * Each record is a UTF name, an int length and that many icon bytes, as written by
	 * storeContent and parsed by loadRecords.
	 */
	private String listStoreName = "JMMobile Mag List";
	/**
	 * Records are a UTF title followed by a UTF path; loadContentIndex appends them after the
	 * index entries, and removeRecordByName matches on the leading title.
	 */
	private String contentStoreName = "JMMobile_Doc_RS";
	/**
	 * Only record 1 is used: openUrl overwrites it with each downloaded .ijm index and loadIndex
	 * reads it back.
	 */
	private String indexStoreName = "JMMobile_IndexDoc_RS";

	/**
	 * Holds ten history slots once saveHistory has padded it; each filled slot is a UTF title plus
	 * a UTF URL, and the highest filled record id is the newest.
	 */
	private String historyStoreName = "JMMobile_Config";

	private BluetoothServicesScreen btHandler;

	/**
	 * Starts as the JMMobile_Home app property and is replaced by the second string of any parsed
	 * index; openUrl compares requested URLs against it.
	 */
	private String homeAddress;

	protected Display display;
	protected Cjmmobile midlet;
	protected List contentList;

	private List newContentList;
	private RecordStore listStore;
	private Image defaultIcon;
	private Image newIcon;
	private TextField addressField;

	private ContentTask loader;

	private Form loadingForm;
	private Form addressForm;
	private List historyList;

	/**
	 * A single gauge shared by every form; showProgress moves it to whichever form is about to
	 * show progress.
	 */
	protected static Gauge progressGauge;
	protected String versionCode;

	/**
	 * Parallel to contentPaths: position i of both vectors describes the same document, and that
	 * position is the index handed to the loader.
	 */
	private Vector contentNames; // imported document names
	protected Vector contentPaths;

	/**
	 * openUrl waits on this monitor; the Yes and No commands set proceed and then call notifyAll
	 * on it.
	 */
	private static final Object lock = new Object();

	/**
	 * Result of the overwrite confirmation, read by openUrl after it wakes.
	 */
	private boolean proceed;
	/**
	 * Mirrors historyList row for row, newest URL first.
	 */
	private Vector historyUrls;

	/**
	 * The form that currently contains progressGauge, or null before the first showProgress call.
	 */
	private Form currentForm;

	private ItemCommandListener itemListener;

	public ContentBrowser(Cjmmobile midlet) {
		// Created before initAddressForm, which attaches this listener to the address field.
		itemListener=new ItemCommandHandler(this);
		this.midlet = midlet;
		try {
			loader = new ContentTask(this);

			homeAddress = this.midlet.getAppProperty("JMMobile_Home");

			versionCode = "1101";

			loadingForm = new Form("Loading...");
			StringItem titleItem = new StringItem(null,
					"Acme Media Studio\nJavaMultimedia for Mobile");

			titleItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);
			loadingForm.append(titleItem);
			progressGauge = new Gauge("Loading...", false, 100, 0);
			progressGauge.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);
			Command cancelCommand = new Command("Cancel", Command.STOP, 1);
			loadingForm.addCommand(cancelCommand);
			loadingForm.setCommandListener(this);

			// Opened with create=true, so a first run starts with an empty list store rather than
			// an exception.
			listStore = RecordStore.openRecordStore(listStoreName, true);

			try {
				defaultIcon = Image.createImage(this.midlet.getAppProperty("JMM_item"));
				newIcon = Image.createImage(this.midlet.getAppProperty("JMM_newitem"));
			} catch (IOException e) {
				e.printStackTrace();
			}

			Command backCommand = new Command("Back", Command.BACK, 0);
			Command newContentCommand = new Command("Get new", Command.ITEM, 1);
			Command updateCommand = new Command("Update", Command.ITEM, 1);
			Command removeCommand = new Command("Remove", Command.ITEM, 1);
			Command exitCommand = new Command("Exit", Command.EXIT, 2);

			display = Display.getDisplay(this.midlet);

			contentList = new List("My Contents", List.IMPLICIT);
			contentList.addCommand(exitCommand);
			contentList.addCommand(newContentCommand);
			contentList.addCommand(updateCommand);
			contentList.addCommand(removeCommand);

			try {
				// Probes for the Bluetooth API; when the class cannot be loaded the exception
				// skips the Bluetooth command, so it only appears on devices that have the API.
				Class.forName("javax.bluetooth.LocalDevice");

				Command btn = new Command("Bluetooth", Command.ITEM, 1);
				contentList.addCommand(btn);

			} catch (Exception e) {
				// no Bluetooth support
			}

			contentList.setCommandListener(this);

			Command moreCommand = new Command("More", Command.ITEM, 1);
			newContentList = new List("New Contents", List.IMPLICIT);
			newContentList.addCommand(backCommand);
			newContentList.addCommand(moreCommand);
			newContentList.setCommandListener(this);

			// Must precede the two addCommand calls below, because it creates addressForm and
			// historyList.
			initAddressForm();
			addressForm.addCommand(backCommand);
			historyList.addCommand(backCommand);

			// Fills contentNames and contentPaths from the stored index and content records.
			loadIndex();
		} catch (Exception e1) {
			// Any failure above is only printed, so fields assigned after the failing step stay
			// null.
			e1.printStackTrace();
		}
	}

	/** Shows the content list. */
	protected final void showContentList() {
		try {
			// Entries are appended to whatever contentList already holds; the list is not cleared
			// first.
			ContentData data[] = loadRecords();
			if (data != null) {
				final int len = data.length;
				for (int i = 0; i < len; i++) {
					if (data[i] != null) {
						Image img = null;
						if (data[i].data != null) {
							try {
								// Stored icon bytes are decoded here; a decode failure or an entry
								// with no icon falls back to defaultIcon.
								ByteArrayInputStream bais = new ByteArrayInputStream(data[i].data);
								img = Image.createImage(bais);
								bais.close();
							} catch (Exception e) {
								// keep the default icon
							}
						}
						if (img == null)
							img = defaultIcon;
						contentList.append(data[i].name, img);
					}
				}

				for (int i = 0; i < len; i++) {
					data[i].clear();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		display.setCurrent(contentList);
	}

	/** Releases the resources. */
	protected final void cleanup() {
		// Closes the list store before dropping the references; an exception at any step skips the
		// remaining releases, including the Bluetooth screen.
		try {
			addressForm.deleteAll();

			historyList.deleteAll();

			listStore.closeRecordStore();
			display = null;
			contentList.deleteAll();
			contentList = null;
			newContentList.deleteAll();
			newContentList = null;
			listStore = null;
			defaultIcon = null;
			newIcon = null;
			loader = null;

			contentNames = null;
			historyUrls.removeAllElements();
			historyUrls = null;
			if (btHandler != null) {
				btHandler.release();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void showLoading(String label) {
		showProgress(loadingForm, label);
		display.setCurrent(loadingForm);
	}

	/** Resets the progress gauge and attaches it to the given form. */
	protected final void showProgress(Form form, String label) {
		// The gauge is reset and relabelled on every call, even when it already sits on the target
		// form.
		progressGauge.setValue(0);
		progressGauge.setLabel(label);
		// An LCDUI item can belong to only one form, so the previous form is emptied entirely (its
		// other items included) before the gauge is appended to the new one.
		if (currentForm == null || currentForm != form) {
			if (currentForm != null) {
				currentForm.deleteAll();
			}
			currentForm = form;
			currentForm.append(progressGauge);
		}
	}

	/**
	 * Rebuilds newContentList with indexed names that have no record in the list store. For
	 * example, indexed names A, B, C with only B stored lists A and C with newIcon.
	 */
	private void refreshNewContents() {
		newContentList.deleteAll();
		if (contentNames != null) {

			// If nothing is stored, len stays 0 and every indexed name counts as new.
			ContentData data[] = loadRecords();
			final int len;
			if (data != null) {
				len = data.length;
			} else {
				len = 0;
			}
			final int nameCount = contentNames.size();
			for (int i = 0; i < nameCount; i++) {
				boolean foundNew = true;
				for (int j = 0; j < len; j++) {
					if (contentNames.elementAt(i).equals(data[j].name)) {
						foundNew = false;
						break;
					}
				}
				if (foundNew) {
					newContentList.append((String) contentNames.elementAt(i), newIcon);
				}

			}

			for (int i = 0; i < len; i++) {
				data[i].clear();
			}

		}
	}

	/**
	 * Returns an array sized to the record count, or null when the store is empty or cannot be
	 * enumerated; a record that fails to parse leaves its slot null.
	 */
	private ContentData[] loadRecords() {
		ContentData data[] = null;

		try {
			int len;
			if ((len = listStore.getNumRecords()) > 0) {
				RecordEnumeration enumerator = listStore.enumerateRecords(null, null, false);
				data = new ContentData[len];
				int index = 0;
				while (enumerator.hasNextElement()) {

					try {
						ByteArrayInputStream bais = new ByteArrayInputStream(enumerator
								.nextRecord());
						DataInputStream dis = new DataInputStream(bais);
						data[index] = new ContentData();
						data[index].name = dis.readUTF();
						try {
							// len is reused for the icon length; a record without the int keeps
							// data null and still counts as loaded.
							len = dis.readInt();
							if (len > 0) {
								data[index].data = new byte[len];
								dis.read(data[index].data);
							}
						} catch (IOException ex) {
							// not matter
						}
						// index advances only after the name has been read, so later records fill
						// the slots of earlier failures.
						index++;
						dis.close();
						bais.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return data;
	}

	/**
	 * Each step runs even if an earlier one failed: the list-store entry, then the content-store
	 * entry, then the document itself via the midlet.
	 */
	private void removeContent(String name) {
		try {
			removeRecordByName(listStore, name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			RecordStore contentDataStore = RecordStore.openRecordStore(contentStoreName, true);
			removeRecordByName(contentDataStore, name);
			contentDataStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		midlet.deleteContent(name);
	}

	public final void commandAction(Command c, Displayable d) {
		try {
			// History list: any non-Back command copies the selected URL into the address field,
			// and both paths return to the address form.
			if (d == historyList) {
				if (c.getCommandType() != Command.BACK) {

					final int i = historyList.getSelectedIndex();
					System.out.println(" " + c.getLabel() + " _ " + c.getCommandType() + " v_index="
							+ i);

					if (i >= 0) {
						addressField.setString(historyList.getString(i));
					}

				}
				display.setCurrent(addressForm);
			} else if (d == addressForm && c.getCommandType() != Command.BACK) {
				// The Ok and History commands on the form are handed to the item listener as if
				// they had been invoked on the address field.
				itemListener.commandAction(c, addressField);
			} else {
				switch (c.getCommandType()) {

					// SCREEN covers both the Yes command of the overwrite warning and the implicit
					// select command of the two lists.
					case Command.SCREEN :
						if (c.getLabel().equals("Yes")) {
							proceed = true;
							// Wakes openUrl, which is blocked on the lock waiting for this answer.
							synchronized (ContentBrowser.lock) {
								ContentBrowser.lock.notifyAll();
							}
						} else {
							final List current = (List) display.getCurrent();
							// check selected

							final int selectedIndex;
							if ((selectedIndex = current.getSelectedIndex()) != -1) {
								if (current == newContentList) {
									final String name = current.getString(selectedIndex);
									// Entries in the new list are located by name in contentNames;
									// an unknown name yields -1 and startLoader then does nothing.
									startLoader(indexOfContent(name),
											ContentTask.TASK_DOWNLOAD,
											"Updating [" + name + "]");
								} else {
									// play
									final String name = contentList.getString(selectedIndex);

									// For the library list the visible row position is passed
									// directly as the loader index.
									startLoader(selectedIndex, ContentTask.TASK_VIEW, "Playing [" + name
											+ "]");

								}
							}
						}
						break;
					case Command.BACK :
						// Back from the address form returns to the new-content list when it has
						// entries, otherwise to the library.
						if (display.getCurrent() == addressForm && newContentList.size() > 0) {
							display.setCurrent(newContentList);
							return;
						}
						display.setCurrent(contentList);
						break;
					case Command.CANCEL :
						// No on the warning: openUrl wakes with proceed false and returns to the
						// new-content list.
						proceed = false;

						synchronized (ContentBrowser.lock) {
							ContentBrowser.lock.notifyAll();
						}

						break;
					case Command.STOP : // stop loader task
						// Cancel on the loading form only closes the network stream during a
						// download; other tasks keep running.
						if (loader.action == ContentTask.TASK_DOWNLOAD) {
							midlet.resources.closeStream();
						}
						break;
					case Command.EXIT :
						cleanup();
						midlet.notifyDestroyed();
						break;
					case Command.ITEM :

						final String lbl = c.getLabel();

						if (lbl.equals("Update")) {
							final int selectedIndex;
							if ((selectedIndex = contentList.getSelectedIndex()) != -1) {

								// Update is offered only for rows whose position falls within
								// contentNames; the loader still receives the name's index in
								// contentNames.
								if (contentNames != null && selectedIndex < contentNames.size()) {
									final String name = contentList.getString(selectedIndex);
									startLoader(indexOfContent(name),
											ContentTask.TASK_DOWNLOADNOSTORE,
											"Updating [" + name + "]");
								}
							}
						} else if (lbl.equals("Get new")) {

							// Get new shows the not-yet-stored documents, or goes straight to the
							// address form when there are none.
							refreshNewContents();
							if (newContentList.size() > 0) {
								display.setCurrent(newContentList);
							} else
								showAddressForm();
						} else if (lbl.equals("Remove")) {

							final int selectedIndex;
							if ((selectedIndex = contentList.getSelectedIndex()) != -1) {
								final String name = contentList.getString(selectedIndex);

								// The row is removed from the screen before the stores, so a store
								// error still leaves it off the list.
								contentList.delete(selectedIndex);
								removeContent(name);
								System.gc();
							}
						} else if (lbl.equals("Bluetooth")) {
							if (btHandler == null) {
								// The Bluetooth screen is created once and reused on later
								// selections.
								btHandler = new BluetoothServicesScreen(ContentBrowser.this);
							}
							btHandler.refresh();
						} else if (lbl.equals("More")) {
							showAddressForm();
						}
						else if (lbl.equals("Log")) {
							TraceAlert.showTraceAlert(midlet);
						}
						break;

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected final void addContent(String name) {

		// Stores the entry with no icon (length 0) and appends it at the end of the list, while
		// openUrl inserts at the top.
		storeContent(name, null);
		contentList.append(name, defaultIcon);
		display.setCurrent(contentList);
	}

	/**
	 * Builds a list-store record: UTF name, int icon length (0 when image is null), then the icon
	 * bytes. For example, name "ab" with a 3-byte icon gives 2+2+4+3 = 11 bytes.
	 */
	private void storeContent(String name, byte[] image) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeUTF(name);

			if (image != null) {
				dos.writeInt(image.length);
				dos.write(image);
			} else {
				dos.writeInt(0);
			}

			dos.flush();
			byte[] data = bos.toByteArray();
			listStore.addRecord(data, 0, data.length);
			dos.close();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startLoader(int index, int loadingType, String loadingMsgText) {
		// The fields of the one shared ContentTask are set before a fresh Thread runs it, so each
		// start reuses the same Runnable.
		if (index != -1) {
			showLoading(loadingMsgText);
			loader.index = index;
			loader.action = loadingType;
			new Thread(loader).start();
		}
	}

	/**
	 * Returns the first position whose name equals the argument, or -1 when contentNames is null
	 * or lacks it.
	 */
	protected final int indexOfContent(String name) {
		if (contentNames != null) {
			for (int i = 0; i < contentNames.size(); i++) {
				if (contentNames.elementAt(i).equals(name)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Keeps the history store as a most-recent-last sequence of record ids 1 to 10, with
	 * historyUrls and historyList in the reverse order (newest first). With addContent set, the
	 * title/URL record is also appended to the content store.
	 */
	private void saveHistory(String title, String url, RecordStore historyRS, int count,
			boolean addContent) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeUTF(title);
			dos.writeUTF(url);
			dos.flush();
			byte[] data = bos.toByteArray();
			dos.close();
			bos.close();

			// Pads the store to ten records so setRecord can address ids up to 10; for example,
			// count 3 adds seven empty records.
			if (count < 10) {
				byte[] dat = "".getBytes();
				for (int i = count; i < 10; i++)
					historyRS.addRecord(dat, 0, dat.length);
			}
			int matchingUrlIndex = -1;

			if (historyUrls.contains(url)) {
				for (int i = 0; i < historyUrls.size(); i++) {
					if (historyUrls.elementAt(i).equals(url)) {
						matchingUrlIndex = i;
						break;
					}
				}
			}
			// A URL that is already the newest entry (index 0) leaves the history untouched.
			if (matchingUrlIndex != 0) {

				if (matchingUrlIndex == -1) {
					// For a new URL with fewer than ten entries, the next free slot is filled;
					// with 2 entries, record 3 gets the new one.
					if (historyUrls.size() < 10) {
						historyRS.setRecord(historyUrls.size() + 1, data, 0, data.length);
					} else {
						// For a new URL when the history is full, records 2 to 10 move down one
						// id, which drops the oldest from record 1; the new URL takes record 10.
						for (int i = 1; i < historyUrls.size(); i++) {
							byte[] dat;
							if ((dat = historyRS.getRecord(i + 1)) != null) {
								historyRS.setRecord(i, dat, 0, dat.length);
							}
						}
						historyRS.setRecord(historyUrls.size(), data, 0, data.length);
						historyUrls.removeElementAt(historyUrls.size() - 1);
						historyList.delete(historyList.size() - 1);
					}
				} else {

					// Vector index k lives in record id size-k. With [D,C,B,A] in ids 4..1,
					// revisiting B (k=2) copies C to id 2 and D to id 3, then writes B to id 4.
					for (int i = historyUrls.size() - matchingUrlIndex; i < historyUrls.size(); i++) {
						byte[] dat;
						if ((dat = historyRS.getRecord(i + 1)) != null) {
							historyRS.setRecord(i, dat, 0, dat.length);
						}
					}

					historyRS.setRecord(historyUrls.size(), data, 0, data.length);
					historyUrls.removeElementAt(matchingUrlIndex);
					historyList.delete(matchingUrlIndex);

				}
				historyUrls.insertElementAt(url, 0);
				historyList.insert(0, url, null);

			}
			// Makes the address reappear in contentNames the next time loadContentIndex reads the
			// content store.
			if (addContent) {
				RecordStore contentDataStore = RecordStore.openRecordStore(contentStoreName, true);
				contentDataStore.addRecord(data, 0, data.length);
				contentDataStore.closeRecordStore();
			}
		} catch (Exception ex) {
			// ignore history errors
		}
	}

	/**
	 * Rebuilds contentNames and contentPaths, first from the index bytes (UTF title, UTF home
	 * address, int count, then count name/path pairs) and then from every content-store record.
	 * Both vectors stay null when neither source exists.
	 */
	private void loadContentIndex(byte data[]) {

		DataInputStream dis = null;
		ByteArrayInputStream bais = null;
		int totalCount = 0;
		int entryCount = 0;
		contentNames = null;
		RecordStore store = null;
		try {
			try {
				// Opened without create, so a missing content store simply leaves store null.
				store = RecordStore.openRecordStore(contentStoreName, false);
			} catch (Exception ex) {
				// no mate
			}
			if (store != null) {
				totalCount = store.getNumRecords();
			}

			if (data != null) {
				bais = new ByteArrayInputStream(data);
				dis = new DataInputStream(bais);

				/* docTitle= */dis.readUTF();
				homeAddress = dis.readUTF();
				entryCount = dis.readInt();
				totalCount += entryCount;

				// Progress is spread over totalCount+1 steps; with four entries and no stored
				// records the gauge shows 20, then 40, 60, 80 and 100.
				progressGauge.setValue(100 / (totalCount + 1));

				contentNames = new Vector(totalCount);
				contentPaths = new Vector(totalCount);
				String name = null;
				for (int i = 0; i < entryCount; i++) {
					name = dis.readUTF();
					contentNames.addElement(name);
					String filePath = dis.readUTF();
					contentPaths.addElement(filePath);
					progressGauge.setValue((i + 2) * 100 / (totalCount + 1));
				}

			}
			if (store != null) {
				if (contentNames == null) {
					contentNames = new Vector(totalCount);
					contentPaths = new Vector(totalCount);
				}

				RecordEnumeration enumerator = store.enumerateRecords(null, null, false);

				String name = null;
				// Stored records continue the numbering after the index entries for the progress
				// calculation.
				int index = entryCount;
				while (enumerator.hasNextElement()) {

					bais = new ByteArrayInputStream(enumerator.nextRecord());
					dis = new DataInputStream(bais);

					name = dis.readUTF();
					contentNames.addElement(name);
					String filePath = dis.readUTF();
					contentPaths.addElement(filePath);
					index++;

					dis.close();
					dis = null;
					bais.close();
					bais = null;

					progressGauge.setValue((index + 2) * 100 / (totalCount + 1));

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally { // close streams and the store
			try {
				if (dis != null)
					dis.close();
				if (bais != null)
					bais.close();
				if (store != null)
					store.closeRecordStore();
			} catch (Exception ex) {
				// ignore close errors
			}
		}
	}

	/**
	 * Any failure, including a missing index store, passes null, and then only content-store
	 * entries are listed.
	 */
	private void loadIndex() {
		RecordStore indexRS;

		byte[] data = null;
		try {
			indexRS = RecordStore.openRecordStore(indexStoreName, false);

			if (indexRS.getNumRecords() > 0) {
				data = indexRS.getRecord(1);
			}
			indexRS.closeRecordStore();
		} catch (Exception ex) {
			// missing or unreadable index store
			data = null;
		}

		loadContentIndex(data);

	}

	private void showAddressForm() {
		display.setCurrent(addressForm);
	}

	private void initAddressForm() {
		Command moreOkCommand = new Command("Ok", Command.OK, 1);
		Command historyCommand = new Command("History", Command.ITEM, 2);

		addressForm = new Form("Address(*.ijm|*.jmm)");
		// The home address pre-fills the field; the field accepts at most 220 characters.
		addressField = new TextField("Enter Address:", homeAddress, 220, TextField.URL);
		addressField.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER);
		// Selecting the field triggers Ok, which the item listener receives.
		addressField.setDefaultCommand(moreOkCommand);
		addressField.addCommand(historyCommand);
		addressField.setItemCommandListener(itemListener);

		addressForm.append(addressField);
		// the same commands on the form, for phones that show no item commands
		addressForm.addCommand(moreOkCommand);
		addressForm.addCommand(historyCommand);

		addressForm.setCommandListener(this);

		historyList = new List("Address history", List.IMPLICIT);
		historyList.setCommandListener(this);

		historyUrls = new Vector(5);

		RecordStore historyStore = null;
		try {
			historyStore = RecordStore.openRecordStore(historyStoreName, true);
			final int recordCount = historyStore.getNumRecords();
			// Reads from the highest id down so the newest URL comes first; empty padding records
			// fail readUTF and are skipped by the inner catch.
			for (int recordId = recordCount; recordId > 0; recordId--) {
				try {
					byte[] config = historyStore.getRecord(recordId);

					if (config != null) {
						ByteArrayInputStream bais = new ByteArrayInputStream(historyStore
								.getRecord(recordId));
						DataInputStream distemp;
						distemp = new DataInputStream(bais);
						/* String name= */distemp.readUTF();
						String url = distemp.readUTF();
						historyUrls.addElement(url);
						historyList.append(url, null);
						distemp.close();
						bais.close();

					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			historyStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void showAlert(String message, Displayable nextDisplay) {
		// The alert waits for the user, then shows nextDisplay.
		Alert alert = new Alert("Info", message, null, AlertType.CONFIRMATION);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, nextDisplay);
	}

	/**
	 * Returns the name unchanged unless a library row already uses it, in which case a suffix
	 * _second.minute.hour.day.month is appended once, without checking the result again.
	 */
	protected final String uniqueContentName(String name) {

		final int len = contentList.size();
		for (int i = 0; i < len; i++) {
			if (name.equals(contentList.getString(i))) {
				final int end = name.length();
				Calendar cal = Calendar.getInstance();
				name = new StringBuffer(name).append("_").append(cal.get(Calendar.SECOND))
						.append(".").append(cal.get(Calendar.MINUTE)).append(".").append(
								cal.get(Calendar.HOUR_OF_DAY)).append(".").append(
								cal.get(Calendar.DATE)).append(".").append(cal.get(Calendar.MONTH) + 1)
						.toString();
				// Longer results trim the original part and keep the suffix: "quarterly_summary"
				// (17) plus "_5.7.14.3.9" (11) is 28, so substring(0, 9) gives
				// "quarterly_5.7.14.3.9", exactly 20 characters.
				if (name.length() > 20) // shorten the name, not the time
					name = name.substring(0, end + 20 - name.length()) + name.substring(end);
				break;
			}
		}
		return name;
	}

	/**
	 * Deletes only the first record whose leading UTF string equals the name; this works on both
	 * list and content stores because both start with the name. Store and read errors propagate to
	 * the caller.
	 */
	private static void removeRecordByName(RecordStore recordStore, String withName)
			throws RecordStoreException, IOException {
		RecordEnumeration enumerator = recordStore.enumerateRecords(null, null, false);
		int recordId = 0;
		boolean entryFound = false;

		while (enumerator.hasNextElement()) {
			recordId = enumerator.nextRecordId();
			ByteArrayInputStream bais = new ByteArrayInputStream(recordStore
					.getRecord(recordId));
			DataInputStream dis = new DataInputStream(bais);
			String itemName = dis.readUTF();
			dis.close();
			bais.close();
			if (itemName.equals(withName)) {
				entryFound = true;
				break;
			}
		}

		if (entryFound) {
			recordStore.deleteRecord(recordId);
		}
	}

	// accessors for the helper classes

	static TextField getAddressField(ContentBrowser self) {
		// Static package-level accessors let the helper classes reach this instance's private
		// state.
		return self.addressField;
	}

	static List getHistoryList(ContentBrowser self) {
		return self.historyList;
	}

	static Vector getContentNames(ContentBrowser self) {
		return self.contentNames;
	}

	static Image getDefaultIcon(ContentBrowser self) {
		return self.defaultIcon;
	}

	static void storeContent(ContentBrowser self, String name, byte[] image) {
		self.storeContent(name, image);
	}

	static String getContentStoreName(ContentBrowser self) {
		return self.contentStoreName;
	}

	static List getNewContentList(ContentBrowser self) {
		return self.newContentList;
	}

	static void showAlert(ContentBrowser self, String message, Displayable nextDisplay) {
		self.showAlert(message, nextDisplay);
	}

	static void showOverwriteWarning(ContentBrowser self) {
		Alert warningAlert = new Alert("Warning...",
				"The URL isn't changed. Would you like to continue?", null, AlertType.CONFIRMATION);
		// Yes has SCREEN type and No has CANCEL type, which is how commandAction tells them apart
		// before notifying the lock.
		Command ycmd = new Command("Yes", Command.SCREEN, 1);
		Command ncmd = new Command("No", Command.CANCEL, 1);
		warningAlert.addCommand(ycmd);
		warningAlert.addCommand(ncmd);
		warningAlert.setCommandListener(self);
		warningAlert.setTimeout(Alert.FOREVER);
		self.display.setCurrent(warningAlert);
	}

	/**
	 * Handles an address from the address form. An .ijm URL replaces the stored index and opens
	 * the new-content list. Any other http(s) URL downloads one document, stores it with its
	 * optional icon, and records it in history and the content store.
	 */
	static void openUrl(ContentBrowser self, String address) {

		final String url = address;

		if (url.startsWith("http://") || url.startsWith("https://")) {

			DataInputStream dis = null;
			RecordStore indexRS = null, historyStore = null;
			try {
				// allow loading
				self.proceed = true;

				// Reloading the home address starts the append task on its own thread and blocks
				// this one until Yes or No calls notifyAll on the lock.
				if (self.homeAddress.equals(url)) {
					self.loader.action = ContentTask.TASK_APPEND;
					new Thread(self.loader).start();
					// display confirmation
					synchronized (ContentBrowser.lock) {
						ContentBrowser.lock.wait();
					}
				}
				if (self.proceed) {
					self.showLoading("Loading ...");
					int historyCount, indexLength;
					historyStore = RecordStore.openRecordStore(self.historyStoreName, true);

					historyCount = historyStore.getNumRecords();
					if (url.endsWith(".ijm")) {
						progressGauge.setValue(1);
						self.midlet.resources.openConnection(url);
						// The response starts with an int length; only values from 0 to 1023999
						// are accepted, and then exactly that many bytes are read.
						if ((indexLength = (dis = self.midlet.resources.inputStream).readInt()) >= 0
								&& indexLength < 1024000) {

							indexRS = RecordStore.openRecordStore(self.indexStoreName, true);
							int indexCount = indexRS.getNumRecords();
							byte[] data = new byte[indexLength];

							dis.readFully(data, 0, indexLength);
							// Record 1 is replaced when it exists and created otherwise, so the
							// index store keeps a single record.
							if (indexCount > 0) {
								indexRS.setRecord(1, data, 0, indexLength);
							} else {
								indexRS.addRecord(data, 0, indexLength);
							}
							ByteArrayInputStream bais = new ByteArrayInputStream(data);
							DataInputStream distemp = new DataInputStream(bais);
							String name = distemp.readUTF();
							String filePath = distemp.readUTF();
							// The index's title and home path go into history only; addContent is
							// false, so the content store is unchanged.
							self.saveHistory(name, filePath, historyStore, historyCount, false);
							distemp.close();
							bais.close();

							self.loadContentIndex(data);
							self.refreshNewContents();
							self.display.setCurrent(self.newContentList);// go to new content
						} else {
							self.showAlert(
									"Cannot get data from connection. Review your URL: " + url,
									self.newContentList);
						}
					} else {
						int start = url.lastIndexOf('/') + 1, end = url.lastIndexOf('.');
						String docName = url.substring(start, end < start ? url.length() : end);
						String name = docName;

						byte[] data = null;
						String iconAddress = null;
						name = self.uniqueContentName(name);

						if (self.midlet.resources.loadDocument(url, name)) {
							Image img = null;

							// The icon is expected next to the document as Res/<name>_icon.png,
							// resolved relative to the document URL.
							iconAddress = self.midlet.resources.resolveUrl("Res/"
									+ docName
									+ "_icon.png");

							if ((data = self.midlet.resources.downloadBytes(iconAddress)) != null) {
								try {
									ByteArrayInputStream bais = new ByteArrayInputStream(data);
									img = Image.createImage(bais);
									bais.close();
								} catch (Exception e) {
									// keep the default icon
								}
							}
							if (img == null)
								img = self.defaultIcon;
							self.contentList.insert(0, name, img);

							self.display.setCurrent(self.contentList);
							// The downloaded icon bytes are stored even when they could not be
							// decoded; the list then shows the default icon.
							self.storeContent(name, data);
							self.saveHistory(name, url, historyStore, historyCount, true);
							// Reloads the names so the content record just added by saveHistory is
							// included.
							self.loadIndex();

						} else {
							self.showAlert(
									"Cannot get data from connection. Review your URL: " + url,
									self.addressForm);
						}
					}
				} else {
					self.display.setCurrent(self.newContentList);// go to new content
				}
			} catch (Exception ex) {
				self.showAlert("Cannot get data from connection. Review your URL: " + url,
						self.newContentList);// go to new content
			} finally {
				try {
					// The stream is closed only when the .ijm branch obtained it.
					if (dis != null)
						self.midlet.resources.closeStream();
					if (historyStore != null)
						historyStore.closeRecordStore();
					if (indexRS != null)
						indexRS.closeRecordStore();
				} catch (Exception ex) {
					// ignore close errors
				}

			}
		} else
		// invalid address
		{
			// Addresses without an http or https scheme never open a connection.
			self.showAlert("The address must be started with http:// or https:// ",
					self.addressForm);
		}
	}
}
