/*
 * Plays video through the media player and places the video control over the bounds region of the
 * screen. The video is shown or hidden as the player becomes ready, suspended or idle.
 */
package unnamed;

import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

public final class VideoScreen extends MediaPlayer{

	/** Video screen renderer */
	private VideoControl videoControl;

	public VideoScreen(ExecActor executeActor) {
		super(executeActor);
	}

	@Override
	protected final void onSourceReady(boolean visible) throws MediaException {
		
		//Gets the region where displaying
		int[] bounds 	= app.getBounds().getValues();
		// The control must be put in direct video mode on the canvas before its location, size or
		// visibility is set.
		videoControl	= (VideoControl) player.getControl("VideoControl");
		videoControl.initDisplayMode(
			VideoControl.USE_DIRECT_VIDEO, 
			app.getDisplayCanvas()
		);
		
		ViewHost area	= app.getViewHost();
		// The bounds values are x, y, width and height; only x and y are turned into screen
		// coordinates.
		int width 		= bounds[2];
		int height 		= bounds[3];

		videoControl.setDisplayLocation(area.toScreenX(bounds[0]), area.toScreenY(bounds[1]));
		videoControl.setDisplaySize(width, height);
		
		videoControl.setVisible(visible);
	}
	
	/**
	 * Overriden: Shows video screen too.
	 */
	public final void setReady(){
		// Any exception is swallowed, including one from a control that is still null.
		try{
			super.setReady();
			videoControl.setVisible(true);	
		}catch(Exception e){}
	}

	/**
	 * Overriden: Hides video screen too.
	 */
	public final void setSuspended(){
		
		try{
			// The control stays null until the source has been ready, so a suspend before that
			// skips hiding.
			if (videoControl != null) {
				videoControl.setVisible(false);
			}
			int[] bounds = app.getBounds().getValues();
			app.getViewHost().removeItem( this, bounds[0], bounds[1], bounds[2], bounds[3] );
			super.setSuspended();
		}catch(Exception e){}
	}
	
	/**
	 * Overriden: Suspends the area too.
	 */
	public final void setIdle() {
		// Suspending first hides the video and removes its area before the parent goes idle.
		setSuspended();
		super.setIdle();
	}
}
