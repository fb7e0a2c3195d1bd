/*
 * Gives the horizontal space needed between two neighbouring nodes of a group, taken from their
 * labels and side slots; the prepare and finish hooks do nothing.
 */
package dalrarel.samelayer.layout;

import dalrarel.layout.LayoutGraph;

class SameLayerSpacing implements SpacingRule
{

  /**
   * Constructor for the SameLayerSpacing object
   */
  public SameLayerSpacing()
  {
  }


  public void prepareGroups(LayoutGraph graph, GroupList groupManager,
      LayoutDataProvider dataProvider)
  {

  }


  public double spacingBetween(LayoutGraph graph, Group group,
      LayoutDataProvider dataProvider, dalrarel.core.base.Node left,
      dalrarel.core.base.Node right)
  {
    // When a neighbour is missing, only the present node's needs count. A right node contributes
    // its label offset and the negated offset of slot 3; a left node contributes its label offset
    // and how far slot 1 spans past its width. The largest of these, at least 0, is returned.
    if (left == null || right == null)
    {
      double gap = 0;

      if (right != null)
      {
        NodeData ri = dataProvider.getNodeData(right);
        graph.getNodeLayout(right);
        dalrarel.core.geom.Slot s = ri.getSlot(3);
        if (ri.getLabel() != null)
        {
          gap = Math.max(gap, ri.getLabel().getOffset());
        }
        if (s != null)
        {
          gap = Math.max(gap, -s.getOffset());
        }
      }
      if (left != null)
      {
        NodeData ld = dataProvider.getNodeData(left);
        dalrarel.layout.NodeBox lb = graph.getNodeLayout(left);
        dalrarel.core.geom.Slot s = ld.getSlot(1);

        if (ld.getLabel() != null)
        {
          gap = Math.max(gap, ld.getLabel().getOffset());
        }
        if (s != null)
        {
          gap = Math.max(gap, s.getSpan() - lb.getWidth());
        }
      }
      return gap;
    }

    NodeData ri = dataProvider.getNodeData(right);
    dalrarel.layout.NodeBox rb = graph.getNodeLayout(right);
    NodeData ld = dataProvider.getNodeData(left);
    dalrarel.layout.NodeBox lb = graph.getNodeLayout(left);
    dalrarel.core.geom.Slot r = ri.getSlot(3);
    dalrarel.core.geom.Slot l = ld.getSlot(1);

    double spacing = 0;

    // With both nodes present, slot 3 of the right node and slot 1 of the left node decide the
    // spacing, and labels are not considered.
    if (r != null)
    {
      double y = rb.getY();
      double x = rb.getX();
      spacing = Math.max(spacing, -r.getOffset());
      if (l != null)
      {
        // Both slots are placed at their node positions so that gapTo measures them in place;
        // afterwards they are set to the negated coordinates.
        r.setY(y);
        r.setX(x);
        double lx = lb.getX();
        double ly = lb.getY();
        spacing = Math.max(spacing, l.getSpan() - lb.getWidth());
        l.setY(ly);
        l.setX(lx);
        double gap = l.gapTo(r);
        // A gap of MAX_VALUE is treated as no measured gap. Otherwise the node distance minus the
        // slot gap is required; for example, boxes 30 apart with a slot gap of 12 require 18.
        if (gap != Double.MAX_VALUE)
        {
          spacing = Math.max(spacing, rb.getX() - (lb.getX() + lb.getWidth())
              - gap);
        }
        l.setX(-lx);
        l.setY(-ly);
        r.setX(-x);
        r.setY(-y);
      }
    }
    else
    {
      if (l != null)
      {
        spacing = Math.max(spacing, l.getSpan() - lb.getWidth());
      }
    }
    return spacing;
  }


  public void finishGroups(LayoutGraph graph, GroupList groupManager,
      LayoutDataProvider dataProvider)
  {

  }
}
