/*
 * Declares callbacks: reset, attach and detach for a node and edge pair, and enter and exit for a
 * single node.
 */
package dalrarel.samelayer.layout;

public  interface EdgeVisitor
{
  public abstract void reset();

  public abstract void attach(Object node, Object edge);

  public abstract void detach(Object node, Object edge);

  public abstract void enter(Object node);

  public abstract void exit(Object node);
}
