// Stand-in for JSR-179 javax.microedition.location.Location: only the members JMMobile calls.
package javax.microedition.location;

public class Location {
	private QualifiedCoordinates coordinates;
	private float speed;
	private float course;
	private long timestamp;

	/** coordinates null = an invalid location (no fix). */
	Location(QualifiedCoordinates coordinates, float speed, float course, long timestamp) {
		this.coordinates = coordinates;
		this.speed = speed;
		this.course = course;
		this.timestamp = timestamp;
	}

	public boolean isValid() {
		return coordinates != null;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}

	/** Degrees from true north, Float.NaN when unknown. */
	public float getCourse() {
		return course;
	}

	/** Metres per second, Float.NaN when unknown. */
	public float getSpeed() {
		return speed;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
