/*
 * Lets a caller check whether data changed, then refresh it.
 */
package unnamed;

public abstract interface Refreshable
{
  public abstract boolean dataChanged();
  
  public abstract void refresh();
}
