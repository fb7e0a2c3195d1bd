/*
 * Lets a bend be accepted inside a group node of a graph that has a HierarchyCopy, even when the
 * base edit mode rejects it. Inside such a node, a hit on the node's first label refuses the bend
 * while bend checking is enabled. Otherwise the bend is accepted only in the node's inner area.
 * Graphs without a HierarchyCopy, and nodes that are not group nodes, keep the base result.
 */
package dalrarel.clipboard;

import graph.animation.NodeLabel;
import dalrarel.clipboard.EditMode;
import graph.animation.HitInfo;
import graph.animation.NodeInfo;
import dalrarel.core.base.Cursor2;
import dalrarel.core.base.Node;

public class BendEditMode extends EditMode {

  private int hitTolerance = 10;
  private boolean bendEnabled = true;

  /**
   * Only consulted when the superclass refuses; x and z are compared with the realizer's X and Y.
   * For a node at x=0 with width 100, accepted x runs from 10 through 90.
   */
  protected boolean acceptBend(Node node, Node node1, double x, double z) {
    boolean rv = super.acceptBend(node, node1, x, z);

    if (!rv) {
        // A null result means no hierarchy is attached, so the superclass result is returned
        // unchanged.
        HierarchyCopy dis = HierarchyCopy.forGraph(this.getGraph2D());
        if (dis != null) {
            NodeInfo ni = this.getGraph2D().realizerOf(node1);

            if (dis.isGroupNode(node1)) {
                if (isBendEnabled()) {
                    // Walks every label hit at (x, z) and refuses the bend as soon as one belongs
                    // to node1 and is its label at index 0.
                    Cursor2 c = this.hitTest(x, z).bendCursor();
                    while (c.ok()) {
                        NodeLabel b = (NodeLabel) c.current();
                        if (b.getNode() == node1) {
                            if (ni.getLabel(0) == b) {
                                return false;
                            }
                        }
                        c.next();
                    }
                }

                // accept the bend when it lies inside the node, at least 10 away from its border
                if (!(x < ni.getX() + 10.0)
                        && !(x > ni.getX() + ni.getWidth() - 10.0)
                        && !(z < ni.getY() + 10.0)
                        && !(z > ni.getY() + ni.getHeight() - 10.0)) {
                    return true;
                }
            }
        }
    }
    return rv;
  }
  
  public void setHitTolerance(int hitTolerance) {
    this.hitTolerance = hitTolerance;
  }
  
  public int getHitTolerance() {
    return hitTolerance;
  }

    public void setBendEnabled(boolean bendEnabled) {
        this.bendEnabled = bendEnabled;
    }
    public boolean isBendEnabled() {
        return bendEnabled;
    }

    /**
     * Builds a hit query on this.view at (x, y), whose bend cursor acceptBend walks.
     */
    protected HitInfo hitTest(double x, double y) {
        return new HitInfo(this.view, x, y, false, 5);
    } 

}
