/*
 * Exposes one value as an int, a type code or a string.
 */
package unnamed;

public abstract interface Indexed
{
  public abstract int intValue();
  
  public abstract int valueType();
  
  public abstract String stringValue();
}
