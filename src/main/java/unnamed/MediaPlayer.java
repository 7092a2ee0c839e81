/*
 * Plays a media file or camera stream through an MMAPI Player, choosing the source from the
 * screen's FileName property. setReady creates the player from a camera locator, a class resource,
 * a packaged resource blob or a remote URL, the last on a separate thread through run. It then
 * realizes, prefetches and starts the player, calling the onSourceReady hook in between. The
 * lifecycle methods stop, deallocate, restart or close the player as the screen's state changes.
 * playerUpdate reports the end of playback and each start to the ExecInterval listener, while GIF
 * images loop instead.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MediaPlayer extends Screen implements Runnable, PlayerListener {
   /**
    * Current player: replaced in setReady and run, closed and cleared in setIdle.
    */
   protected Player player;
   private String url;
   /**
    * MIME type of the last class or packaged resource; camera and remote sources do not set it.
    */
   private String mimeType;
   private ExecInterval listener;

   public MediaPlayer(ExecActor action) {
      super(action);
   }

   public final void setListener(ExecInterval listener) {
      this.listener = listener;
   }

   protected final void readProperties(String title) {
   }

   public void setReady() {
      super.setReady();
      String fileName;
      // fileName keeps the raw property, because the packaged-resource branch resolves it as an
      // index rather than as text.
      String path = fileName = this.view.getString("FileName");

      try {
         synchronized(this) {
            boolean isCapture;
            // The camera placeholder is matched literally, before any text resolution.
            if (!(isCapture = path.equals("{$capture://video}"))) {
               path = this.view.resolveText(path, this, null);
            }

            if (isCapture || path.startsWith("resource:")) {
               if (isCapture) {
                  this.player = Manager.createPlayer("capture://video");
               } else {
                  // substring(9) drops the "resource:" prefix; an earlier player that is still
                  // open is released before it is replaced.
                  InputStream resourceStream = this.getClass().getResourceAsStream(path.substring(9));
                  this.mimeType = getMimeType(path);
                  if (this.player != null && this.player.getState() != Player.CLOSED) {
                     this.player.deallocate();
                     this.player.close();
                  }

                  this.player = Manager.createPlayer(resourceStream, this.mimeType);
               }

               this.player.addPlayerListener(this);
            } else if (path.indexOf("://") != -1) {
               // remote sources are opened on a separate thread
               this.url = path;
               (new Thread(this)).start();
               // Returning here leaves realize and start to run, which performs them on the new
               // thread.
               return;
            } else {
               int index;
               // With an index of -1 nothing is created, and the player keeps its previous value.
               if ((index = this.view.resolveInt(fileName, this)) != -1) {
                  byte[] data = this.view.context.getResourceBytes(index, true);
                  ByteArrayInputStream dataStream = new ByteArrayInputStream(data);
                  DataInputStream in = new DataInputStream(dataStream);
                  // The packaged blob holds a UTF file name, whose extension gives the MIME type,
                  // then an int length and that many content bytes.
                  String name = in.readUTF();
                  int length = in.readInt();
                  byte[] content = new byte[length];
                  in.readFully(content);
                  in.close();
                  dataStream.close();

                  try {
                     ByteArrayInputStream contentStream = new ByteArrayInputStream(content);
                     this.mimeType = getMimeType(name);
                     this.player = Manager.createPlayer(contentStream, this.mimeType);
                     this.player.addPlayerListener(this);
                     contentStream.close();
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            }
         }

         // realize must come before onSourceReady, which may use the player's controls; the remote
         // path makes the same calls with true.
         if (this.player != null) {
            this.player.realize();
            this.onSourceReady(false);
            this.player.prefetch();
            this.player.start();
         }
      } catch (Exception e) {
         e.printStackTrace();
         new StringBuffer().append("SoundPlayer 2 createPlayer() ").append(path).toString();
      }

   }

   public void run() {
      try {
         this.player = Manager.createPlayer(this.url);
         this.player.addPlayerListener(this);
         this.player.realize();
         this.onSourceReady(true);
         this.player.prefetch();
         this.player.start();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Closing releases all of the player's resources; if close throws, super.setIdle is skipped as
    * well.
    */
   public void setIdle() {
      try {
         if (this.player != null) {
            this.player.close();
         }

         this.player = null;
         super.setIdle();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Restarts a player that is not running, then moves the screen to state 2 whether or not a
    * player exists.
    */
   public final void onTimer(int id, long time) {
      if (this.player != null) {
         int playerState = this.player.getState();
         if (playerState != Player.STARTED) {
            try {
               this.player.start();
            } catch (MediaException e) {
               e.printStackTrace();
            }
         }
      }

      this.setState(2);
   }

   /**
    * stop followed by deallocate frees the prefetched resources but leaves the player open, so it
    * can be started again.
    */
   public void setSuspended() {
      if (this.player != null) {
         try {
            this.player.stop();
         } catch (MediaException e) {
            e.printStackTrace();
         }

         this.player.deallocate();
      }

      super.setSuspended();
   }

   /**
    * Starts the player only when the screen is in state 4 before the superclass call.
    */
   public final void setPaused() {
      if (this.state == 4 && this.player != null) {
         try {
            this.player.start();
         } catch (MediaException e) {
            e.printStackTrace();
         }
      }

      super.setPaused();
   }

   /**
    * Acts only in state 2; in any other state neither the player nor the superclass is stopped.
    */
   public final void setStopped() {
      if (this.state == 2) {
         if (this.player != null) {
            try {
               this.player.stop();
            } catch (MediaException e) {
               e.printStackTrace();
            }
         }

         super.setStopped();
      }
   }

   /**
    * Drops the player reference without closing it; setIdle is where the player is closed.
    */
   public final void reset() {
      if (this.player != null) {
         this.player = null;
      }

      this.listener = null;
      super.reset();
   }

   /**
    * Every source except a GIF image is modal, including camera and remote sources, whose type is
    * not set.
    */
   public final boolean isModal() {
      return this.mimeType == null || !this.mimeType.equals("image/gif");
   }

   /**
    * Maps the extension after the last dot to a MIME type, ignoring case. "Clip.MP3" gives
    * audio/mpeg, .mpg and .avi both give video/mpeg, and unknown extensions give an empty string.
    * A name with no dot makes substring(-1) throw, and the callers' catch blocks report it.
    */
   private static String getMimeType(String fileName) {
      String type = "";
      String extension;
      if ((extension = fileName.substring(fileName.lastIndexOf('.')).toLowerCase()).equals(".wav")) {
         type = "audio/x-wav";
      } else if (extension.equals(".mp3")) {
         type = "audio/mpeg";
      } else if (extension.equals(".mid")) {
         type = "audio/midi";
      } else if (extension.equals(".tone")) {
         type = "audio/x-tone-seq";
      } else if (extension.equals(".au")) {
         type = "audio/basic";
      } else if (extension.equals(".3gp")) {
         type = "video/3gpp";
      } else if (!extension.equals(".mpg") && !extension.equals(".avi")) {
         if (extension.equals(".txt")) {
            type = "audio/x-txt";
         } else if (extension.equals(".gif")) {
            type = "image/gif";
         }
      } else {
         type = "video/mpeg";
      }

      return type;
   }

   /**
    * At the end of media the listener advances, and a MediaException from rewinding a GIF is
    * ignored. A "started" event lets the listener resume if it was paused.
    */
   public void playerUpdate(Player source, String event, Object data) {
      if (event.equals("endOfMedia")) {
         try {
            // animated gifs loop instead of finishing
            if (this.mimeType != null && this.mimeType.equals("image/gif")) {
               this.player.setMediaTime(0L);
               this.player.start();
               return;
            }

            if (this.listener != null) {
               this.listener.advance();
            }
         } catch (MediaException e) {
         }
      } else {
         if (event.equals("started") && this.listener != null) {
            this.listener.resumeIfPaused();
         }

      }
   }

   /**
    * Hook called once the player is realized; empty here, and called with remote set to true only
    * from run.
    */
   protected void onSourceReady(boolean remote) throws MediaException {
   }
}
