package unnamed;

import javax.microedition.lcdui.Gauge;

import tellazo.mobile.jmmobile.Cjmmobile;
import tellazo.mobile.jmmobile.RecordResourceManager;

/**
 * Loads a document opened by URL from inside a content. The document is stored
 * in a temporary record store and fed to the controller like a stored content.
 */
final class DocumentLoader extends RecordResourceManager
{
    /**
     * Every document loaded by URL uses this one store name.
     */
    private static final String STORE_NAME = "JMMobile_Tmp";
    private String url;
    private boolean cancelled;
    private final ContentController controller;

    DocumentLoader(ContentController controller)
    {
        super((Cjmmobile) controller.host);
        this.controller = controller;
    }

    /**
     * Downloads and stores the document.
     *
     * @return 0 on success, -1 if cancelled, -2 on error
     */
    final int load(String url)
    {
        cancelled = false;
        this.url = url;
        
        // progress goes to the gauge of the "Go to" form
        Gauge browserGauge = swapProgressGauge(controller.progressGauge);
        boolean loaded = loadDocument(url, STORE_NAME);
        swapProgressGauge(browserGauge);
        
        if (loaded && !cancelled)
        {
            return 0;
        }
        
        // A cancel counts even when loading finished: it gives -1, not 0.
        return cancelled ? -1 : -2;
    }

    /**
     * Passes the tables of the loaded document to the controller.
     */
    final void loadInto(ContentController controller)
    {
        loadRecordStores(url, STORE_NAME, controller);
    }

    final int findResourceId(String name, boolean cache)
    {
        return findRecordIndex(name, cache);
    }

    final byte[] getResource(int index, boolean raw)
    {
        return readRecord(index, raw);
    }

    final String getResourceUrl(String fileName)
    {
        return resolveUrl(fileName);
    }

    final void cancel()
    {
        // Set before the stream closes, so a load that fails because of the close reports -1
        // rather than -2.
        cancelled = true;
        closeStream();
    }

    final void close()
    {
        releaseStores();
    }
}
