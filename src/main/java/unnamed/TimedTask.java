package unnamed;

import java.util.TimerTask;

/**
 * TimedTask applies an action to an ExecInterval when the timer fires: enter
 * it, step it forward, or interpolate it over a period before stepping it.
 */
public final class TimedTask extends TimerTask {

	public static final byte ENTER = 0;

	public static final byte STEP = 1 ;

	public static final byte ACTUATE = 2;

	private ExecInterval target = null;

	private byte kind;

	private int periodMillis;

	private long startTime = -1;



	public TimedTask(final ExecInterval target, final byte kind) {
		this.kind = kind;
		this.target = target;
	}



	TimedTask(final ExecInterval target, final byte type, final int period) {
		this(target, ACTUATE);
		this.periodMillis = period;
	}



	/**
	 * ACTUATE's first run only records the start time. Later runs pass the elapsed fraction of
	 * periodMillis to updateActors (250 ms into 1000 gives 0.25), and step the target on every run
	 * once the period has passed. Unknown kinds enter.
	 */
	public final void run() {
		switch (this.kind) {
		case STEP:

			// Step the target forward.
			this.target.step();
			break;
		case ACTUATE:

			// If this is an interpolation action and the timer has not
			// started, start the timer so future events have a base time.
			if (this.startTime == -1) {
				this.startTime = System.currentTimeMillis();
			} else {
				final int time = (int) (System.currentTimeMillis() - this.startTime);
				if (time < this.periodMillis) {
					// Otherwise, apply the interpolated animation effect.
					this.target.updateActors((float) time / this.periodMillis);
				} else {
					// If the interpolation is complete, step forward one.
					this.target.step();
					break;
				}
			}
			break;
		case ENTER:
		default:

			// If this is an entering action, enter the target.
			this.target.enter();
			break;
		}
	}
}
