/*
 * Keeps the latest valid JSR 179 position fix in a TimedSample and lets callers copy it out.
 * initProvider first seeds the sample from the last known location. It then picks a
 * LocationProvider and registers this object as that provider's listener. Each later update or
 * state change refreshes the sample, and an update that carries a location also notifies the
 * resolver's listeners of SysLastGPS. forward hands out whatever sample is stored, which stays
 * unset until a valid fix arrives.
 */
package unnamed;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

final class LocationTracker implements LocationListener {
	private LocationProvider provider = null;
	private TimedSample locationSink = new TimedSample();
	private SysVariableResolver resolver;

	public LocationTracker(SysVariableResolver resolver) {
		this.resolver = resolver;
	}

	public final boolean initProvider() {
        try {
        	//Take over the last known location first, if there is one
        	processLocation(LocationProvider.getLastKnownLocation());
        } catch (Exception e) {
			e.printStackTrace();
		}
        // A second call after a provider was found skips probing and only refreshes the sample
        // from the last known location.
        if (provider == null) {
        	//Probe criteria from strict to none until a provider is found
        	findSuitableProvider:
			for (int i=0; i<=3; i++) {
		        try {
	        		Criteria criteria = new Criteria();
	        		switch (i) {
					case 0: //altitude, speed and course
						criteria.setAltitudeRequired(true);
						criteria.setSpeedAndCourseRequired(true);
						break;
					case 1: //try without altitude
						criteria.setSpeedAndCourseRequired(true);
						break;
					case 2: //try without speed and course
						criteria.setAltitudeRequired(true);
						break;
					case 3: //no requirements: Java API helps us to select.
						break;
	        		}
					provider = LocationProvider.getInstance(criteria);
			        if (provider != null) break findSuitableProvider;
				} catch (LocationException e) {
			        System.out.println("LocationProvider criteria not fitting: "+i);
			        provider=null;
				} catch (Exception e) {
			        System.out.println("unexpected exception while probing LocationProvider criteria." + e);
				}
			}
	        // The current state is applied once right away, because no listener is registered with
	        // the provider until updateListener runs.
	        if (provider != null) {
	    		updateListener(provider.getState());
	        } else {
	        	System.out.println("no JSR179 Provider");
	        }
        }
		return provider != null;
	}

	protected final void forward(TimedSample sample) {
		locationSink.copyTo(sample);
	}

	//javax.microedition.location.LocationListener
	public final void locationUpdated(LocationProvider provider, Location location) {
		if (location==null) return;
		processLocation(location);
		resolver.notifyListeners("SysLastGPS");
	}

	//javax.microedition.location.LocationListener
	public final void providerStateChanged(LocationProvider provider,int newState) {
		updateListener(newState);
	}

	private void updateListener(int newState) {
		if (newState==LocationProvider.AVAILABLE) {
			// Requests updates every 1 second; -1 for timeout and maximum age selects the
			// provider's defaults. Each of the three states registers the same listener.
			provider.setLocationListener(this,1,-1,-1);
		}
		if (newState==LocationProvider.OUT_OF_SERVICE) {
			provider.setLocationListener(this,1,-1,-1);
		}
		if (newState==LocationProvider.TEMPORARILY_UNAVAILABLE) {
			provider.setLocationListener(this,1,-1,-1);
		}
		// The last known location may be null, which locationUpdated ignores.
		this.locationUpdated(provider, LocationProvider.getLastKnownLocation());
	}

	private void processLocation(Location location) {
		// A null or invalid location leaves the previous sample untouched. Latitude and longitude
		// are narrowed to float.
		if (location != null && location.isValid()) {
			Coordinates coordinates = location.getQualifiedCoordinates();
			locationSink.set(
				(float) coordinates.getLatitude(),
				(float) coordinates.getLongitude(),
				coordinates.getAltitude(), 
				location.getCourse(),
				location.getSpeed(),
				 location.getTimestamp()
			);
		}
	}

}
