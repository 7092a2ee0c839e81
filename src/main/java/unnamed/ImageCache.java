/*
 * Caches decoded images by path in one static table. loadImage decodes local paths synchronously.
 * loadImageAsync queues misses on a single ImageLoader that it creates on first use, and answers
 * hits through the callback at once.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache
{
    protected static Hashtable cache = new Hashtable(4);
    private static ImageLoader loader;

    public static Image loadImage(String path)
    {
        Image image = null;
        try
        {
            // A failed decode is swallowed and returns null without being cached, so a later call
            // tries again.
            if ((image = (Image) cache.get(path)) == null)
            {
                image = Image.createImage(path);
                cache.put(path, image);
            }
        }
        catch (Exception e)
        {
        }
        return image;
    }

    protected static final Image loadImageAsync(String path,
                                                ImageCallback callback)
    {
        Image image;
        if ((image = (Image) cache.get(path)) == null)
        {
            if (loader == null)
            {
                loader = new ImageLoader();
            }
            // queue the request; the callback receives the image once it is loaded
            // (the callback first: the loader takes a request once its url is queued)
            loader.callbacks.addElement(callback);
            loader.urls.addElement(path);
            loader.start();
        }
        else
        {
            callback.onImageLoaded(image);
        }

        // Returns null on a miss; the image then arrives through the callback.
        return image;
    }

    /**
     * Empties the shared table for every caller and stops the loader if one was created.
     */
    public static void clearCache()
    {
        cache.clear();

        if (loader != null)
        {
            loader.stop();
        }
    }
}
