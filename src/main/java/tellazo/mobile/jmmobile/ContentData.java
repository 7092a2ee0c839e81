package tellazo.mobile.jmmobile;

/**
 * content file data
 * content for sharing
 */
final class ContentData {

	protected String name;
	
	protected byte[] data;
	
	/**
	 * Drops both references so the name and content bytes can be collected.
	 */
	protected final void clear() {
		name = null;
		data = null;
	}
}
