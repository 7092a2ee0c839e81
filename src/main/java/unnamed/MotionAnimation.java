/*
 * Holds a motion path as screen-scaled points, with optional cubic Bezier control points per
 * segment, and computes the position at a given time. parseValues and parseTangents fill the
 * arrays. pointAt picks the segment from keyTimes through findSegment, then holds the previous
 * point, interpolates linearly, or evaluates the Bezier curve. reset clears both arrays.
 */
package unnamed;

import java.util.Vector;

public final class MotionAnimation extends AbstractElement {

	/**
	 * One [x, y] pair per key point, scaled from the origin coordinate space to the screen; null
	 * before parseValues and after reset.
	 */
	private float[][] points;

	/**
	 * Bezier control points per segment: x1, y1, x2, y2.
	 */
	private float[][] tangents;



	protected MotionAnimation(final ContentController controller) {
		super(controller, "AnimateMotion");
	}



	/**
	 * Throws if points is null or the path was empty.
	 */
	public final float[] lastPoint() {
		return this.points[this.points.length - 1];
	}



	/**
	 * Parses "x,y" points and scales them to the screen size.
	 *
	 * @param path the point strings
	 */
	protected final void parseValues(final Vector path) {
		final int size = path.size();
		String point;
		int index;
		this.points = new float[size][2];
		for (int i = 0; i < size; i++) {
			point = (String) path.elementAt(i);
			index = point.indexOf(',');

			// parse x
			try {
				// A point without a comma makes substring(0, -1) throw, so x falls back to 0,
				// while y then parses the whole string; non-numeric parts also become 0.
				this.points[i][0] = Integer.parseInt(point.substring(0, index)) * this.context.screenWidth
						/ this.context.originX;
			} catch (final Exception x) {
				this.points[i][0] = 0.0f;
			}

			// parse y
			try {
				this.points[i][1] = Integer.parseInt(point.substring(index + 1)) * this.context.screenHeight
						/ this.context.originY;
			} catch (final Exception x) {
				this.points[i][1] = 0.0f;
			}
		}
	}



	public final float[] pointAt(float t) {
		float[] result = new float[2];
		float ti;
		float tf;
		final int index = findSegment(t);

		// Mode 0 holds the previous point; modes 1 and 2 interpolate.
		switch (this.mode) {
		case 0:
			System.arraycopy(this.points[index - 1], 0, result, 0, 2);
			break;
		case 1:
		case 2:
			ti = this.keyTimes[index - 1];
			tf = this.keyTimes[index];
			// Linear interpolation is used whenever tangents is null, including after
			// parseTangents failed.
			if (this.tangents == null) {
				// Linear
				final float xi = this.points[index - 1][0];
				final float xf = this.points[index][0];
				result[0] = interpolate(t, new float[] { ti, tf }, new float[] { xi, xf });
				final float yi = this.points[index - 1][1];
				final float yf = this.points[index][1];
				result[1] = interpolate(t, new float[] { ti, tf }, new float[] { yi, yf });
			} else {
				// Bezier
				// Remaps t to [0,1] from actual [ti,tf].
				t = (t - ti) / (tf - ti);

				// Tangent row index - 1 belongs to the segment that starts at point index - 1.
				final float[] cp1 = { this.tangents[index - 1][0], this.tangents[index - 1][1] };
				final float[] cp2 = { this.tangents[index - 1][2], this.tangents[index - 1][3] };
				final float[] p1 = this.points[index - 1];
				final float[] p2 = this.points[index];

				// Cubic Bezier weights (1-t)^3, 3(1-t)^2 t, 3t^2(1-t) and t^3; at t = 0.5 they are
				// 0.125, 0.375, 0.375 and 0.125. The int cast drops the fraction.
				result[0] = (int) ((1.0 - t) * (1.0 - t) * (1.0 - t) * p1[0] + (1.0 - t) * 3.0 * (1.0 - t) * t * cp1[0]
						+ t * 3.0 * t * (1.0 - t) * cp2[0] + t * t * t * p2[0]);
				result[1] = (int) ((1.0 - t) * (1.0 - t) * (1.0 - t) * p1[1] + (1.0 - t) * 3.0 * (1.0 - t) * t * cp1[1]
						+ t * 3.0 * t * (1.0 - t) * cp2[1] + t * t * t * p2[1]);
			}
			break;
		}
		return result;
	}



	/**
	 * Parses the control points, four values per segment, scaled to the screen
	 * size.
	 *
	 * @param s the list of control point values
	 */
	protected final void parseTangents(final String s) {
		// An empty string leaves any existing tangents unchanged.
		if (!s.equals("")) {
			final Vector list = splitList(s);
			try {
				// Values beyond a multiple of four are ignored, so ten values give two segments.
				final int len = list.size() / 4;
				String value;
				this.tangents = new float[len][4];
				for (int i = 0; i < len; i++) {
					for (int j = 0; j < 4; j++) {
						value = (String) list.elementAt((i << 2) + j);
						// Even positions are x values scaled by width, odd positions y values
						// scaled by height.
						if ((j == 0) || (j == 2)) {
							this.tangents[i][j] = Integer.parseInt(value) * this.context.screenWidth
									/ this.context.originX;
						} else {
							this.tangents[i][j] = Integer.parseInt(value) * this.context.screenHeight
									/ this.context.originY;
						}
					}
				}
			} catch (final Exception x) {
				x.printStackTrace();
				// One bad number discards all tangents, so pointAt falls back to linear
				// interpolation.
				this.tangents = null;
			}
		}
	}



	/**
	 * After this, parseValues must run again before pointAt or lastPoint can be used.
	 */
	public final void reset() {
		super.reset();
		this.tangents = null;
		this.points = null;
	}
}
