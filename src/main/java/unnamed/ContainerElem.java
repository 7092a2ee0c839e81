/*
 * Groups timed child intervals and runs them according to the element name. For "par", each child
 * whose time window covers the current elapsed time is started. For "seq", one child runs at a
 * time and its next sibling starts when it ends. For "excl", at most one child is active, chosen
 * from the controller's exclusiveItems, an index saved in tempCache, or the most recently started
 * candidate. activeChildren is created in complete, so complete must run before begin,
 * activateChild or reset. When table data is set, the controller turns it into children on
 * complete or cancelActors, and reset frees them again.
 */
package unnamed;

import java.util.Vector;

public class ContainerElem extends ExecInterval {

	/**
	 * Rows handed to the controller's buildTimeline to create children; a non-null value also
	 * makes isScene true.
	 */
	private String[][] tableData;
	/**
	 * The running children; sized for all children under "par" and for one otherwise.
	 */
	private Vector activeChildren;

	private ContainerElem (ContentController context, String name, int begin, int duration) {
		super (context, name);
		tableData = null;
		this.duration = duration;
		this.delay = begin;
	}

	/**
	 * timing[0] is the begin delay and timing[1] the duration.
	 */
	public ContainerElem(ContentController context, String name,
			int[] timing, String repeat, String id) {
		this(context, name, timing[0], timing[1]);
		setRepeatCount(repeat);
		setAttribute("ID", id);
	}

	protected final boolean isGroup () {
		return true;
	}

	/**
	 * For excl, activates the first child.
	 */
	protected final void releaseMedia () {
		if (isExclusive()) {
			activateChild((ExecInterval) ((hasChildren()) ? children.getElementAt(0)
							: null));
		}
	}

	/**
	 * For excl, searches from the second child for the first child that is a group and activates
	 * it.
	 */
	protected void acquireMedia() {
		if (isExclusive()) {
			ExecInterval newActor = (ExecInterval) children.getElementAt(1);
			while (newActor != null && !newActor.isGroup()) {
				newActor = (ExecInterval) newActor.nextSibling();
			}
			activateChild(newActor);
		}
	}

	protected final boolean isExclusive () {
		return name.equals("excl");
	}

	protected final void selectChild(ExecInterval child) {
		activateChild(child);
	}

	/**
	 * Acts only while state is 2. It drops and stops the child, and under "seq" starts the next
	 * sibling: a sibling delay of 500 gives startAt(-500), and Integer.MAX_VALUE gives startAt(0).
	 * The child's end actions run last.
	 */
	protected final void removeActiveChild(ExecInterval child) {
		if (state == 2) {
			activeChildren.removeElement(child);
			child.stopAll();
			if (!name.equals("par")) {
				if (name.equals("seq")) {
					ExecInterval newChild;
					if ((newChild = ((ExecInterval) child.nextSibling())) != null) {
						activeChildren.addElement(newChild);
						newChild.startAt(newChild.delay == Integer.MAX_VALUE ? 0 : -newChild.delay);
					}
				} else {
					isExclusive();
				}
			}
			child.runEndActions();
		}
	}

	/**
	 * Every child is disposed before the superclass step runs.
	 */
	protected void finishActors () {
		if (children != null) {
			int count = children.size();
			for (int i = 0; i < count; i++) {
				((ExecInterval) children.getElementAt(i)).dispose();
			}
		}
		super.finishActors();
	}

	/**
	 * Children are built from table data first so the "par" Vector can be sized from them;
	 * activeChildren is created once and kept across later calls.
	 */
	protected void complete() {
		applyTableData();
		super.complete();
		if (activeChildren == null) {
			if ((name.equals("par")) && (children != null)) {
				activeChildren = new Vector(children.size());
			} else {
				activeChildren = new Vector(1);
			}
		}
	}

	protected boolean hasOwnLayout() {
		return false;
	}

	protected final void onFinish() {
		complete();
		if (hasChildren()) {
			int count = children.size();
			for (int i = 0; i < count; i++) {
				((ExecInterval) children.getElementAt(i)).onFinish();
			}
		}
	}

	protected final void setTableData(String[][] data) {
		tableData = data;
	}

	private void applyTableData() {
		if (tableData != null) {
			context.buildTimeline(tableData, this);
			if (hasChildren()) {
				int count = children.size();
				for (int i = 0; i < count; i++) {
					((ExecInterval) children.getElementAt(i)).onFinish();
				}
			}
		}
	}

	protected boolean isScene() {
		if (tableData != null) {
			return true;
		}
		return false;
	}

	/**
	 * Only groups with table data drop their children here, so the next complete or cancelActors
	 * rebuilds them.
	 */
	private void releaseTableData() {
		if (tableData != null) {
			context.releaseMemory();
			for (int i = 0; i < children.size(); i++) {
				((ExecInterval) children.getElementAt(i)).dispose();
			}
			children.removeAllElements();
			children = null;
			System.gc();
		}
	}

	protected final void cancelActors() {
		applyTableData();
		super.cancelActors();
	}

