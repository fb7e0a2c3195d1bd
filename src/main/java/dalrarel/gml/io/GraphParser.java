/*
 * Parses a graph element into a given RealizedGraph and, once its contents are done, sizes nodes
 * that were read without an explicit width or height. When defaultnodesize is set, setAttribute
 * tells the node graphics parser to give such nodes the marker size Math.PI. onEnd then finds that
 * marker and either fits the node to its label or gives it a fixed size. The node and edge maps
 * are created empty and exposed through getters.
 */
package dalrarel.gml.io;

import java.util.HashMap;
import java.util.Map;

import dalrarel.core.base.NodeCursor;
import graph.animation.NodeInfo;
import graph.animation.NodeLabel;
import graph.animation.RealizedGraph;

public class GraphParser extends GraphmlElement {
  protected RealizedGraph graph;
  protected Map nodeMap;
  protected Map edgeMap;

  public GraphParser(RealizedGraph graph) {
    this.graph = graph;
    nodeMap = new HashMap();
    edgeMap = new HashMap();
  }

  public Object getObject() {
    return graph;
  }

  public Map getEdgeMap() {
    return edgeMap;
  }

  public Map getNodeMap() {
    return nodeMap;
  }

  public void setAttribute( String name, Object value ) {
    super.setAttribute(name, value);

    // The marker is set only when the child registry holds a node element whose "graphics" child
    // is a NodeGraphicsParser; otherwise nothing is changed.
    if ("defaultnodesize".equalsIgnoreCase(name) &&
        children.get("node") instanceof GraphmlElement)
    {
      Object graphics = ((GraphmlElement) children.get("node")).children.
                        get("graphics");
      if (graphics instanceof NodeGraphicsParser) {
        // marker size that identifies nodes without an explicit size
        ((NodeGraphicsParser) graphics).defaultSize = new Double(Math.PI);
      }
    }
  }

  public void onEnd() {
    byte defaultNodeSize;
    String defaultNodeSizeStr = getString("defaultnodesize");

    // A case-insensitive "labelsize" selects label-based sizing (1); any other or missing value
    // selects the fixed default (0).
    if (defaultNodeSizeStr != null && defaultNodeSizeStr.length() > 0 &&
        "labelsize".equalsIgnoreCase(defaultNodeSizeStr)) {

      defaultNodeSize = 1;

    } else {
      defaultNodeSize = 0;
    }

    double minInsetW = getDouble("defaultnodeinsetshorizontal", 5);
    double minInsetH = getDouble("defaultnodeinsetsvertical", 5);
    double minGeomW = getDouble("defaultnodeminwidth", 5);
    double minGeomH = getDouble("defaultnodeminheight", 5);

    NodeCursor nodes = graph.nodes();
    while (nodes.ok()) {
      NodeInfo ri = graph.realizerOf(nodes.node());
      if (ri != null) {
        boolean hasDefaultHeight = isDefaultHeight(ri);
        boolean hasDefaultWidth = isDefaultWidth(ri);
        // In label mode only marker-sized dimensions are recomputed, since keepW and keepH are
        // true for sizes read from the file.
        switch (defaultNodeSize) {
          case 1:
            applyLabelInsets(ri, !hasDefaultWidth, !hasDefaultHeight,
                             minInsetW, minInsetH, minGeomW, minGeomH);
            break;

          default:
            if (hasDefaultHeight) {
              setDefaultHeight(ri);
            }
            if (hasDefaultWidth) {
              setDefaultWidth(ri);
            }
        }
      }
      nodes.next();
    }
    super.onEnd();
  }

  void applyLabelInsets(NodeInfo ri,
                        boolean keepW,
                        boolean keepH,
                        double minW, double minH,
                        double minDimW, double minDimH) {
    // A node without labels keeps its current size, marker included.
    if (ri.labelCount() < 1) {
      return;
    } else {
      NodeLabel label = ri.getLabel();
      if (!keepW) {
        // The label size plus insets on both sides, raised to the minimum: label width 10, inset 2
        // and minimum 30 give 14, which is raised to 30.
        double w = label.getWidth() + 2 * minW;
        if (w < minDimW) {
          w = minDimW;
        }
        ri.setWidth(w);
      }
      if (!keepH) {
        double h = label.getHeight() + 2 * minH;
        if (h < minDimH) {
          h = minDimH;
        }
        ri.setHeight(h);
      }
    }
  }

  boolean isDefaultHeight(NodeInfo ri) {
    return ri.getHeight() == Math.PI;
  }

  boolean isDefaultWidth(NodeInfo ri) {
    return ri.getWidth() == Math.PI;
  }


  /**
   * Replaces a marker width with 300 in fixed-default mode.
   */
  void setDefaultWidth(NodeInfo ri) {
    ri.setWidth(300);
  }

  void setDefaultHeight(NodeInfo ri) {
    ri.setHeight(300);
  }
}
