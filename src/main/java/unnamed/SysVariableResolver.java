package unnamed;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

/**
 * The SysVariableResolver is a resolver that knows how to handle fields that
 * begin with 'Sys' for this application. When a Sys variable is resolved, the
 * resolver will add the Refreshable object that is using the variable to the
 * listeners for the Sys variable. When that Sys variable changes, the
 * resolver is notified so the registered listeners can refresh their
 * values.<br>
 * <br>
 * The following built-in system variables are supported:<br>
 * <ul>
 * <li>"SysScreenWidth" -- Returns the Screen Width of the device, unit:
 * pixels.</li>
 * <li>"SysScreenHeight" -- Returns the Screen Height of the device, unit:
 * pixels.</li>
 * <li>"SysTime.hour" -- Returns the current hour as two digits, [00, 23].</li>
 * <li>"SysTime.minute" -- Returns the current minute as two digits, [00,
 * 59].</li>
 * <li>"SysTime.second" -- Returns the current second as two digits, [00,
 * 59].</li>
 * <li>"SysTime.dayofmonth" -- Returns the current day of month as two digits,
 * [01, 31].</li>
 * <li>"SysTime.dayofweek" -- Returns the current day of week. (Sunday = 1,
 * ..., Saturday = 7)</li>
 * <li>"SysTime.month" -- Returns the current month as two digits, [01,
 * 12].</li>
 * <li>"SysTime.year" -- Returns the current year.</li>
 * <li>"SysScreenPointer.X" -- Returns the X coordinate of the screen pointer,
 * unit: pixels</li>
 * <li>"SysScreenPointer.Y" -- Returns the Y coordinate of the screen pointer,
 * unit: pixels</li>
 * <li>"SysLastGPS.L" -- Returns the longitude of the last GPS fix.</li>
 * <li>"SysLastGPS.G" -- Return the latitude of the last GPS fix.</li>
 * <li>"SysLastGPS.Speed" -- Return the speed of the last GPS fix.</li>
 * <li>"SysLastGPS.Course" -- Return the course of the last GPS fix.</li>
 * <li>"SysIsPurchasedProduct" -- Returns 1 if a non-empty value is stored for
 * this variable. Returns 0 otherwise.
 * <li>"SysAppIdOnDevice" -- Returns the stored application id, or an empty
 * string if none is stored.
 * <li>"SysHttpCnxStatus" -- Returns the HTTP connection status set through
 * setValue(). Returns 0 by default.
 * </ul>
 */
public final class SysVariableResolver {

	private static StringBuffer sb = new StringBuffer();

	private ContentController app;

	/**
	 * Refreshables registered per variable name
	 */
	private Hashtable listeners;

	/**
	 * Indicates if location API is available on the device
	 */
	private boolean locationAvailable = true;

	/**
	 * Provider of the GPS fixes
	 */
	private LocationTracker locationProvider;

	/**
	 * TimedSample to receive GPS fixes from locationProvider
	 */
	private TimedSample lastFix;

	private static String httpStatus = "0";



	public SysVariableResolver(final ContentController app) {
		this.app = app;
	}



	/**
	 * The whole name must match between '#' delimiters, so "SysTime" alone is not a system
	 * variable. The shared static buffer means calls must not run concurrently.
	 */
	public static boolean isSystemVariable(final String name) {
		sb.delete(0, sb.length());
		if ("#SysScreenWidth#SysScreenHeight#SysTime.hour#SysTime.minute#SysTime.second#SysTime.dayofmonth#SysTime.dayofweek#SysTime.month#SysTime.year#SysScreenPointer.X#SysScreenPointer.Y#SysLastGPS.Speed#SysLastGPS.Course#SysLastGPS.G#SysLastGPS.L#SysLastGPS.L#SysLastGPS.L#SysIsPurchasedProduct#SysAppIdOnDevice#SysHttpCnxStatus#"
				.indexOf(sb.append('#').append(name).append('#').toString()) != -1) {
			return true;
		}
		return false;
	}



