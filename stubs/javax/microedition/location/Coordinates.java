// Stand-in for JSR-179 javax.microedition.location.Coordinates: only the members JMMobile calls.
package javax.microedition.location;

public class Coordinates {
	private double latitude;
	private double longitude;
	private float altitude;

	/**
	 * No range check, unlike JSR-179, which throws IllegalArgumentException for latitude or
	 * longitude out of range.
	 */
	public Coordinates(double latitude, double longitude, float altitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Float.NaN when unknown. */
	public float getAltitude() {
		return altitude;
	}
}
