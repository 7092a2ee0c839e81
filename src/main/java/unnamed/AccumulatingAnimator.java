package unnamed;

import java.util.Vector;

public final class AccumulatingAnimator extends Screen implements DataSink {

	public AccumulatingAnimator(ExecActor elem) {
		super(elem);
		animation = (MotionAnimation) view;
		baseOffset = new float[2];
	}

	public final boolean isTransparent() {
		return true;
	}

	public final void setEntries(Vector provvec) {
		targets = provvec;
	}

	// Takes the targets' current position as the base for "sum" accumulation.
	protected final void onTitle(String feed) {
		for (int i = 0; i < targets.size(); i++) {
			ExecActor elem = (ExecActor) targets.elementAt(i);
			Bounds bounds = elem.getBounds();
			int position[] = bounds.getValues();
			baseOffset[0] = position[0];
			baseOffset[1] = position[1];
		}

	}

	public final void setScale(float scale) {
		try {
			float values[] = animation.pointAt(scale);
			String accumulate = animation.getAccumulate();
			for (int i = 0; i < targets.size(); i++) {
				ExecActor elem = (ExecActor) targets.elementAt(i);
				Screen player = elem.getPlayer();
				if (accumulate.equals("sum")) {
					values[0] = baseOffset[0] + values[0];
					values[1] = baseOffset[1] + values[1];
				}
				player.onValues(values);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void onTimer(int k, long l) {
		onTitle(null);
		setScale(0.0F);
		super.onTimer(k, l);
	}

	public final void setIdle() {
		if (animation.getFillMode().equals("remove")) {
			for (int i = 0; i < targets.size(); i++) {
				ExecActor elem = (ExecActor) targets.elementAt(i);
				Screen player = elem.getPlayer();
				player.onValues(baseOffset);
			}

		} else {
			String accumulate = animation.getAccumulate();
			float lastPoint[] = animation.lastPoint();
			float values[] = { lastPoint[0], lastPoint[1] };
			if (accumulate.equals("sum")) {
				values[0] = baseOffset[0] + values[0];
				values[1] = baseOffset[1] + values[1];
			}
			for (int i = 0; i < targets.size(); i++) {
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