	/**
	 * Returns "" for an unknown name. Time, pointer and GPS fields register under their group
	 * name, so one notification of SysTime, SysScreenPointer or SysLastGPS refreshes every field
	 * of that group.
	 */
	public final String resolve(String name, final Refreshable refresh) {
		String value = "";

		// SysScreenWidth
		if (name.equals("SysScreenWidth")) {
			value = String.valueOf(this.app.screenWidth);
		} else
		// SysScreenHeight
		if (name.equals("SysScreenHeight")) {
			value = String.valueOf(this.app.screenHeight);
		} else
		// SysTime
		if (name.startsWith("SysTime")) {
			final Calendar cal = Calendar.getInstance();

			if (name.equals("SysTime.hour")) {
				value = twoDigitTime(cal.get(Calendar.HOUR_OF_DAY));
			} else if (name.equals("SysTime.minute")) {
				value = twoDigitTime(cal.get(Calendar.MINUTE));
			} else if (name.equals("SysTime.second")) {
				value = twoDigitTime(cal.get(Calendar.SECOND));
			} else if (name.equals("SysTime.dayofmonth")) {
				value = twoDigitTime(cal.get(Calendar.DATE));
			} else if (name.equals("SysTime.dayofweek")) {
				value = String.valueOf(cal.get(Calendar.DAY_OF_WEEK));
			} else if (name.equals("SysTime.month")) {
				value = twoDigitTime(cal.get(Calendar.MONTH) + 1);
			} else if (name.equals("SysTime.year")) {
				// A year has at least four digits, so twoDigitTime returns it unchanged.
				value = twoDigitTime(cal.get(Calendar.YEAR));
			}

			name = "SysTime";
		} else
		// SysScreenPointer
		if (name.equals("SysScreenPointer.X")) {
			value = String.valueOf(this.app.canvas.pointerX);
			name = "SysScreenPointer";
		} else if (name.equals("SysScreenPointer.Y")) {
			value = String.valueOf(this.app.canvas.pointerY);
			name = "SysScreenPointer";
		} else if (name.startsWith("SysLastGPS")) {
			// Location setup is tried once. When it fails, locationAvailable stays false, the
			// alert is shown that one time, and later GPS lookups give "NaN" without retrying.
			if ((this.locationProvider == null) && this.locationAvailable) {
				try {
					this.locationAvailable = (System.getProperty("microedition.location.version") != null);
					if (this.locationAvailable) {
						this.locationProvider = new LocationTracker(this);
						this.locationAvailable = this.locationProvider.initProvider();
						if (this.locationAvailable) {
							this.lastFix = new TimedSample();
						}
					}
				} catch (final Exception e) {
					e.printStackTrace();
					this.locationAvailable = false;
				}
				if (!this.locationAvailable) {
					final String text = "Sorry!  This device doesn't support the Java Location API JSR-179.";
					final Alert a = new Alert("Location API Error", text, null, AlertType.INFO);
					this.app.getDisplay().setCurrent(a, this.app.getDisplay().getCurrent());
				}
			}
			// Without a timestamped fix the value is "NaN". G reads x and L reads y, while Speed
			// reads height and Course reads width.
			if (((this.locationProvider != null) && this.locationAvailable) && this.lastFix.hasTimestamp()) {
				try {
					if (name.equals("SysLastGPS.G")) {
						value = String.valueOf(this.lastFix.x);
					} else if (name.equals("SysLastGPS.L")) {
						value = String.valueOf(this.lastFix.y);
					} else if (name.equals("SysLastGPS.Speed")) {
						value = String.valueOf(this.lastFix.height);
					} else if (name.equals("SysLastGPS.Course")) {
						value = String.valueOf(this.lastFix.width);
					}
				} catch (final Exception e) {
					e.printStackTrace();
					value = "NaN";
				}
			} else {
				value = "NaN";
			}
			name = "SysLastGPS";
		} else
		// SysIsPurchasedProduct
		if (name.equals("SysIsPurchasedProduct")) {
			// Any stored value that is not blank counts as purchased, and null or whitespace-only
			// gives "0".
			final String storedVar = PersistentVariable.getPersistentValue("SysIsPurchasedProduct");
			if (storedVar == null) {
				value = "0";
			} else {
				final String trimmedVar = storedVar.trim();
				if (trimmedVar.equals("")) {
					value = "0";
				} else {
					value = "1";
				}
			}
		} else
		// SysAppIdOnDevice
		if (name.equals("SysAppIdOnDevice")) {
			value = PersistentVariable.getPersistentValue("SysAppIdOnDevice");
			if (value == null) {
				value = "";
			}
		} else
		// SysHttpCnxStatus
		if (name.equals("SysHttpCnxStatus")) {
			value = this.httpStatus;
		}

		// Add the current object to a list of Refreshables for this variable so
		// when the variable name is "notified", this object may respond to the
		// change
		// and potentially refresh any of its cached values.
		if ((refresh != null) && !value.equals("")) {
			// Only non-empty results register, so unknown names never subscribe. Duplicates are
			// skipped, so each Refreshable is notified once per name.
			if (this.listeners == null) {
				this.listeners = new Hashtable(5);
			}
			Vector v = (Vector) this.listeners.get(name);
			if (v == null) {
				v = new Vector();
				this.listeners.put(name, v);
			}
			if (!v.contains(refresh)) {
				v.addElement(refresh);
			}
		}

		return value;
	}



