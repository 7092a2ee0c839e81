/*
 * Holds one sample of position, depth, size and timestamp. set and copyTo are synchronized so a
 * copy never mixes two samples.
 */
package unnamed;

final class TimedSample {

	protected float x;
	protected float y;
	private float z;
	protected float width;
	protected float height;
	
	private long timestamp			= 0;
	
	synchronized protected final void set(float x, float y, float z, float width, float height, long timestamp ){
		this.x 			= x;
		this.y 			= y;
		this.z 			= z;
		this.width 		= width;
		this.height 	= height;
		this.timestamp 	= timestamp;
	}
	
	/**
	 * Only this source is locked; the target is written without holding its monitor.
	 */
	synchronized protected final void copyTo( TimedSample target ){
		target.x				= x;
		target.y				= y;
		target.z 				= z;
		target.width 			= width;
		target.height 		= height;
		target.timestamp 		= timestamp;
	}
	
	/**
	 * A zero timestamp, the initial value, means no sample has been set yet.
	 */
	protected final boolean hasTimestamp(){
		return (timestamp > 0);
	}
}