	/**
	 * A "par" child starts when its delay is not Integer.MAX_VALUE and its end lies past elapsed,
	 * at offset elapsed - delay; for example, elapsed 300 with delay 100 and duration 500 starts
	 * at 200.
	 */
	protected void begin() {
		super.begin();
		if (hasChildren()) {
			int count = children.size();
			if (name.equals("par")) {
				for (int i = 0; i < count; i++) {
					ExecInterval item = ((ExecInterval) children.getElementAt(i));
					if (item.delay != Integer.MAX_VALUE
							&& (item.duration == Integer.MAX_VALUE || item.delay + item.duration > elapsed)) {
						item.startAt(elapsed - item.delay);
						activeChildren.addElement(item);
					}
				}
			} else if (name.equals("seq")) {
				ExecInterval item;
				// runOffset accumulates delay + duration in child order. With children (0,1000)
				// and (200,500) and elapsed 1500, runOffset reaches 1700 at the second child, so
				// it starts at 1500 - 1700 + 500 = 300.
				int runOffset = 0;
				for (int i = 0; i < count; i++) {
					item = ((ExecInterval) children.getElementAt(i));
					if ((runOffset += (item.delay + item.duration)) > elapsed) {
						activeChildren.addElement(children.getElementAt(i));
						item.startAt(elapsed - runOffset + item.duration);
						break;
					}
				}
			} else if (name.equals("excl")) {
				// Selection order: the first child listed in exclusiveItems, then the index reset
				// saved in tempCache under this element's ID, then the startable child with the
				// smallest non-negative elapsed - delay.
				ContainerElem mutex = this;
				ExecInterval selected = null;
				ExecInterval latest = null;
				int choiceOffset = Integer.MAX_VALUE;
				int mutexCount = mutex.children.size();
				int mutexIdx = 0;
				while (mutexIdx < mutexCount) {
					if (mutex.context.exclusiveItems.contains(mutex.children.getElementAt(mutexIdx))) {
						selected = (ExecInterval) mutex.children.getElementAt(mutexIdx);
						break;
					}
					mutexIdx++;
				}
				if (selected == null) {
					Object saved = null;
					int fallback;
					if ((saved = mutex.context.tempCache.get(mutex
							.getAttribute("ID"))) != null) {
						fallback = ((Integer) saved).intValue();
						// A saved index at or beyond the current child count is ignored.
						if (fallback < mutexCount) {
							selected = (ExecInterval) mutex.children.getElementAt(fallback);
						}
					}
				}
				ExecInterval candidate = null;
				for (int i = 0; i < mutexCount; i++) {
					candidate = ((ExecInterval) mutex.children.getElementAt(i));
					if (candidate.canStart()) {
						if (candidate.delay != Integer.MAX_VALUE
								&& (candidate.duration == Integer.MAX_VALUE || candidate.delay
										+ candidate.duration > mutex.elapsed)) {
							if (mutex.elapsed - candidate.delay >= 0) {
								// pick the child that started most recently
								if ((mutex.elapsed - candidate.delay) < choiceOffset) {
									latest = candidate;
									choiceOffset = mutex.elapsed
											- candidate.delay;
								}
							} else {
								// Children whose delay lies ahead are given a negative start
								// offset instead of being chosen.
								candidate.startAt(mutex.elapsed
										- candidate.delay);
							}
						}
					}
				}
				if (selected != null) {
					mutex.activateChild(selected);
				} else if (latest != null) {
					mutex.activateChild(latest);
				}
			}
		}
	}

	/**
	 * Does nothing unless state is 2. excl stops every active child and seq stops its single one;
	 * par keeps the others running. The child is then added once and started from 0.
	 */
	protected final void activateChild(ExecInterval child) {
		if (state != 2) {
			return;
		}
		int actCount = activeChildren.size();
		if (isExclusive()) {
			for (int i = 0; i < actCount; i++) {
				((ExecInterval) activeChildren.elementAt(i)).stopAll();
			}
			activeChildren.removeAllElements();
		} else if ((name.equals("seq")) && actCount > 0) {
			((ExecInterval) activeChildren.elementAt(0)).stopAll();
			activeChildren.removeAllElements();
		}
		if (!activeChildren.contains(child)) {
			activeChildren.addElement(child);
		}
		child.startAt(0);
	}

	protected void reset () {
		super.reset();
		int count = activeChildren.size();
		// For excl, the active child's index is saved only when that child's delay is
		// Integer.MAX_VALUE; otherwise the entry is removed, and begin reads it back.
		if (isExclusive()) {
			if (count > 0
					&& ((ExecInterval) activeChildren.elementAt(0)).delay == Integer.MAX_VALUE) {
				context.tempCache.put(getAttribute("ID"), new Integer(
						children.indexOf(activeChildren.elementAt(0))));
			} else {
				context.tempCache.remove(getAttribute("ID"));
			}
		}
		for (int i = 0; i < count; i++) {
			((ExecInterval) activeChildren.elementAt(i)).stopAll();
		}
		activeChildren.removeAllElements();
		releaseTableData();
	}

	/**
	 * Children are tried from last to first, and the first child that handles the event ends the
	 * search.
	 */
	protected boolean handlePointer(int type, int x, int y) {
		boolean answer = false;
		if (hasChildren()) {
			ExecInterval child;
			for (int i = children.size() - 1; i >= 0; i--) {
				child = (ExecInterval) children.getElementAt(i);
				if (child != null && child.handlePointer(type, x, y)) {
					return true;
				}
			}
		}
		return answer;
	}

	public void dispose() {
		super.dispose();
		if (children != null) {
			children.removeAllElements();
			children = null;
		}
	}
}
