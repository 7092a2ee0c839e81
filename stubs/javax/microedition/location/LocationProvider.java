// Stand-in for JSR-179 javax.microedition.location.LocationProvider. The position is the system property
// "jmmobile.location" = "lat,lon[,alt[,speed,course]]" (degrees, metres, m/s, degrees), re-read on every
// update so a run can change it. Without the property getInstance throws LocationException (no provider).
package javax.microedition.location;

public class LocationProvider implements Runnable {
	public static final int AVAILABLE = 1;
	public static final int TEMPORARILY_UNAVAILABLE = 2;
	public static final int OUT_OF_SERVICE = 3;

	private static Location lastKnown;

	private LocationListener listener;
	private int interval;
	private Thread thread;

	private LocationProvider() {
	}

	/** null when the set position lacks what the criteria require. */
	public static LocationProvider getInstance(Criteria criteria) throws LocationException {
		double[] v = read();
		if (v == null) {
			throw new LocationException("no position: set -Djmmobile.location=lat,lon[,alt[,speed,course]]");
		}
		if (criteria != null && ((criteria.altitudeRequired && v.length < 3)
				|| (criteria.speedAndCourseRequired && v.length < 5))) {
			return null;
		}
		return new LocationProvider();
	}

	public static Location getLastKnownLocation() {
		return lastKnown;
	}

	public int getState() {
		return read() != null ? AVAILABLE : TEMPORARILY_UNAVAILABLE;
	}

	/** interval in seconds, -1 = 1 s, 0 = no updates; timeout and maxAge are ignored. */
	public synchronized void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
		this.listener = listener;
		this.interval = (interval == -1) ? 1 : interval;
		if (listener != null && this.interval > 0 && thread == null) {
			thread = new Thread(this);
			thread.setDaemon(true);
			thread.start();
		}
	}

	public void run() {
		while (true) {
			LocationListener l;
			int wait;
			synchronized (this) {
				if (listener == null || interval <= 0) {
					thread = null;
					return;
				}
				l = listener;
				wait = interval;
			}
			Location location = current();
			if (location.isValid()) {
				lastKnown = location;
			}
			l.locationUpdated(this, location);
			try {
				Thread.sleep(wait * 1000L);
			} catch (InterruptedException e) {
			}
		}
	}

	private static Location current() {
		double[] v = read();
		long now = System.currentTimeMillis();
		if (v == null) {
			return new Location(null, Float.NaN, Float.NaN, now);
		}
		return new Location(new QualifiedCoordinates(v[0], v[1], v.length > 2 ? (float) v[2] : Float.NaN),
				v.length > 3 ? (float) v[3] : Float.NaN, v.length > 4 ? (float) v[4] : Float.NaN, now);
	}

	/** The property as numbers, or null when absent or malformed. */
	private static double[] read() {
		String s = System.getProperty("jmmobile.location");
		if (s == null) {
			return null;
		}
		int n = 1;
		for (int i = s.indexOf(','); i >= 0; i = s.indexOf(',', i + 1)) {
			n++;
		}
		if (n < 2) {
			return null;
		}
		double[] v = new double[n];
		int from = 0;
		try {
			for (int i = 0; i < n; i++) {
				int to = s.indexOf(',', from);
				if (to < 0) {
					to = s.length();
				}
				v[i] = Double.parseDouble(s.substring(from, to).trim());
				from = to + 1;
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return v;
	}
}
