/*
 * Declares conversions between an edge and a key or value object and back, plus a resolve step
 * taking an edge.
 */
package dalrarel.samelayer.layout;

public  interface KeyMapper
{
  public abstract Object toKey(Object edge);

  public abstract Object toValue(Object edge);

  public abstract Object fromKey(Object key);

  public abstract Object fromValue(Object value);

  public abstract Object resolve(Object edge);
}
