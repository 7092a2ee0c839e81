package unnamed;

public abstract interface Refreshable
{
  public abstract boolean isReady();
  
  public abstract void refresh();
}
