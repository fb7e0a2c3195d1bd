package dalrarel.layout;

import java.util.ArrayList;
import java.util.List;

import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;

/**
 * The orientation stage: it runs its stages and the next layouter in a turned coordinate system,
 * so that a layouter that lays out from top to bottom yields a layout in the chosen orientation.
 * Before the run the layout is turned back, so that the layouter sees the graph as it would lie
 * from top to bottom; afterwards the result is turned into the orientation.
 */
public class LayoutStageGroup extends AbstractEdgeRouter {
  /** The layout runs from top to bottom; nothing is turned. */
  public static final byte TOP_TO_BOTTOM = 0;
  /** The layout runs from left to right. */
  public static final byte LEFT_TO_RIGHT = 1;
  /** The layout runs from bottom to top. */
  public static final byte BOTTOM_TO_TOP = 2;
  /** The layout runs from right to left. */
  public static final byte RIGHT_TO_LEFT = 3;

  /**
   * A value other than the four constants changes nothing: turn sees no quarter turn, and map
   * returns each point as it is.
   */
  private byte orientation;
  private List stages = new ArrayList();

  public LayoutStageGroup() {
    this(TOP_TO_BOTTOM);
  }

  public LayoutStageGroup(byte orientation) {
    this.orientation = orientation;
  }

  public void setOrientation(byte orientation) {
    this.orientation = orientation;
  }

  public byte getOrientation() {
    return orientation;
  }

  /**
   * Adds a stage that runs inside the turned coordinate system, after the stages added before and
   * before the next layouter.
   */
  public void addStage(LayoutModule stage) {
    stages.add(stage);
  }

  /**
   * The stage added last, which runs right before the next layouter; null without stages.
   */
  public LayoutModule getPendingStage() {
    return stages.isEmpty() ? null : (LayoutModule) stages.get(stages.size() - 1);
  }

  /**
   * The stage added before the last one, which runs right before it; null with fewer than two
   * stages.
   */
  public LayoutModule getGridStage() {
    return stages.size() < 2 ? null : (LayoutModule) stages.get(stages.size() - 2);
  }

  /**
   * Links the stages and returns the first one, or the next layouter if there are no stages.
   */
  private EdgeLayouter link() {
    EdgeLayouter first = getNext();
    // The chain is built from the last stage back, e.g. stages A, B give A, then B, then the next
    // layouter. It is rebuilt on every call, so stages added later join in.
    for (int i = stages.size() - 1; i >= 0; i--) {
      LayoutModule stage = (LayoutModule) stages.get(i);
      stage.setNext(first);
      first = stage;
    }
    return first;
  }

  public boolean canLayout(LayoutGraph graph) {
    EdgeLayouter first = link();
    // With no stages and no next layouter there is nothing to run, and that counts as possible.
    return first == null || first.canLayout(graph);
  }

  public void doLayout(LayoutGraph graph) {
    EdgeLayouter first = link();
    if (first == null) {
      return;
    }
    // The turn back before the run is undone in finally, so the layout ends in the orientation
    // even if the layouter throws.
    turn(graph, true);
    try {
      first.doLayout(graph);
    } finally {
      turn(graph, false);
    }
  }

  /**
   * Turns the whole layout: nodes (whose width and height swap in a quarter turn), bends and edge
   * end points. Back means from the orientation to top to bottom.
   */
  private void turn(LayoutGraph graph, boolean back) {
    if (orientation == TOP_TO_BOTTOM) {
      return;
    }
    boolean quarter = orientation == LEFT_TO_RIGHT || orientation == RIGHT_TO_LEFT;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      // The center is mapped before the size changes. It is set after the swap, so the resized
      // node lies around the mapped point.
      Corner c = map(graph.getCenter(v), back);
      if (quarter) {
        graph.setSize(v, graph.getHeight2(v), graph.getWidth2(v));
      }
      graph.setCenter(v, c);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgeLayout path = graph.getEdgeLayout(ec.edge());
      for (int i = 0; i < path.pointCount(); i++) {
        Corner p = map(path.getPoint(i), back);
        path.setPoint(i, p.x, p.y);
      }
      path.setSourcePoint(map(path.getSourcePoint(), back));
      path.setTargetPoint(map(path.getTargetPoint(), back));
    }
  }

  /**
   * The point in the orientation for a point of a layout from top to bottom, or with back the
   * reverse. Left to right mirrors at the diagonal, so that down becomes right; right to left
   * turns a quarter, so that down becomes left; bottom to top mirrors the y axis.
   */
  private Corner map(Corner p, boolean back) {
    // Points that are not set pass through as null.
    if (p == null) {
      return null;
    }
    switch (orientation) {
      case LEFT_TO_RIGHT:
        // Swapping x and y is its own inverse, so back and forth are the same, e.g. (1, 2) becomes
        // (2, 1).
        return new Corner(p.y, p.x);
      case RIGHT_TO_LEFT:
        // These two are inverse, e.g. (1, 2) goes forth to (-2, 1) and back to (1, 2). Down, (0,
        // 1), becomes (-1, 0), i.e. left.
        return back ? new Corner(p.y, -p.x) : new Corner(-p.y, p.x);
      case BOTTOM_TO_TOP:
        // Mirroring is its own inverse, so back and forth are the same.
        return new Corner(p.x, -p.y);
      default:
        return p;
    }
  }
}
