// Stand-in for JSR-179 javax.microedition.location.Criteria: only the members JMMobile calls.
package javax.microedition.location;

public class Criteria {
	boolean altitudeRequired;
	boolean speedAndCourseRequired;

	public Criteria() {
	}

	public void setAltitudeRequired(boolean altitudeRequired) {
		this.altitudeRequired = altitudeRequired;
	}

	public void setSpeedAndCourseRequired(boolean speedAndCourseRequired) {
		this.speedAndCourseRequired = speedAndCourseRequired;
	}
}
