/*
 * Places every node at a 2D point taken from two eigenvectors of a weighted graph Laplacian.
 * doLayoutCore first stores the graph and its node count through prepare, then buildSystem fills a
 * packed lower-triangular matrix indexed by node.index(), and computeEigenvectors finds two
 * vectors by power iteration. The result is scaled so the mean edge length equals edgeLength, and
 * clearGraph then drops the stored state. Node indices must run from 0 to nodeCount - 1, because
 * they are used directly as array positions.
 */
package layout.organic.shuffle;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.layout.AbstractLayouter;
import dalrarel.layout.EdgeLayoutUtils;
import dalrarel.layout.LayoutGraph;

/**
 * Class responsible to produce a spectral layout of a graph.
 */
class SpectralLayouter extends AbstractLayouter {
  /**
   * Target mean distance between the end nodes of an edge, reached by uniform scaling in
   * doLayoutCore.
   */
  private double edgeLength = 80.0;

  public double getEdgeLength() {
    return edgeLength;
  }

  public void setEdgeLength(double edgeLength) {
    this.edgeLength = edgeLength;
  }

  static final class PointD {
    double x;
    double y;
  }

  /**
   * Set only between prepare and clearGraph; buildSystem reads it during that window.
   */
  private LayoutGraph graph;
  private int nodeCount;

  public SpectralLayouter() {
  }

  public boolean canLayoutCore(LayoutGraph graph) {
    return true;
  }

  /**
   * Entry (i, j) with j <= i is stored at j + i(i+1)/2 in a zero-filled array. Each edge adds -0.5
   * from its source's out loop and -0.5 from its target's in loop, so it adds -1 in total, and
   * parallel edges add up. Self-loops are skipped. For one edge between nodes 0 and 1, system is
   * {1, -1, 1}.
   */
  private void buildSystem(float[] system, float[] degrees) {
    NodeCursor nodeCursor = graph.nodes();
    while (nodeCursor.ok()) {
      Node node = nodeCursor.node();
      int pos = node.index();
      float degree = 0;
      Edge inEdge = node.firstInEdge();
      while (inEdge != null) {
        Node sourceNode = inEdge.source();
        int sourcePos = sourceNode.index();
        if (pos < sourcePos) {
          degree++;
          system[pos + (sourcePos * (sourcePos + 1) / 2)] -= 0.5f;
        } else if (pos > sourcePos) {
          degree++;
          system[sourcePos + (pos * (pos + 1) / 2)] -= 0.5f;
        }
        inEdge = inEdge.nextIn();
      }
      Edge outEdge = node.firstOutEdge();
      while (outEdge != null) {
        Node targetNode = outEdge.target();
        int targetPos = targetNode.index();
        if (pos < targetPos) {
          degree++;
          system[pos + (targetPos * (targetPos + 1) / 2)] -= 0.5f;
        } else if (pos > targetPos) {
          degree++;
          system[targetPos + (pos * (pos + 1) / 2)] -= 0.5f;
        }
        outEdge = outEdge.nextOutEdge();
      }
      system[pos + (pos * (pos + 1) / 2)] = degree;
      // Keeps each weight at least 1 for a non-negative degree, so the square roots and divisions
      // in computeEigenvectors stay finite.
      degrees[pos] = 1+(node.degree() / 3);
      nodeCursor.next();
    }
  }

