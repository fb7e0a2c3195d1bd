package dalrarel.core.layout;

import java.util.ArrayList;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.hull.Corner;
import dalrarel.hull.EdgeInfo;
import dalrarel.layout.AbstractEdgeRouter;
import dalrarel.layout.EdgeLayout;
import dalrarel.layout.EdgeLabelLayout;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;
import dalrarel.layout.NodeLabelLayout;

/**
 * A label stage for layouters that know nothing of labels. With node labels translated, each node
 * box is grown to hold the node's labels while the next layouter runs, so that no node is placed on
 * them; afterwards the boxes get their size back at the place the layouter chose. With edge labels
 * translated and written back, each edge label is placed afterwards beside the middle of the last
 * segment of its edge.
 */
public class LabelLayoutTranslator extends AbstractEdgeRouter {
  /** The room between a label and the edge it is placed beside. */
  private static final double GAP = 2;

  private boolean translateNodeLabels;
  private boolean translateEdgeLabels;
  private boolean writeBackEdgeLabels;

  public void setTranslateNodeLabels(boolean translate) {
    this.translateNodeLabels = translate;
  }

  public void setTranslateEdgeLabels(boolean translate) {
    this.translateEdgeLabels = translate;
  }

  public void setWriteBackEdgeLabels(boolean writeBack) {
    this.writeBackEdgeLabels = writeBack;
  }

  public boolean canLayout(LayoutGraph graph) {
    // Labels never prevent a layout; the answer comes from the next layouter.
    return canLayoutNext(graph);
  }

  public void doLayout(LayoutGraph graph) {
    // For each grown node: the node and the box's offsets {left, top, width, height} within the
    // grown box.
    ArrayList grown = new ArrayList();
    if (translateNodeLabels) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        NodeLabelLayout[] labels = graph.getNodeLabels(v);
        // Nodes without labels are not recorded, so the finally block leaves their boxes alone.
        if (labels == null || labels.length == 0) {
          continue;
        }
        NodeBox box = graph.getNodeLayout(v);
        double x1 = box.getX();
        double y1 = box.getY();
        double x2 = x1 + box.getWidth();
        double y2 = y1 + box.getHeight();
        for (int i = 0; i < labels.length; i++) {
          // The union is taken on the assumption that label bounds use the same coordinates as the
          // node box.
          EdgeInfo b = labels[i].getBox().getBounds();
          x1 = Math.min(x1, b.getX());
          y1 = Math.min(y1, b.getY());
          x2 = Math.max(x2, b.getX() + b.getWidth());
          y2 = Math.max(y2, b.getY() + b.getHeight());
        }
        // Example: a box at (10,10) of 20x20 with a label over x 0..40 and y 30..36 grows to
        // (0,10) of 40x26, with offsets {10, 0, 20, 20}.
        grown.add(new Object[] {v, new double[] {box.getX() - x1, box.getY() - y1, box.getWidth(), box.getHeight()}});
        box.setSize(x2 - x1, y2 - y1);
        box.setLocation(x1, y1);
      }
    }
    try {
      doLayoutNext(graph);
    } finally {
      for (int i = 0; i < grown.size(); i++) {
        Object[] g = (Object[]) grown.get(i);
        NodeBox box = graph.getNodeLayout((Node) g[0]);
        double[] o = (double[]) g[1];
        // The layouter may have moved the grown box; adding the offsets puts the node at its old
        // place within it.
        box.setLocation(box.getX() + o[0], box.getY() + o[1]);
        box.setSize(o[2], o[3]);
      }
    }
    // Edge labels are placed only when both flags are set; otherwise they stay as they were.
    if (translateEdgeLabels && writeBackEdgeLabels) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        placeEdgeLabels(graph, ec.edge());
      }
    }
  }

  /**
   * Stacks the labels of the edge right of the middle of its last segment.
   */
  private void placeEdgeLabels(LayoutGraph graph, Edge e) {
    EdgeLabelLayout[] labels = graph.getEdgeLabels(e);
    if (labels == null || labels.length == 0) {
      return;
    }
    EdgeLayout path = graph.getEdgeLayout(e);
    Corner end = graph.getTargetPointAbs(e);
    // The last segment runs from the last bend to the target point, or from the source point when
    // the edge has no bends.
    Corner start = path.pointCount() > 0 ? path.getPoint(path.pointCount() - 1) : graph.getSourcePointAbs(e);
    // The stack starts GAP to the right of the middle and is centered vertically on it: two labels
    // 10 high around y 50 span y 40..60.
    double x = (start.x + end.x) / 2 + GAP;
    double y = (start.y + end.y) / 2;
    double total = 0;
    for (int i = 0; i < labels.length; i++) {
      total += labels[i].getSize().getHeight();
    }
    y -= total / 2;
    NodeBox source = graph.getNodeLayout(e.source());
    NodeBox target = graph.getNodeLayout(e.target());
    for (int i = 0; i < labels.length; i++) {
      double h = labels[i].getSize().getHeight();
      EdgeInfo bounds = new EdgeInfo(x, y, labels[i].getSize().getWidth(), h);
      // The box is only handed to the label model, which turns it into a parameter of its own.
      labels[i].setParameter(labels[i].getModel().computeState(bounds, path, source, target));
      y += h;
    }
  }
}
