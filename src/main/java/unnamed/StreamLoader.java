package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class StreamLoader implements Runnable {

    protected StreamLoader(ContentController contentcontroller) {
        controller = contentcontroller;
        running = true;
        requests = new Vector();
        callbacks = new Vector();
        urls = new Vector();
        Thread thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        Refreshable refreshable = null;
        String s = null;
        do {
            if(!running)
                break;
            XmlDataSource xmldatasource = null;
            synchronized(ContentController.getLock()) {
                if(requests.size() > 0) {
                    xmldatasource = (XmlDataSource)requests.elementAt(0);
                    requests.removeElementAt(0);
                    refreshable = (Refreshable)callbacks.elementAt(0);
                    callbacks.removeElementAt(0);
                    s = (String)urls.elementAt(0);
                    urls.removeElementAt(0);
                } else {
                    try {
                        ContentController.getLock().wait();
                    }
                    catch(InterruptedException interruptedexception) {
                        interruptedexception.printStackTrace();
                    }
                }
            }
            if(xmldatasource == null)
                continue;
            try {
                if(xmldatasource.document == null) {
                    InputStream inputstream = null;
                    HttpConnection httpconnection = null;
                    try {
                        if(s.startsWith("btspp://")) {
                            inputstream = ContentController.streamBluetooth(controller, s);
                        } else {
                            httpconnection = (HttpConnection)Connector.open(s, 1, true);
                            int i = httpconnection.getResponseCode();
                            if(i == 200) {
                                inputstream = httpconnection.openInputStream();
                            } else
                            if(i == 302 || i == 301) {
                                // follow a single redirect
                                s = httpconnection.getHeaderField("Location");
                                httpconnection.close();
                                httpconnection = (HttpConnection)Connector.open(s, 1, true);
                                i = httpconnection.getResponseCode();
                                if(i == 200)
                                    inputstream = httpconnection.openInputStream();
                            }
                        }
                        xmldatasource.parseStream(inputstream);
                    }
                    catch(Exception exception) {
                        exception.printStackTrace();
                    }
                    finally {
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
                if(refreshable != null)
                    refreshable.isReady();
            }
            catch(Exception exception1) {
                exception1.printStackTrace();
            }
        } while(true);
    }

    protected final void enqueue(XmlDataSource xmldatasource, Refreshable refreshable, String s) {
        synchronized(ContentController.getLock()) {
            if(running) {
                requests.addElement(xmldatasource);
                callbacks.addElement(refreshable);
                urls.addElement(s);
                ContentController.getLock().notify();
            }
        }
    }

    protected final void shutdown() {
        synchronized(ContentController.getLock()) {
            running = false;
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
