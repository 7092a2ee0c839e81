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
		try {
			owner.getDiscoveryStream();
		} catch (final Exception e) {
			e.printStackTrace();
		}

		try {
			Thread.sleep(2000);
		} catch (final InterruptedException ie) {
			ie.printStackTrace();
		}

		owner.getDisplay().setCurrent(owner.getPreviousScreen());
		owner.resetState();
	}
}
