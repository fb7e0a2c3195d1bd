/*
 * A graph node that carries an optional NodeInfo label set and binds those labels back to itself
 * when built. Copies into a RealizedGraph get copied labels, and toString prefers the label text.
 */
package graph.animation;

import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;

class LabeledNode extends Node {
  NodeInfo labels;

  protected LabeledNode(RealizedGraph g, NodeInfo labels) {
    super(g);
    if (labels != null) {
      this.labels = labels;
      labels.setNode(this);
    }
  }
  
  public RealizedGraph getRealizedGraph() {
    return (RealizedGraph) getGraph();
  }

  
  public Node copy(Graph graph) {
    if (graph instanceof RealizedGraph) {
      // Null labels give addNode(null), so the copy stays unlabeled.
      return((RealizedGraph) graph).addNode(labels == null ? null : labels.createCopy());
    } else {
      return super.copy(graph);
    }
  }

  public String toString() {
    if ((labels != null) && (labels.labelCount() > 0)) {
      String lText = labels.getLabelText();
      if ((lText != null) && (lText.length() > 0))
        return lText;
    }
    // Reached when there are no labels or the label text is null or empty.
    return(super.toString());
  } 

}
