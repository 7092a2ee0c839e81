/*
 * Plays an animation element on a set of target actors. When its timer fires, it records each
 * target's current value of the animated property and applies progress 0. `setProgress` maps
 * progress from 0 to 1 through the element's `valueAt` and sends the result to every target's
 * player. `setIdle` either puts the recorded values back or applies the end value. `setEntries`
 * must come before the timer fires, since every step walks `targets`.
 */
package unnamed;

import java.util.Vector;

public final class AnimatePlayer extends Screen implements DataSink {
	private AbstractElement element;
	private Vector targets;
	private float[] fromValues;

	public AnimatePlayer(ExecActor ea) {
		super(ea);
		// The view this screen was built for is the animation element itself.
		element = (AbstractElement) view;
	}

	public final boolean isAnimation() {
		return true;
	}

	public final boolean isActive() {
		return true;
	}

	public final void setEntries(Vector agents) {
		targets = agents;
	}

	// Records each target's current value, for fill "remove" and accumulate "sum".
	protected final void readProperties(String title) {
		String propertyName = element.getProperty();
		fromValues = new float[targets.size()];

		for (int i = 0; i < targets.size(); i++) {
			ExecActor ea = (ExecActor) targets.elementAt(i);
			if (propertyName.equals("Width")) {
				// Width and height are the third and fourth bounds values. Property names not
				// handled here keep a starting value of 0.
				fromValues[i] = ea.getBounds().getValues()[2];
			}
			else if (propertyName.equals("Height")) {
				fromValues[i] = ea.getBounds().getValues()[3];
			}
			else if (propertyName.equals("LinePaint") || propertyName.equals("FillPaint")) {
				fromValues[i] = ea.getView().getHexInt(propertyName);
			}
			else if (propertyName.equals("Scale")) {
				fromValues[i] = 1.0F;
			}
		}
	}

	public final void setProgress(float scale) {
		String propertyName = element.getProperty();
		float value = element.valueAt(scale);

		if (propertyName.equals("Width")) {
			// Scales by the screen size over the origin size: value 50 with `screenWidth` 240 and
			// `originX` 120 becomes 100.
			value = value * view.context.screenWidth / view.context.originX;
		}
		else if (propertyName.equals("Height")) {
			value = value * view.context.screenHeight / view.context.originY;
		}
		boolean sum = element.getAccumulate().equals("sum");
		for (int i = 0; i < targets.size(); i++) {
			Screen t = ((ExecActor) targets.elementAt(i)).getPlayer();
			// With accumulate "sum" the value adds to the recorded start: a start of 20 and a
			// value of 30 give 50.
			t.onValue(propertyName, "replace", sum ? fromValues[i] + value : value);
		}
	}

	public final void onTimer(int expired, long elapsed) {
		readProperties(null);
		setProgress(0.0F);
		super.onTimer(expired, elapsed);
	}

	public final void setIdle() {
		// Fill "remove" restores the values recorded at the start; any other fill keeps the final
		// value.
		if (element.getFillMode().equals("remove")) {
			String propertyName = element.getProperty();
			for (int i = 0; i < targets.size(); i++) {
				Screen t = ((ExecActor) targets.elementAt(i)).getPlayer();
				t.onValue(propertyName, "replace", fromValues[i]);
			}
		}
		else {
			setProgress(1.0F);
		}
		super.setIdle();
	}
}
