/*
 * An animation that applies the final value of one named property to every target actor's player
 * on each timer tick. The property is Width, Height, Position, or a hex value such as LinePaint or
 * FillPaint. setEntries must supply the targets before readProperties. With fill mode "remove",
 * the original values are recorded in readProperties and written back in setIdle. setProgress
 * ignores the scale, so no intermediate values are set.
 */
package unnamed;

import java.util.Vector;

public final class PropertyAnimation extends Screen implements DataSink {
	private AbstractElement element;
	private Vector targets;
	private int[] fromX, fromY;
	private int toX, toY;

	public PropertyAnimation(ExecActor ea) {
		super(ea);
		element = (AbstractElement) view;
	}

	public final boolean isAnimation() {
		return true;
	}

	public final boolean isActive() {
		return false;
	}

	public final void setEntries(Vector agents) {
		targets = agents;
	}

	protected final void readProperties(String title) {
		String propertyName = element.getProperty();

		if (element.getFillMode().equals("remove")) {
			// fromX and fromY are parallel to targets by index; fromY is filled only for Position.
			fromX = new int[targets.size()];
			fromY = new int[targets.size()];
			for (int i = 0; i < targets.size(); i++) {
				ExecActor ea = (ExecActor) targets.elementAt(i);
				int[] metrics = ea.getBounds().getValues();

				if (propertyName.equals("Width")) {
					fromX[i] = metrics[2];
				}
				else if (propertyName.equals("Height")) {
					fromX[i] = metrics[3];
				}
				else if (propertyName.equals("LinePaint") || propertyName.equals("FillPaint")) {
					fromX[i] = ea.getView().getHexInt(propertyName);
				}
				else if (propertyName.equals("Position")) {
					fromX[i] = metrics[0];
					fromY[i] = metrics[1];
				}
			}
		}

		if (propertyName.equals("Position")) {
			String encTarget = element.getAttribute("to");
			int sep;

			// Without a comma, toX and toY keep their previous values.
			if ((sep = encTarget.indexOf(',')) != -1) {
				// Design coordinates are mapped to the screen by screen size over origin size;
				// e.g. "120,80" with screen 240x320 and origin 480x640 gives 60,40.
				toX = Integer.parseInt(encTarget.substring(0, sep)) * view.context.screenWidth / view.context.originX;
				toY = Integer.parseInt(encTarget.substring(sep + 1)) * view.context.screenHeight / view.context.originY;
			}
		}
		else if (propertyName.equals("Width")) {
			toX = element.getIntAttribute("to") * view.context.screenWidth / view.context.originX;
		}
		else if (propertyName.equals("Height")) {
			toX = element.getIntAttribute("to") * view.context.screenHeight / view.context.originY;
		}
		else {
			// Any other property reads "to" as a hex integer, as used for the paints.
			toX = element.getHexInt("to");
		}
	}

	public final void onTimer(int expired, long elapsed) {
		super.onTimer(expired, elapsed);
		String propertyName = element.getProperty();

		for (int i = 0; i < targets.size(); i++) {
			Screen t = ((ExecActor) targets.elementAt(i)).getPlayer();
			if (propertyName.equals("Position")) {
				t.onValues(new float[] { toX, toY });
			}
			else {
				t.onValue(propertyName, "replace", toX);
			}
		}
	}

	public final void setIdle() {
		String propertyName = element.getProperty();

		if (element.getFillMode().equals("remove")) {
			for (int i = 0; i < targets.size(); i++) {
				// Restores each target from the index-matched recorded value before the base
				// idles.
				Screen t = ((ExecActor) targets.elementAt(i)).getPlayer();
				if (propertyName.equals("Position")) {
					t.onValues(new float[] { fromX[i], fromY[i] });
				}
				else {
					t.onValue(propertyName, "replace", fromX[i]);
				}
			}
		}
		super.setIdle();
	}

	public final void setProgress(float scale) {
	}
}
