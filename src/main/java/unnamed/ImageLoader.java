package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * ImageLoader is a generic class that loads an image from a URL. Upon completion,
 * a callback is notified so the image may be used.
 */
final class ImageLoader implements Runnable {

	/**
	 * Queued image URLs
	 */
	protected Vector urls = new Vector();

	/**
	 * Callbacks for the queued URLs, at the same positions
	 */
	protected Vector callbacks = new Vector();

	private boolean running = false;



	/**
	 * Each request is taken from the front of both vectors, so urls and callbacks must be added in
	 * pairs at the same positions.
	 */
	public final void run() {
		try {
			while (this.running) {

				// Load each queued image and hand it to its callback.
				while (this.urls.size() > 0) {
					final String url = (String) this.urls.elementAt(0);
					final ImageCallback cb = (ImageCallback) this.callbacks.elementAt(0);
					this.urls.removeElementAt(0);
					this.callbacks.removeElementAt(0);
					Image im = null;
					HttpConnection hc = null;
					InputStream is = null;

					try {
						hc = (HttpConnection) Connector.open(url, Connector.READ, true);
						is = hc.openDataInputStream();
						final ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] bb = new byte[1024];
						int c;
						while ((c = is.read(bb)) > 0) {
							baos.write(bb, 0, c);
						}
						baos.flush();
						bb = baos.toByteArray();
						baos.close();
						is.close();
						im = Image.createImage(bb, 0, bb.length);
						ImageCache.cache.put(url, im);
					} catch (final Exception x) {
						System.out.println("Load URL image " + url);
						x.printStackTrace();
					} finally {

						try {
							if (is != null) {
								is.close();
							}
							hc.close();
						} catch (final Exception x) {
							x.printStackTrace();
						}
					}
					// The callback runs on this loader thread and gets null when the download or
					// decoding failed. A loaded image is also stored in ImageCache under its URL.
					cb.onImageLoaded(im);
				}

				// Sleep until a new request comes along.
				synchronized (this) {
					// Re-checking running and the queue here avoids waiting when stop() or a new
					// request came in while the last batch was loading.
					if (this.running && this.urls.size() == 0) {
						wait();
					}
				}
			}
		} catch (final Exception x) {
			x.printStackTrace();
		}
	}



	/**
	 * Starts the loader thread, or wakes it up if it is already running.
	 */
	protected final void start() {
		// A running loader is woken with notifyAll, and otherwise a new thread is started.
		// Requests should be queued before this is called.
		if (this.running) {
			synchronized (this) {
				notifyAll();
			}
		} else {
			this.running = true;
			final Thread t = new Thread(this);
			t.start();
		}
	}



	/**
	 * Stops the loader thread and drops all queued requests.
	 */
	protected final void stop() {
		this.running = false;
		synchronized (this) {
			notifyAll();
		}
		this.urls.removeAllElements();
		this.callbacks.removeAllElements();
	}
}
