package unnamed;

import java.util.Vector;

/**
 * A SMIL-like animation description: attributeName, values (blank separated)
 * or from/to, keyTimes, calcMode, fill and accumulate. Used as is for Animate
 * and Set.
 */
public class AbstractElement extends ExpressionElement {

	/**
	 * calcMode: 0 discrete, 1 linear, 2 paced or spline.
	 */
	protected int mode;

	/**
	 * Time of each value, 0..1.
	 */
	protected float[] keyTimes;

	private float[] values;



	protected AbstractElement(final ContentController c) {
		this(c, "Animate");
	}



	protected AbstractElement(final ContentController c, final String name) {
		super(c, name);
	}



	protected void parseStyle(final String style) {
		super.parseStyle(style);
		final String calc = getAttribute("calcMode");
		// Any other calcMode, the empty one included, is linear (1).
		this.mode = calc.equals("discrete") ? 0 : (calc.equals("paced") || calc.equals("spline")) ? 2 : 1;

		Vector list = splitList(getAttribute("values"));
		if (list.size() == 0) {
			// Without values the animation runs from "from" to "to", so it always has at least two
			// values.
			list.addElement(getAttribute("from"));
			list.addElement(getAttribute("to"));
		} else if (list.size() == 1) {
			// a single value is held from start to end
			list.addElement(list.elementAt(0));
		}
		// n is at least 2, so n - 1 below is never zero.
		final int n = list.size();
		parseValues(list);
		parseTangents(getAttribute("keySplines"));

		// keyTimes, evenly spaced when absent
		list = splitList(getAttribute("keyTimes"));
		this.keyTimes = new float[n];
		for (int i = 0; i < n; i++) {
			// keyTimes are used only when their count equals n. Otherwise they are spaced evenly:
			// n = 3 gives 0, 0.5, 1.
			this.keyTimes[i] = (list.size() == n) ? Float.parseFloat((String) list.elementAt(i)) : (float) i / (n - 1);
		}
	}



	protected void parseValues(final Vector list) {
		final float[] parsed = new float[list.size()];
		for (int i = 0; i < parsed.length; i++) {
			try {
				parsed[i] = Float.parseFloat((String) list.elementAt(i));
			} catch (final Exception x) {
				// A value that doesn't parse counts as 0.
				parsed[i] = 0.0f;
			}
		}
		setValues(parsed);
	}



	/**
	 * Does nothing here; subclasses that use keySplines override it.
	 */
	protected void parseTangents(final String s) {
	}



	protected final void setValues(final float[] values) {
		this.values = values;
	}



	/**
	 * @return i in 1..n-1 with keyTimes[i-1] <= t < keyTimes[i], the last
	 *         segment when t is past it
	 */
	protected final int findSegment(final float t) {
		int i = 1;
		// Example: keyTimes 0, 0.5, 1 give 1 for t = 0.2 and 2 for t = 0.7. A t of 1 or more stays
		// in the last segment.
		while ((i < this.keyTimes.length - 1) && (t >= this.keyTimes[i])) {
			i++;
		}
		return i;
	}



	protected float interpolate(final float t, final float[] times, final float[] vals) {
		return interpolate(t, times[0], times[1], vals[0], vals[1]);
	}



	protected final float interpolate(final float t, final float t0, final float t1, final float v0, final float v1) {
		// Example: t0 0, t1 0.5, v0 10, v1 20 and t 0.25 give 15. A t outside t0..t1 continues the
		// line.
		return v0 + (v1 - v0) * (t - t0) / (t1 - t0);
	}



	/**
	 * Value at time t (0..1): the held value when discrete, otherwise
	 * interpolated in its segment.
	 */
	public final float valueAt(final float t) {
		final int i = findSegment(t);
		if (this.mode == 0) {
			// Discrete mode holds the segment's first value until its end time. With keyTimes 0,
			// 0.5, 1, t = 1 gives values[2].
			return this.values[(t < this.keyTimes[i]) ? i - 1 : i];
		}
		return interpolate(t, new float[] { this.keyTimes[i - 1], this.keyTimes[i] },
				new float[] { this.values[i - 1], this.values[i] });
	}



	/**
	 * Splits a list on blanks (';' separates the style and ',' the x,y of a
	 * point).
	 */
	protected static Vector splitList(final String s) {
		final Vector list = new Vector();
		int start = 0;
		int end;
		while ((end = s.indexOf(' ', start)) != -1) {
			// Runs of blanks give no empty items, so a blank or empty string gives an empty list.
			// Only ' ' separates items.
			if (end > start) {
				list.addElement(s.substring(start, end));
			}
			start = end + 1;
		}
		if (start < s.length()) {
			list.addElement(s.substring(start));
		}
		return list;
	}



	public final String getAccumulate() {
		return getAttribute("accumulate");
	}



	public final String getFillMode() {
		return getAttribute("fill");
	}



	public final String getProperty() {
		return getAttribute("attributeName");
	}



	public void reset() {
		// parseStyle must run again before valueAt is used.
		this.values = null;
		this.keyTimes = null;
	}
}
