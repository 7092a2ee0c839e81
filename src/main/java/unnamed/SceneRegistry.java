/*
 * Single shared store of bitmap fonts keyed by name; loadFonts fills it from resource files and
 * getFont reads it.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

public final class SceneRegistry {
	private static SceneRegistry instance;
	private final Hashtable fonts = new Hashtable(5);

	static {
		instance = new SceneRegistry();
	}

	/**
	 * Each call replaces every font, reading "Res/<name>.jmf"; a font whose file fails to load is
	 * skipped.
	 */
	public final void loadFonts(String[][] fontDefs, ContentController controller) {
		fonts.clear();
		for (int i = 0; i < fontDefs.length; i++) {
			BitmapFont font = new BitmapFont();
			try {
				font.load(controller.findResourceId("Res/" + fontDefs[i][0] + ".jmf"), controller);
				fonts.put(fontDefs[i][0], font);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static SceneRegistry getInstance() {
		return instance;
	}

	/**
	 * An unknown name falls back to the first font the table enumerates, or null when no font is
	 * loaded.
	 */
	public final BitmapFont getFont(String name) {
		Object font;
		if ((font = fonts.get(name)) == null) {
			if (fonts.size() > 0) {
				font = fonts.elements().nextElement();
			}
		}
		return (BitmapFont) font;
	}
	protected final void clearFonts() {
		fonts.clear();
	}
}
