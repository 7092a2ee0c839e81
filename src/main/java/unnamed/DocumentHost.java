/*
 * Callbacks a document host provides: resolving base-URL resources, fetching indexed resource
 * bytes by index or name, freeing them, reading a document, and being told the app was destroyed.
 */
package unnamed;

public abstract interface DocumentHost
{
  public abstract String getBaseURLResource(String resource);

  public abstract void notifyAppDestroyed();

  public abstract byte[] getIResource(int index, boolean cache);

  public abstract int findIResFromName(String name);

  public abstract void freeIResources();

  public abstract void readDocument(String path);
}