  /*
   * Computes two eigenvectors of the packed lower-triangular system by
   * power iteration, each orthogonalized against the previous ones.
   */
  private double[][] computeEigenvectors(float[] m, float[] sqrtD) {
    int n = sqrtD.length;

    // The weights array is overwritten in place with its square roots, which are used again at the
    // end to scale back.
    for(int i = n-1; i >= 0; --i) {
      sqrtD[i] = (float) Math.sqrt(sqrtD[i]);
    }

    // normalize matrix
    int ij = 0;
    for (int i = 0; i < n; i++) {
      for (int j = 0; j <= i; j++) {
        m[ij] = m[ij] / (sqrtD[i] *  sqrtD[j]);
        ij++;
      }
    }

    // estimate an upper bound of the largest eigenvalue
    float estimateOfLargestEigenvalue = 0;
    for (int i = 0; i < n; i++) {
      float rowSum = 0;
      int ii = i * (i+1) / 2;
      for (int j = 0; j < i; j++) {
        rowSum += Math.abs(m[j + ii]);
      }
      rowSum += m[i + ii];
      for (int j = i + 1; j < n; j++) {
        rowSum += Math.abs(m[i + (j * (j+1) / 2)]);
      }
      if (rowSum > estimateOfLargestEigenvalue) {
        estimateOfLargestEigenvalue = rowSum;
      }
    }

    // adjust matrix
    ij = 0;
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < i; j++) {
        m[ij] = -m[ij];
        ij++;
      }
      m[ij] = estimateOfLargestEigenvalue - m[ij];
      ij++;
    }

    // compute largest eigenvector
    double[] u1 = new double[n];
    double magnitude = 0;
    for (int i = n-1; i >= 0; --i) {
      magnitude += (u1[i] = sqrtD[i]) * sqrtD[i];
    }

    magnitude = 1/Math.sqrt(magnitude);

    for(int i=n-1; i>=0; --i) {
      u1[i] *= magnitude;
    }

    double[] x2 = new double[n];
    magnitude = 0;
    for (int i=n-1; i>=0; --i) {
      magnitude += (x2[i] = sqrtD[i] * Math.abs(Math.random())) * x2[i];
    }

    magnitude = 1 / Math.sqrt(magnitude);
    for (int i = n-1; i >= 0; --i) {
      x2[i] *= magnitude;
    }

    double[] x1 = new double[n];
    double[] xLast = new double[n];
    int loopLimit = 1000;

    double dotProduct;
    // Each pass removes the u1 component, multiplies by the symmetric matrix, and normalizes. It
    // stops once consecutive vectors have a dot product within 1e-7 of 1, or after the pass limit.
    do {
      System.arraycopy(x2, 0, x1, 0, n);
      dotProduct = 0;
      for (int i=n-1; i>=0; --i) {
        dotProduct += u1[i] * x2[i];
      }

      for (int i=n-1; i>=0; --i) {
        x2[i] -= u1[i] * dotProduct;
      }

      System.arraycopy(x2, 0, xLast, 0, n);

      float length2 = 0;

      int pos = 0;
      int right;
      for (int i=0; i < n; ++i) {
        float newx2Value = 0;

        for (int j = 0; j <= i; ++j) {
          newx2Value = (float) (newx2Value + xLast[j] * m[pos++]);
        }

        // first entry of column i below the diagonal in the packed matrix
        right = pos + i;
        for (int j = i+1; j < n; ++j) {
          newx2Value = (float) (newx2Value + xLast[j] * m[right]);
          right += j+1;
        }

        x2[i] = newx2Value;
        length2 += newx2Value * newx2Value;
      }

      // A zero product leaves the vector zero instead of dividing by zero, so the loop then runs
      // to its limit.
      double scale = length2 > 0 ? 1 / Math.sqrt(length2) : 0;
      dotProduct =0;
      for (int i = n - 1; i >=0; --i) {
        dotProduct += (x2[i] *= scale) * x1[i];
      }
    } while ((1-dotProduct > 1e-07) && loopLimit-->0);


    // The second coordinate vector is found the same way, also kept orthogonal to the converged
    // x2.
    double[] x3 = new double[n];
    magnitude = 0;
    for (int i = n-1; i >= 0; --i) {
      magnitude += (x3[i] = sqrtD[i] * Math.abs(Math.random())) * x3[i];
    }

    magnitude = 1/Math.sqrt(magnitude);

    for (int i = n-1; i >= 0; --i) {
      x3[i] *= magnitude;
    }

    loopLimit = 1000;
    do {
      System.arraycopy(x3, 0, x1, 0, n);

      double dot1 = 0;
      for (int i=n-1; i >= 0; --i) {
        dot1 += u1[i] * x3[i];
      }

      double dot2 = 0;
      for (int i = n-1; i >= 0; --i) {
        dot2 += x2[i] * x3[i];
      }

      for (int i=n-1; i >= 0; --i) {
        x3[i] -= u1[i] * dot1 + x2[i] * dot2;
      }

      System.arraycopy(x3, 0, xLast, 0, n);

      float length2 = 0;
      int pos = 0;
      int right;
      for (int i = 0; i < n; i++) {
        float newx3Value = 0;
        for (int j = 0; j <= i; ++j) {
          newx3Value = (float) (newx3Value + xLast[j] * m[pos++]);
        }

        // first entry of column i below the diagonal in the packed matrix
        right = pos + i;
        for (int j = i+1; j < n; ++j) {
          newx3Value = (float) (newx3Value + xLast[j] * m[right]);
          right += j+1;
        }

        x3[i] = newx3Value;
        length2 += newx3Value * newx3Value;
      }

      double scale = length2 > 0 ? 1/Math.sqrt(length2) : 0;

      double dotProduct3 = 0;
      for (int i = n - 1; i >= 0; --i) {
        dotProduct3 += (x3[i] *= scale) * x1[i];
      }

      if (!(1 - dotProduct3 > 1e-07)) {
        break;
      }
    } while (loopLimit-- > 0);

    // Dividing by sqrtD maps the vectors out of the normalized space into node coordinates.
    for (int i=n-1; i>=0; --i) {
      x2[i] /= sqrtD[i];
      x3[i] /= sqrtD[i];
    }

    return new double[][]{x2, x3};
  }

  public void doLayoutCore(LayoutGraph graph) {
    if (!prepare(graph)) return;
    // Holds the lower triangle only. For example, 3 nodes need 6 floats.
    float[] matrix = new float[(nodeCount*(nodeCount+1)/2)];
    float[] degrees = new float[nodeCount];
    buildSystem(matrix, degrees);
    double[][] eigenVectors = computeEigenvectors(matrix, degrees);
    double[] xs = eigenVectors[0];
    double[] ys = eigenVectors[1];
    EdgeLayoutUtils.resetAllEdges(graph);
    double avLen = 0;
    EdgeCursor ec = graph.edges();
    while(ec.ok()) {
      Edge e = ec.edge();
      int sp = e.source().index();
      int tp = e.target().index();
      double deltaX = xs[sp] - xs[tp];
      double deltaY = ys[sp] - ys[tp];
      avLen += Math.sqrt(deltaX*deltaX+deltaY*deltaY);
      ec.next();
    }
    // A graph with no edges gets 600, so scale becomes 80 / 600 with the default edgeLength.
    avLen = graph.edgeCount() > 0 ? avLen / graph.edgeCount() : 600;
    // For example, a mean raw length of 0.02 and an edgeLength of 80 give a scale of 4000.
    double scale = (avLen > 0) ? edgeLength / avLen : 1;
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      final int pos = nc.node().index();
      graph.setCenter(nc.node(), xs[pos] * scale, ys[pos] * scale);
      nc.next();
    }
    clearGraph();
  }

  /**
   * Stores the graph and its node count for the current run.
   * @param layoutGraph the graph
   * @return false if the graph is null or has no nodes
   */
  private boolean prepare(LayoutGraph layoutGraph) {
    // A null or empty graph leaves the stored state and all node positions unchanged.
    if (layoutGraph == null || layoutGraph.nodeCount() < 1) return false;
      this.graph = layoutGraph;
      nodeCount = layoutGraph.nodeCount();
   return true;
  }

  private void clearGraph() {
    graph = null;
    nodeCount = 0;
  }
}
