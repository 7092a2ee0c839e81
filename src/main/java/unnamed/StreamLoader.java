/*
 * Loads XML data sources on a background thread, one request at a time. enqueue appends the
 * source, its callback and its url to three parallel vectors and notifies ContentController's
 * shared lock. run removes the head of all three together, fetches the url over Bluetooth or HTTP
 * (following at most one redirect), lets the source parse the stream, closes everything and calls
 * dataChanged. A source that already has a document skips the fetch but still notifies its
 * callback. shutdown stops the loop and drops queued requests.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class StreamLoader implements Runnable {

    protected StreamLoader(ContentController controller) {
        this.controller = controller;
        running = true;
        requests = new Vector();
        callbacks = new Vector();
        urls = new Vector();
        // The worker thread starts inside the constructor, with running already true.
        Thread thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        Refreshable refreshable = null;
        String url = null;
        do {
            if(!running)
                break;
            XmlDataSource source = null;
            // All three vectors are changed only while holding this shared lock, which keeps them
            // aligned by index.
            synchronized(ContentController.getLock()) {
                if(requests.size() > 0) {
                    source = (XmlDataSource)requests.elementAt(0);
                    requests.removeElementAt(0);
                    refreshable = (Refreshable)callbacks.elementAt(0);
                    callbacks.removeElementAt(0);
                    url = (String)urls.elementAt(0);
                    urls.removeElementAt(0);
                } else {
                    try {
                        // The wait gives up the lock until enqueue or shutdown calls notify; the
                        // loop then checks running again.
                        ContentController.getLock().wait();
                    }
                    catch(InterruptedException interruptedexception) {
                        interruptedexception.printStackTrace();
                    }
                }
            }
            // When nothing was dequeued, the loop goes back to check running and wait again.
            if(source == null)
                continue;
            try {
                // A source that already has a document isn't fetched again.
                if(source.document == null) {
                    InputStream inputstream = null;
                    HttpConnection httpconnection = null;
                    try {
                        if(url.startsWith("btspp://")) {
                            inputstream = ContentController.streamBluetooth(controller, url);
                        } else {
                            // The true argument asks Connector for timeout exceptions.
                            httpconnection = (HttpConnection)Connector.open(url, Connector.READ, true);
                            int responseCode = httpconnection.getResponseCode();
                            if(responseCode == HttpConnection.HTTP_OK) {
                                inputstream = httpconnection.openInputStream();
                            } else
                            if(responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_MOVED_PERM) {
                                // follow a single redirect
                                url = httpconnection.getHeaderField("Location");
                                httpconnection.close();
                                httpconnection = (HttpConnection)Connector.open(url, Connector.READ, true);
                                responseCode = httpconnection.getResponseCode();
                                if(responseCode == HttpConnection.HTTP_OK)
                                    inputstream = httpconnection.openInputStream();
                            }
                        }
                        source.parseStream(inputstream);
                    }
                    catch(Exception exception) {
                        // A failed fetch or parse is only printed; the callback below still runs.
                        exception.printStackTrace();
                    }
                    finally {
                        // Both the stream and the connection are closed whether or not an error
                        // occurred, and errors from closing are ignored.
                        if(inputstream != null)
                            try {
                                inputstream.close();
                            }
                            catch(IOException ioexception) { }
                        if(httpconnection != null)
                            try {
                                httpconnection.close();
                            }
                            catch(IOException ioexception) { }
                    }
                }
                // The callback runs once per request, whether the load succeeded or not.
                if(refreshable != null)
                    refreshable.dataChanged();
            }
            catch(Exception exception1) {
                exception1.printStackTrace();
            }
        } while(true);
    }

    protected final void enqueue(XmlDataSource source, Refreshable refreshable, String url) {
        synchronized(ContentController.getLock()) {
            // After shutdown, new requests are silently ignored.
            if(running) {
                requests.addElement(source);
                callbacks.addElement(refreshable);
                urls.addElement(url);
                ContentController.getLock().notify();
            }
        }
    }

    protected final void shutdown() {
        synchronized(ContentController.getLock()) {
            running = false;
            // The notify wakes a waiting worker so it sees running false and leaves the loop; the
            // queues are then emptied and released.
            ContentController.getLock().notify();
            requests.removeAllElements();
            callbacks.removeAllElements();
            urls.removeAllElements();
            requests = null;
            callbacks = null;
            urls = null;
        }
    }

    private boolean running;
    private Vector requests;
    private Vector callbacks;
    private Vector urls;
    private final ContentController controller;
}
