/*
 * Starts the player on the first launch: it creates the record resource manager and the content
 * browser and shows the list of stored contents. `playContent` builds a new controller for one
 * content and fills it in a fixed order: it opens the session, reads the content's URL from the
 * content list store, loads its record stores into the controller, then lays out and shows the
 * canvas. The host callbacks the controller uses all go to the shared `resources` manager.
 * `notifyAppDestroyed` drops the controller and returns to the content list.
 */
package tellazo.mobile.jmmobile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.ContentController;
import unnamed.DocumentHost;
import unnamed.Screen;

/**
 * The JMMobile MIDlet: shows the stored contents and plays the selected one.
 */
public final class Cjmmobile extends MIDlet implements DocumentHost {

	RecordResourceManager resources;

	private ContentBrowser browser;

	private ContentController controller;

	protected void startApp() {
		// `startApp` runs again when the MIDlet resumes after `pauseApp`, so the null check makes
		// sure the manager and browser are only built on the first call and keep their state
		// afterwards.
		if (browser == null) {
			resources = new RecordResourceManager(this);
			browser = new ContentBrowser(this);
			browser.showContentList();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (controller != null) {
			controller.destroy();
		}
		resources.releaseStores();
		browser.cleanup();
	}

	/** Plays the stored content with the given name. */
	protected final void playContent(String name) {
		// Stores left open by a previous playback are released before this content's stores are
		// loaded.
		resources.releaseStores();
		controller = new ContentController(this);
		controller.openSession(0, name);
		Screen.loading = true;
		// Must come after the controller is created, because `readDocument` hands `controller` to
		// `loadRecordStores`.
		readDocument(name);
		controller.applyLayout();
		controller.showCanvas();
		controller.updateScene(0);
	}

	/** Deletes the record stores of the content with the given name. */
	protected final void deleteContent(String name) {
		resources.releaseStores();
		// A content `x` owns `x_RS`, `x_RES_RS` and the numbered stores `x_RES_RS_1`, `x_RES_RS_2`
		// and so on.
		String storeName = name + "_RES_RS";
		try {
			RecordStore.deleteRecordStore(name + "_RS");
			RecordStore.deleteRecordStore(storeName);
			// The loop only ends by exception: with `_1` and `_2` present it deletes both, then
			// the missing `_3` throws `RecordStoreNotFoundException`.
			for (int i = 1;; i++) {
				RecordStore.deleteRecordStore(storeName + "_" + i);
			}
		} catch (RecordStoreNotFoundException e) {
			// no more stores
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void readDocument(String name) {
		String url = null;
		try {
			// Each record of the content list store holds a UTF name followed by a UTF URL; the
			// scan stops at the first record whose name matches. With no match, `url` stays null.
			RecordStore store = RecordStore.openRecordStore(ContentBrowser.getContentStoreName(browser), true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			while (url == null && records.hasNextElement()) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
				if (dis.readUTF().equals(name)) {
					url = dis.readUTF();
				}
				dis.close();
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		resources.loadRecordStores(url, name, controller);
	}

	public final byte[] getIResource(int index, boolean raw) {
		return resources.readRecord(index, raw);
	}

	public final int findIResFromName(String name) {
		return resources.findRecordIndex(name, true);
	}

	public final String getBaseURLResource(String resource) {
		return resources.resolveUrl(resource);
	}

	public final void freeIResources() {
		resources.releaseStores();
	}

	/**
	 * Clearing `controller` here keeps `destroyApp` from destroying this controller a second time.
	 */
	public final void notifyAppDestroyed() {
		resources.releaseStores();
		controller = null;
		Display.getDisplay(this).setCurrent(browser.contentList);
	}
}
