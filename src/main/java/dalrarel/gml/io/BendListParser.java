package dalrarel.gml.io;

import dalrarel.core.base.Chain;
import dalrarel.hull.Corner;

/**
 * Parses the <code>Line [ point [ x .. y .. ] ... ]</code> list of an edge into a list of points.
 */
public class BendListParser extends GraphmlElement
{
  private GraphmlElement pointParser;

  private Chain bendList;

  public BendListParser()
  {
    pointParser = new GraphmlElement();
    addChild("point", pointParser);
    bendList = new Chain();
  }

  public void reset()
  {
    super.reset();
    // A new Chain is made rather than the old one cleared, so a list returned earlier by
    // getBendList keeps its points.
    bendList = new Chain();
  }

  public void onChildEnd(GraphmlElement lastChild)
  {
    if (lastChild == pointParser)
    {
      // Each point list adds one Corner as it ends, so the points keep their order in the file.
      bendList.add(new Corner(pointParser.getDouble("x"), pointParser.getDouble("y")));
    }
  }

  /**
   * The points read, of type {@link Corner}, in their order.
   */
  public Chain getBendList()
  {
    return bendList;
  }

  public Object getObject()
  {
    return bendList;
  }
}
