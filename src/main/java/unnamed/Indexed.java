package unnamed;

public abstract interface Indexed
{
  public abstract int getIndex();
  
  public abstract int getSize();
  
  public abstract String getName();
}
