// Stand-in for JSR-179 javax.microedition.location.QualifiedCoordinates (accuracies not modelled).
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {

	public QualifiedCoordinates(double latitude, double longitude, float altitude) {
		super(latitude, longitude, altitude);
	}
}
