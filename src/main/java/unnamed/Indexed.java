package unnamed;

public abstract interface Indexed
{
  public abstract int getIndex();
  
  public abstract int valueType();
  
  public abstract String getName();
}
