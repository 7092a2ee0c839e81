/*
 * Loads a URL into the owning controller as a Runnable. On a successful load it stops the current
 * scene, resets the session, fills the owner and lays it out, then records the URL or offers a
 * back command. If the load returns a code below -1, it reloads the current history entry instead.
 */
package unnamed;

final class LoadTask implements Runnable {
	private final String url;
	private final boolean fromHistory;
	private final ContentController owner;
	LoadTask(ContentController owner, String url, boolean fromHistory) {
		this.owner = owner;
		this.url = url;
		this.fromHistory = fromHistory;
	}
	public final void run() {
		int code = 0;
		int type;
		// The loader is created once and then reused through the owner.
		if (ContentController.getResourceStore(owner) == null) {
			ContentController.setResourceStore(owner, new DocumentLoader(owner));
		}
		// A result of 0 means success; any other code skips this block.
		if ((code = ContentController.getResourceStore(owner).load(url)) == 0) {
			if (ContentController.getSessionHistory(owner).getPosition() == 0 && ContentController.getSessionHistory(owner).getCurrentType() == 1) {
				owner.host.freeIResources();
			}
			owner.stopScene();
			ContentController.resetSession(owner);
			Screen.loading = true;
			ContentController.getResourceStore(owner).loadInto(owner);
			owner.applyLayout();
			// History navigation does not record again, so the back command is added only when a
			// previous entry exists.
			if (fromHistory) {
				if (ContentController.getSessionHistory(owner).hasPrevious()) {
					owner.commandSet.addCommand(owner.commandSet.prevDocCommandId);
				}
			} else {
				ContentController.getSessionHistory(owner).record(2, url);
				owner.commandSet.addCommand(owner.commandSet.prevDocCommandId);
			}
			owner.updateScene(0);
		}
		if (code < -1) {
			// Type 1 is re-read by the host; type 2 goes through the loader again.
			if ((type = ContentController.getSessionHistory(owner).getCurrentType()) != 0) {
				try {
					switch (type) {
						case 1 :
							Screen.loading = true;
							owner.host.readDocument(ContentController.getSessionHistory(owner).getCurrentUrl());
							break;
						case 2 :
							Screen.loading = true;
							if ((code = ContentController.getResourceStore(owner).load(ContentController.getSessionHistory(owner).getCurrentUrl())) == 0) {
								ContentController.getResourceStore(owner).loadInto(owner);
							}
							break;
					}
					owner.applyLayout();
					owner.updateScene(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on every path, so the canvas is shown again even after failure.
		ContentController.getDisplayOf(owner).setCurrent(owner.canvas);
	}
}
