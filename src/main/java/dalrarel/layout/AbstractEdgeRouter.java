package dalrarel.layout;

/**
 * Abstract base implementation of {@link LayoutModule}.
 * This class provides management facilities for
 * an optional outgoing link to a next layouter.
 * @see dalrarel.layout.LayoutModule
 */
public abstract class AbstractEdgeRouter implements LayoutModule{

  /**
   * A null next marks the end of the chain. doLayoutNext then does nothing and canLayoutNext
   * answers true.
   */
  private EdgeLayouter next;

  /**
   * Creates a new instance without a link to a next
   * stage.
   */
  public AbstractEdgeRouter()
  {
    // The stage starts without a successor, so setNext must be called before it forwards anything.
    this(null);
  }

  /**
   * Creates a new instance and sets our link
   * field to the specified next stage.
   * @param next the next layouter in the LayoutModule chain
   */
  public AbstractEdgeRouter(EdgeLayouter next)
  {
    this.next = next;
  }

  /*
   * Sets to the next edge layouter in the chain.
   * @param next the next layouter in the LayoutModule chain
   */
  public void setNext(EdgeLayouter next)
  {
    this.next = next;
  }

  /*
   * Returns the next edge layouter in the chain.
   */
  public EdgeLayouter getNext()
  {
    return next;
  }

  /**
   * Calls the {@link dalrarel.layout.EdgeLayouter#doLayout  } method on the link
   * field. If it is <tt>null</tt>, this method does nothing.
   * @param graph the graph to be laid out.
   */
  protected void doLayoutNext(LayoutGraph graph)
  {
    if (next != null) next.doLayout(graph);
  }

  /**
   * Calls the {@link EdgeLayouter#canLayout  } method of the link
   * field. If it is <tt>null</tt>, this method returns <code>true</code>.
   * @param graph the graph to be layouted.
   * @return  the value that is returned by the {@link EdgeLayouter#canLayout  }
   * method of the link field or <code>true</code> if the link field is <tt>null</tt>.
   */
  protected boolean canLayoutNext(LayoutGraph graph)
  {
    return next != null ? next.canLayout(graph) : true;
  }
}
