/*
 * Drives a motion animation over a list of target actors, moving each target through its player's
 * onValues. onTimer first records each target's current bounds position as a base offset, then
 * applies the path's start point. setProgress samples the MotionAnimation path at a progress
 * value; when accumulate is "sum" it adds each target's base to that point. setIdle leaves targets
 * either at their base or at the path's last point, depending on the fill mode. setEntries must be
 * called before any of these, because they all read targets.
 */
package unnamed;

import java.util.Vector;

public final class AccumulatingAnimator extends Screen implements DataSink {

	public AccumulatingAnimator(ExecActor elem) {
		super(elem);
		animation = (MotionAnimation) view;
		baseOffset = new float[2];
	}

	public final boolean isAnimation() {
		return true;
	}

	public final void setEntries(Vector agents) {
		targets = agents;
	}

	// Takes each target's current position as its base for "sum" accumulation.
	protected final void readProperties(String title) {
		// Holds two floats per target: x at 2*i and y at 2*i+1. For example, three targets give
		// six entries.
		baseOffset = new float[targets.size() * 2];
		for (int i = 0; i < targets.size(); i++) {
			ExecActor elem = (ExecActor) targets.elementAt(i);
			Bounds bounds = elem.getBounds();
			int position[] = bounds.getValues();
			baseOffset[2 * i] = position[0];
			baseOffset[2 * i + 1] = position[1];
		}

	}

	public final void setProgress(float scale) {
		try {
			float values[] = animation.pointAt(scale);
			String accumulate = animation.getAccumulate();
			for (int i = 0; i < targets.size(); i++) {
				ExecActor elem = (ExecActor) targets.elementAt(i);
				Screen player = elem.getPlayer();
				if (accumulate.equals("sum")) {
					// In "sum" mode the sampled point is relative to each target's base. For
					// example, base (10,20) and point (5,-3) send (15,17).
					player.onValues(new float[] { baseOffset[2 * i] + values[0], baseOffset[2 * i + 1] + values[1] });
				} else {
					player.onValues(values);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void onTimer(int timerId, long value) {
		// The bases are captured before setProgress(0), so the first frame is built on the
		// targets' current positions.
		readProperties(null);
		setProgress(0.0F);
		super.onTimer(timerId, value);
	}

	public final void setIdle() {
		// A fill mode of "remove" puts every target back at the base position it had when the
		// animation started.
		if (animation.getFillMode().equals("remove")) {
			for (int i = 0; i < targets.size(); i++) {
				ExecActor elem = (ExecActor) targets.elementAt(i);
				Screen player = elem.getPlayer();
				player.onValues(new float[] { baseOffset[2 * i], baseOffset[2 * i + 1] });
			}

		} else {
			String accumulate = animation.getAccumulate();
			float lastPoint[] = animation.lastPoint();
			for (int i = 0; i < targets.size(); i++) {
				// Each target gets a fresh copy of the last point, because "sum" changes the array
				// in place; reusing one array would stack one target's base onto the next.
				float values[] = { lastPoint[0], lastPoint[1] };
				if (accumulate.equals("sum")) {
					values[0] = baseOffset[2 * i] + values[0];
					values[1] = baseOffset[2 * i + 1] + values[1];
				}
				ExecActor elem = (ExecActor) targets.elementAt(i);
				Screen player = elem.getPlayer();
				player.onValues(values);
			}

		}
		super.setIdle();
	}

	public final boolean isActive() {
		return true;
	}

	private MotionAnimation animation;
	private Vector targets;
	private float baseOffset[];
}
