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
	
	synchronized protected final void copyTo( TimedSample turn ){
		turn.x				= x;
		turn.y				= y;
		turn.z 				= z;
		turn.width 			= width;
		turn.height 		= height;
		turn.timestamp 		= timestamp;
	}
	
	protected final boolean hasTimestamp(){
		return (timestamp > 0);
	}
}
