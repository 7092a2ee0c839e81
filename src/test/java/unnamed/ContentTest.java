package unnamed;

import org.junit.After;
import org.junit.Before;

import tellazo.mobile.jmmobile.Contents;
import tellazo.mobile.jmmobile.Phone;

/** A phone with JMMobile and a local content server; a content is played as a user plays it. */
public abstract class ContentTest {
	protected Contents contents;
	protected Phone phone;
	protected GameCanvas canvas;

	@Before
	public void start() throws Exception {
		contents = new Contents();
		// Each test gets a new empty record store, so contents from earlier tests do not show in
		// My Contents.
		phone = Phone.start(false);
	}

	@After
	public void stop() {
		// Only the server stops; the phone keeps running until the next start replaces it.
		contents.stop();
	}

	/** Rows of a table, cells separated by '|'. */
	static String[][] rows(String... rows) {
		String[][] table = new String[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			// Limit -1 keeps trailing empty cells, so "|v|0|" gives four cells: "", "v", "0", "".
			table[i] = rows[i].split("\\|", -1);
		}
		return table;
	}

	/** Serves the document, downloads it and plays it from My Contents. */
	protected GameCanvas play(String name, byte[] document) throws Exception {
		contents.put(name + ".jmm", document);
		phone.download(contents.url + name + ".jmm");
		canvas = (GameCanvas) phone.play(name);
		Thread.sleep(300);
		return canvas;
	}

	/** Waits until the text actor shows the expected lines, and returns what it shows. */
	protected String text(String actor, String expected) throws Exception {
		String shown = null;
		// Polls up to 150 times 20 ms apart. The last text seen is returned even if it differs, so
		// the caller's assertion shows it.
		for (int i = 0; i < 150 && !expected.equals(shown); i++) {
			try {
				shown = Screens.text(canvas, actor);
			} catch (NullPointerException e) {
				shown = null; // not shown yet, or between documents
			}
			Thread.sleep(20);
		}
		return shown;
	}
}
