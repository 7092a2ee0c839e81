/*
 * Runs one content action on its own thread, chosen by the action field and aimed at the entry
 * given by index. A download loads the document through the midlet's resources. The storing
 * variant then fetches an optional icon, inserts the entry at the top of the content list and
 * records name and path in the content record store, while the no-store variant only returns to
 * the list. Viewing plays the entry, appending shows the overwrite warning and opening a URL
 * passes on the address field's text.
 */
package tellazo.mobile.jmmobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Doc/view commands (run in separate thread)
final class ContentTask implements Runnable {

	
	public static final int TASK_DOWNLOAD 			= 0;

	public static final int TASK_VIEW 				= 1;

	public static final int TASK_APPEND 			= 2;

	public static final int TASK_OPENURL 			= 3;
	
	public static final int TASK_DOWNLOADNOSTORE 	= 4;
	
	protected int index;
	
	protected int action;

	private final ContentBrowser owner;

	ContentTask(ContentBrowser owner) {
		this.owner = owner;
		this.action = ContentTask.TASK_DOWNLOAD;
	}

	public final void run() {
		final int task = action;
		try {
			switch (action) {
				case ContentTask.TASK_DOWNLOAD:
				case ContentTask.TASK_DOWNLOADNOSTORE:
					String name = (String) ContentBrowser.getContentNames(owner).elementAt(index);
					String docPath = (String) owner.contentPaths.elementAt(index);
					// On failure the alert returns to the current list for the no-store variant,
					// and to a new content list otherwise.
					if (!owner.midlet.resources.loadDocument(docPath, name)) {
						ContentBrowser.showAlert(owner,
								"Cannot get data from connection. Review your URL: "
										+ owner.contentPaths.elementAt(index),
										action == ContentTask.TASK_DOWNLOADNOSTORE ? owner.contentList
										: ContentBrowser.getNewContentList(owner));
					} else {
						// Download was successful: add to content list and
						// record store, then try to cache any images.
						if (action == ContentTask.TASK_DOWNLOAD) {
							// Look for document-specific image, if not found use
							// default.
							int start = docPath.lastIndexOf('/') + 1;
							int end = docPath.lastIndexOf('.');
							// For docs/intro.xml, start is 5 and end is 10, giving intro and the
							// icon path Res/intro_icon.png; when the last dot lies before the last
							// slash, as in a.b/doc, the whole remainder doc is used.
							String docName = docPath.substring(start, end < start ? docPath.length() : end);
							String iconPath = "Res/" + docName + "_icon.png";
							iconPath = owner.midlet.resources.resolveUrl(iconPath);
							byte[] icon = owner.midlet.resources.downloadBytes(iconPath);
							Image image = null;
							if (icon != null) {
								try {
									ByteArrayInputStream iconStream = new ByteArrayInputStream(icon);
									image = Image.createImage(iconStream);
									iconStream.close();
								} catch (Exception ex) {}
							}
							// A missing or undecodable icon falls back to the default image, while
							// storeContent still receives the raw icon bytes, which may be null.
							if (image == null)
								image = ContentBrowser.getDefaultIcon(owner);

							// Store in ui
							owner.contentList.insert(0, name, image);

							// Store this in RecordStore
							ContentBrowser.storeContent(owner, name, icon);
							
							try {						
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								DataOutputStream ds = new DataOutputStream(baos);
								// Each record holds the name and then the path as modified UTF-8
								// strings, so a reader must call readUTF twice in that order.
								ds.writeUTF(name);
								ds.writeUTF(docPath);
								ds.flush();
								
								byte[] b = baos.toByteArray();
								
								ds.close();
								baos.close();
								
								RecordStore rs = RecordStore.openRecordStore(
										ContentBrowser.getContentStoreName(owner),
										true);
								try {
									rs.addRecord(b, 0, b.length);
								} finally {
									// Closing in finally releases the store even when addRecord
									// fails; the failure itself is only printed.
									rs.closeRecordStore();
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						owner.display.setCurrent(owner.contentList);
					}
					break;
				case ContentTask.TASK_VIEW:
					owner.midlet.playContent(
							owner.contentList.getString(index));
					break;
				case ContentTask.TASK_APPEND:
					ContentBrowser.showOverwriteWarning(owner);
					break;
				case ContentTask.TASK_OPENURL:
					ContentBrowser.openUrl(owner,
							ContentBrowser.getAddressField(owner).getString());
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			String error = "Doc task " + action + " index " + index;

			ContentBrowser.showAlert(owner, error, owner.contentList);
		}
		if (action == task) // else a task started from the screen shown has set its own
			action = -1;
	}

}
