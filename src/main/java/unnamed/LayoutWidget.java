package unnamed;

public final class LayoutWidget implements ScreenProvider {
	private static String SEPARATOR = ",bgi:";
	protected ContainerPanel layout;
	private Bounds source;
	// element of the background image action
	private ExpressionElement frameSource;

	public LayoutWidget(ContentController cc, String cfg) {
		// <layout>,bgi:<action-id>

		ExecActor action = null;
		int sep1;
		String bgi = null;

		if ((sep1 = cfg.indexOf(SEPARATOR)) != -1) {
			if ((action = cc.findExecAction(cfg.substring(sep1 + SEPARATOR.length()))) != null) {
				bgi = (frameSource = action.getFrameSource()).getAttribute("FileName");
				if (bgi.equals("")) {
					bgi = null;
				}
			}
			cfg = cfg.substring(0, sep1);
		}

		//  <orientation>:<max>:[<highlight>:]<viewport-id>

		int max = 0, sep2;
		String aux;

		aux = cfg.substring(0, sep2 = cfg.indexOf(':'));
		int forientation = "vertical".equals(aux) ? 1 :
		    "horizontal".equals(aux) ? 2 : 0;

		// <max>:[<highlight>:]<viewport-id>

		cfg = cfg.substring(sep2 + 1);
		aux = cfg.substring(0, sep2 = cfg.indexOf(':'));

		if ((aux != null) && !aux.equals("")) {
			max = Integer.parseInt(aux);
		}

		// [<highlight>:]<viewport-id>

		cfg = cfg.substring(sep2 + 1);
		aux = null;

		if ((sep2 = cfg.indexOf(':')) != -1) {
			aux = cfg.substring(0, sep2);
			cfg = cfg.substring(sep2 + 1);
		}

		// <viewport-id>

		source = cc.getLayer(cfg);

		if (source == null) {
			try {
				source = new Bounds(cc, cfg, null);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		layout = new ContainerPanel(this, forientation, max, aux, bgi);
	}

	public final ViewHost getArea() {
		return null;
	}

	public final Bounds getBounds() {
		return source;
	}

	public final ExpressionElement getFrameSource() {
		return frameSource;
	}

	public final Object getMedia() {
		return null;
	}

	protected final void dispose() {
		layout.reset();
		source = null;
	}

}
