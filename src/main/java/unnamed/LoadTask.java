package unnamed;

final class LoadTask implements Runnable {
	private final String url;
	private final boolean addToHistory;
	private final ContentController owner;
	LoadTask(ContentController owner, String url, boolean addToHistory) {
		this.owner = owner;
		this.url = url;
		this.addToHistory = addToHistory;
	}
	public final void run() {
		int code = 0;
		int type;
		if (ContentController.getResourceStore(owner) == null) {
			ContentController.setResourceStore(owner, new DocumentLoader(owner));
		}
		if ((code = ContentController.getResourceStore(owner).load(url)) == 0) {
			if (ContentController.getSessionHistory(owner).getPosition() == 0 && ContentController.getSessionHistory(owner).getCurrentType() == 1) {
				owner.host.freeIResources();
			}
			owner.stopScene();
			ContentController.resetSession(owner);
			Screen.loading = true;
			ContentController.getResourceStore(owner).setOwner(owner);
			owner.applyLayout();
			if (addToHistory) {
				if (ContentController.getSessionHistory(owner).isPending()) {
					owner.commandSet.addCommand(owner.commandSet.nextCommandId);
				}
			} else {
				ContentController.getSessionHistory(owner).record(2, url);
				owner.commandSet.addCommand(owner.commandSet.nextCommandId);
			}
			owner.updateScene(0);
		}
		if (code < -1) {
			if ((type = ContentController.getSessionHistory(owner).getCurrentType()) != 0) {
				try {
					switch (type) {
						case 1 :
							Screen.loading = true;
							owner.host.readDocument(ContentController.getSessionHistory(owner).getMedia());
							break;
						case 2 :
							Screen.loading = true;
							if ((code = ContentController.getResourceStore(owner).load(ContentController.getSessionHistory(owner).getMedia())) == 0) {
								ContentController.getResourceStore(owner).setOwner(owner);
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
		ContentController.getDisplayOf(owner).setCurrent(owner.canvas);
	}
}
