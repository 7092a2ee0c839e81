package unnamed;

final class AnimationLoop implements Runnable {

	private final TextItem owner;



	AnimationLoop(final TextItem owner) {
		this.owner = owner;
	}



	/**
	 * Loops while state is 1 or 2, advancing one step every 50 ms; an interrupt is only logged, so
	 * the loop ends only when state changes.
	 */
	public final void run() {
		final int[] area = this.owner.app.getBounds().getValues();
		// Fire any scrolling animation.
		while ((this.owner.state == 2) || (this.owner.state == 1)) {
			// Advance the scrolling position until it passes the content width,
			// then reposition it to the beginning.
			if (TextItem.getScrollOffset(this.owner) <= TextItem.getContentLength(this.owner)) {
				// Modify the scrolling step to get faster or slower scrolling of
				// the ticker.
				TextItem.incrementScrollOffset(this.owner, 1);
			} else {
				// Once past the content length, the offset restarts below zero: minus the area
				// height when wrapping, minus the width otherwise.
				if (TextItem.isWrap(this.owner)) {
					TextItem.setScrollOffset(this.owner, -area[3]);
				} else {
					TextItem.setScrollOffset(this.owner, -area[2]);
				}
			}

			this.owner.host.repaintArea(area[0], area[1], area[2] + 1, area[3] + 2);
			try {
				Thread.sleep(50);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