	/**
	 * Formats a value below 10 with a leading zero.
	 *
	 * @param time the value to format
	 * @return the formatted value
	 */
	private static String twoDigitTime(final int time) {
		// Only values below 10 are padded; e.g. 7 gives "07" and 12 gives "12".
		if (time < 10) {
			sb.delete(0, sb.length());
			return sb.append('0').append(time).toString();
		}
		return String.valueOf(time);
	}



	/**
	 * Only SysHttpCnxStatus is stored, with null or blank becoming "0". Listeners are notified for
	 * any name passed in.
	 */
	protected final void setValue(final String name, String value) {
		if (name.equals("SysHttpCnxStatus")) {
			if ((value == null) || value.trim().equals("")) {
				value = "0";
			}
			this.httpStatus = value;
		}
		notifyListeners(name);
	}



	/**
	 * Listeners are walked backwards so removing one does not skip the next. A Refreshable whose
	 * dataChanged returns false is dropped.
	 */
	protected final void notifyListeners(final String name) {
		if (this.listeners != null) {
			final Vector v = (Vector) this.listeners.get(name);
			if (v != null) {
				final int size = v.size() - 1;

				// Refresh the LastGPS variables
				if (this.locationAvailable && name.equals("SysLastGPS")) {
					// SysLastGPS listeners exist only after resolve ran the location setup, so
					// locationProvider is set whenever locationAvailable is still true here.
					this.locationProvider.forward(this.lastFix);
				}

				for (int j = size; j >= 0; j--) {
					if (!((Refreshable) v.elementAt(j)).dataChanged()) {
						// Remove no longer listening objects
						v.removeElementAt(j);
					}
				}
			}
		}
	}


	/**
	 * Shows the given text in an alert over the current screen.
	 *
	 * @param text the text to show
	 */
	protected final void showText(final String text) {
		// When an alert is already showing, the canvas becomes the screen to return to, so alerts
		// do not return to each other.
		final Alert a = new Alert("Jm-Mobile Content", text, null, AlertType.INFO);
		final Displayable current = this.app.getDisplay().getCurrent();
		this.app.getDisplay().setCurrent(a, current instanceof Alert ? this.app.canvas : current);
	}
}
