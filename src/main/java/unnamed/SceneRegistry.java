package unnamed;

import java.io.IOException;
import java.util.Hashtable;

public final class SceneRegistry {
	private static SceneRegistry instance;
	private final Hashtable scenes = new Hashtable(5);

	static {
		instance = new SceneRegistry();
	}

	public final void loadScenes(String[][] sceneMeta, ContentController controller) {
		scenes.clear();
		for (int i = 0; i < sceneMeta.length; i++) {
			BitmapFont scene = new BitmapFont();
			try {
				scene.load(controller.findResourceId("Res/" + sceneMeta[i][0] + ".jmf"), controller);
				scenes.put(sceneMeta[i][0], scene);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static SceneRegistry getInstance() {
		return instance;
	}

	public final BitmapFont getScene(String string) {
		Object scene;
		if ((scene = scenes.get(string)) == null) {
			if (scenes.size() > 0) {
				scene = scenes.elements().nextElement();
			}
		}
		return (BitmapFont) scene;
	}
	protected final void clearScenes() {
		scenes.clear();
	}
}
