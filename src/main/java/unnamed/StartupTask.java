/*
 * Runs discovery for its connector, waits two seconds, then shows the connector's previous screen
 * again and resets the connector's state.
 */
package unnamed;

final class StartupTask implements Runnable {
	private final BluetoothConnector owner;
	
	StartupTask(final BluetoothConnector owner) {
		this.owner = owner;
	}

	/*
	** @see java.lang.Runnable#run()
	*/
	public final void run() {
		// Discovery failures are only printed, so the screen is restored in every case.
		try {
			BluetoothConnector.getDiscoveryStream(owner);
		} catch (final Exception e) {
			e.printStackTrace();
		}

		try {
			Thread.sleep(2000);
		} catch (final InterruptedException ie) {
			ie.printStackTrace();
		}

		BluetoothConnector.getDisplay(owner).setCurrent(BluetoothConnector.getPreviousScreen(owner));
		BluetoothConnector.resetState(owner);
	}
}
