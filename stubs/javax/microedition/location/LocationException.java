// Stand-in for JSR-179 javax.microedition.location.LocationException (no registry serves JSR-179).
package javax.microedition.location;

public class LocationException extends Exception {

	public LocationException(String s) {
		super(s);
	}
}
