package unnamed;

/**
 * Receives input events.
 */
public interface InputHandler {

	/**
	 * Handles a key event.
	 *
	 * @param keyCode key code
	 * @return processed status
	 */
	public boolean handleKey(int keyCode);
	
	/**
	 * Handles a pointer event.
	 * 
	 * @param type event type
	 * @param x x coordinate
	 * @param y y coordinate
	 * @return processed status
	 */
	public boolean handlePointer(int type, int x, int y);
}
