/*
 * Parses a binding of the form "<orientation>:<gap>:[<highlight>:]<viewport-id>", optionally
 * followed by ",bgi:<action-id>", and builds a ContainerPanel from it. Serves that panel as its
 * ScreenProvider, supplying the viewport bounds and the view of the background-image action.
 */
package unnamed;

public final class LayoutWidget implements ScreenProvider {
	private static String SEPARATOR = ",bgi:";
	protected ContainerPanel layout;
	private Bounds viewport;
	// element of the background image action
	private ExpressionElement view;

	public LayoutWidget(ContentController cc, String cfg) {
		// <layout>,bgi:<action-id>

		ExecActor action = null;
		int bgiPos;
		String bgi = null;

		// The optional background suffix is resolved and cut off first so the layout part parses
		// alone.
		if ((bgiPos = cfg.indexOf(SEPARATOR)) != -1) {
			if ((action = cc.findExecAction(cfg.substring(bgiPos + SEPARATOR.length()))) != null) {
				bgi = (view = action.getView()).getAttribute("FileName");
				// An empty file name counts as no background image.
				if (bgi.equals("")) {
					bgi = null;
				}
			}
			cfg = cfg.substring(0, bgiPos);
		}

		//  <orientation>:<gap>:[<highlight>:]<viewport-id>

		int gap = 0, colon;
		String part;

		// Needs at least two colons; e.g. "vertical:4:sel:main" yields orientation 1, gap 4,
		// highlight "sel" and viewport "main".
		part = cfg.substring(0, colon = cfg.indexOf(':'));
		int orientation = "vertical".equals(part) ? 1 :
		    "horizontal".equals(part) ? 2 : 0;

		// <gap>:[<highlight>:]<viewport-id>

		cfg = cfg.substring(colon + 1);
		part = cfg.substring(0, colon = cfg.indexOf(':'));

		if ((part != null) && !part.equals("")) {
			gap = Integer.parseInt(part);
		}

		// [<highlight>:]<viewport-id>

		cfg = cfg.substring(colon + 1);
		part = null;

		// A third colon marks the optional highlight field; without it part stays null.
		if ((colon = cfg.indexOf(':')) != -1) {
			part = cfg.substring(0, colon);
			cfg = cfg.substring(colon + 1);
		}

		// <viewport-id>

		viewport = cc.getLayer(cfg);

		// An id that is not a known layer gets new Bounds; if that fails, the error is printed and
		// viewport stays null.
		if (viewport == null) {
			try {
				viewport = new Bounds(cc, cfg, null);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		layout = new ContainerPanel(this, orientation, gap, part, bgi);
	}

	public final ViewHost getViewHost() {
		return null;
	}

	public final Bounds getBounds() {
		return viewport;
	}

	public final ExpressionElement getView() {
		return view;
	}

	public final Object getDisplayCanvas() {
		return null;
	}

	protected final void dispose() {
		layout.reset();
		viewport = null;
	}

}
