/*
 * Handles edges whose two end nodes sit in the same layer. It detaches them from the graph and
 * records them, sets their direction and port sides from the nodes between their ends, and writes
 * their bends as vertical or horizontal runs. Node data and edge port data come from a
 * LayoutDataProvider, and an EdgeInserter prepares, resets and constrains the edges. The collected
 * edges stay in one shared list until clearSameLayerEdges puts them back into the graph.
 * applyOrderingBounds fills an EdgeOrdering with one entry per edge, and placeEdgeBends reads
 * positions back from an EdgeOrdering; layoutEdgeGroup builds and solves its own ordering.
 */
package dalrarel.samelayer.layout;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import dalrarel.layout.LayoutGraph;

class SameLayerEdgeSupport
{
  /**
   * Edges recorded by addSameLayerEdge, in the order they were added.
   */
  private dalrarel.core.base.EdgeList sameLayerEdges;

  private LayoutDataProvider  dataProvider;

  private EdgeInserter          edgeRouter;

  /**
   * Gap between neighbouring edge segments when an edge has no Spacing. It is also the side
   * padding of the area returned by layoutEdgeGroup, and can be changed through configure or
   * setDefaultGap.
   */
  private double              defaultGap  = 10.0;

  /**
   * Thickness given to every EdgeOrdering entry made by this class.
   */
  private double              defaultThickness = 0.0;

  /**
   * Fallback end gaps used by getGap when an edge has no Spacing. edgeMargin (15) goes to the
   * source end of a reversed edge or the target end of a non-reversed one, and smallMargin (10)
   * goes to the other end.
   */
  private final double        edgeMargin  = 15.0;

  private final double        smallMargin = 10.0;


  public SameLayerEdgeSupport(LayoutDataProvider dataProvider,
      EdgeInserter edgeRouter)
  {
    sameLayerEdges = new dalrarel.core.base.EdgeList();
    this.dataProvider = dataProvider;
    this.edgeRouter = edgeRouter;
  }


  /**
   * Reads two optional keys from the map. A value that is missing or is not a Number leaves the
   * current setting unchanged.
   */
  void configure(Map layoutConfig)
  {
    Object value = layoutConfig.get("SameLayerEdgeSupport.minimumEdgeDistance");
    if (value instanceof Number)
    {
      setDefaultGap(((Number) value).doubleValue());
    }
    value = layoutConfig.get("SameLayerEdgeSupport.defaultThickness");
    if (value instanceof Number)
    {
      this.defaultThickness = ((Number) value).doubleValue();
    }
  }


  /**
   * Compares the layers the provider reports for the two ends. Each edge with equal layers goes
   * through addSameLayerEdge.
   */
  public void collectSameLayerEdges(LayoutGraph graph)
  {
    for (dalrarel.core.base.EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
    {
      dalrarel.core.base.Edge edge = ec.edge();
      if (dataProvider.getNodeData(edge.source()).getLayer() == dataProvider
          .getNodeData(edge.target()).getLayer())
      {
        addSameLayerEdge(graph, edge);
      }
    }
  }


  /**
   * Adds a same-layer edge.
   * 
   * @param graph
   *          the graph associated with the edge
   * @param edge
   *          the edge to be added
   */
  public void addSameLayerEdge(LayoutGraph graph, dalrarel.core.base.Edge edge)
  {
    // A same-layer edge leaves the graph while the layers are handled, and the router prepares
    // it only then.
    if (graph.contains(edge))
    {
      graph.removeEdge(edge);
    }
    // The edge is prepared after removal and is recorded even if it was already absent from the
    // graph, so adding one edge twice lists it twice.
    edgeRouter.prepareEdge(edge);
    sameLayerEdges.add(edge);
  }


  /**
   * Puts a same-layer edge back into the graph if it is not in it.
   */
  public void removeSameLayerEdge(LayoutGraph graph, dalrarel.core.base.Edge edge)
  {
    // Reinserts the edge only when it is absent, so the call does nothing for an edge already in
    // the graph; the sameLayerEdges list is not touched.
    if (!graph.contains(edge))
    {
      graph.addEdge(edge);
    }
  }


  /**
   * Takes each cell out of the stored list and puts its edge back into the graph.
   */
  public void clearSameLayerEdges(LayoutGraph graph)
  {
    for (dalrarel.core.base.ChainNode cn = sameLayerEdges.firstCell(); cn != null;)
    {
      sameLayerEdges.removeCell(cn);
      removeSameLayerEdge(graph, (dalrarel.core.base.Edge) cn.getInfo());
      cn = cn.next();
    }
  }


  public void placeNodeEdges(LayoutGraph graph, LayoutDataProvider dataProvider,
      dalrarel.core.geom.Slot slot, dalrarel.core.base.Node node,
      dalrarel.layout.NodeBox nodeBox, NodeData data, double top,
      boolean upper)
  {
    // nothing is placed here
    if (data.getEdgeCount() > 0)
    {
    }
  }


  /**
   * Sets the direction of edges between nodes of the same group, comparing the edges found at the nodes that lie
   * between their end nodes.
   */
  public void computeEdgeSpacing(LayoutGraph graph, GroupList groups,
      LayoutDataProvider dataProvider, EdgeInserter edgeRouter)
  {
    // cells collects the chain cells of the group already visited, in chain order. The opposite
    // node's index is used to look up its cell here, and the check oi < cells.size() limits this
    // to indexes already collected.
    List cells = new ArrayList(120);

    for (int i = 0; i < groups.size(); i++)
    {
      Group group = groups.get(i);
      // Groups of kind 1 are skipped, as they are in assignPortSides.
      if (group.getKind() == 1)
      {
        continue;
      }
      cells.clear();
      for (dalrarel.core.base.ChainNode cn = group.getChain().firstCell(); cn != null; cn = cn.next())
      {
        dalrarel.core.base.Node node = (dalrarel.core.base.Node) cn.getInfo();
        NodeData data = dataProvider.getNodeData(node);
        if (data.getEdgeCount() > 0)
        {
          for (dalrarel.core.base.ChainNode ecn = data.getEdgeHead(); ecn != null; ecn = ecn
              .next())
          {
            dalrarel.core.base.Edge e = (dalrarel.core.base.Edge) ecn.getInfo();
            PortInfo edgeData = dataProvider.getEdgeData(e);
            // Edges with style 4 are ignored here, as they are in applyOrderingBounds and
            // placeEdgeBends.
            if (edgeData.getStyle() == 4)
              continue;
            dalrarel.core.base.Node other = e.opposite(node);
            NodeData otherData = dataProvider.getNodeData(other);
            // Only opposite nodes of type 0, 12, 13 or 15 count; assignPortSides uses the same
            // four types.
            if (otherData.getType() != 0
                && otherData.getType() != 12
                && otherData.getType() != 13
                && otherData.getType() != 15)
            {
              continue;
            }
            int oi = dataProvider.getNodeData(other).getIndex();
            // Both ends must be unconstrained, or constrained to the north or south side.
            if (oi < cells.size()
                && (edgeData.getSourcePortConstraint() == null
                    || edgeData.getSourcePortConstraint().isUnset()
                    || edgeData.getSourcePortConstraint().isAtNorth() || edgeData
                    .getSourcePortConstraint().isAtSouth())
                && (edgeData.getTargetPortConstraint() == null
                    || edgeData.getTargetPortConstraint().isUnset()
                    || edgeData.getTargetPortConstraint().isAtNorth() || edgeData
                    .getTargetPortConstraint().isAtSouth()))
            {
              // loc and hic bound the run of cells between the two ends. By default loc starts
              // just after the earlier node's cell and hic is the current cell, so neither end
              // node counts. A south port at the earlier end pulls that node in, and a north port
              // at the current end adds the current node. Example: in a chain A,B,C,D with an
              // unconstrained edge from A to D, B and C are counted.
              dalrarel.core.base.ChainNode otherCell = (dalrarel.core.base.ChainNode) cells.get(oi);
              dalrarel.core.base.ChainNode loc = otherCell;
              dalrarel.core.base.ChainNode hic = cn;
              if (e.source() == other)
              {
                if (edgeData.getSourcePortConstraint() == null
                    || !edgeData.getSourcePortConstraint().isAtSouth())
                {
                  loc = otherCell.next();
                }
                if (edgeData.getTargetPortConstraint() != null
                    && edgeData.getTargetPortConstraint().isAtNorth())
                {
                  hic = hic.next();
                }
              }
              else
              {
                if (edgeData.getTargetPortConstraint() == null
                    || !edgeData.getTargetPortConstraint().isAtSouth())
                {
                  loc = otherCell.next();
                }
                if (edgeData.getSourcePortConstraint() != null
                    && edgeData.getSourcePortConstraint().isAtNorth())
                {
                  hic = hic.next();
                }
              }

              // lo sums the in-degrees and hi the out-degrees of the nodes in between. Each stored
              // edge of such a node whose other end has an index below oi or above cells.size()
              // adds one to lo if it is crossing, and one to hi otherwise.
              int lo = 0;
              int hi = 0;
              while (loc != hic)
              {
                dalrarel.core.base.Node nn = (dalrarel.core.base.Node) loc.getInfo();
                lo += nn.inDegree();
                hi += nn.outDegree();
                NodeData nd = dataProvider.getNodeData(nn);
                if (nd.getEdgeCount() > 0)
                {
                  for (dalrarel.core.base.ChainNode necn = nd.getEdgeHead(); necn != null; necn = necn
                      .next())
                  {
                    dalrarel.core.base.Edge ne = (dalrarel.core.base.Edge) necn.getInfo();
                    int ni = dataProvider.getNodeData(ne.opposite(nn)).getIndex();
                    if (ni < oi || ni > cells.size())
                    {
                      if (dataProvider.getEdgeData(ne).isCrossing())
                      {
                        lo++;
                      }
                      else
                      {
                        hi++;
                      }
                    }
                  }
                }
                loc = loc.next();
              }

              // A tie leaves the direction as it was. Otherwise the direction is set to true when
              // lo < hi; for example, lo 3 and hi 5 give true.
              if (lo != hi)
              {
                edgeData.setDirection(lo < hi);
              }
            }
          }
        }
        // The cell is added only after the node's edges are examined. Each edge is therefore
        // handled from its later end, when the earlier end's cell is already in the list.
        cells.add(cn);
      }
    }
  }


  /**
   * Fills the EdgeOrdering data structure with the edges of a group.
   */
  public void applyOrderingBounds(LayoutGraph graph, EdgeOrdering order,
      Group group, LayoutDataProvider dataProvider, boolean vertical,
      double maxHeight)
  {
    dalrarel.core.base.Edge edge;
    PortInfo edgeData;
    dalrarel.layout.PortConstraint sourceConstraint;
    dalrarel.layout.PortConstraint targetConstraint;
    EdgeOrdering.EdgeEntry ee;
    for (dalrarel.core.base.ChainNode cn = group.getChain().firstCell(); cn != null; cn = cn
        .next())
    {
      dalrarel.core.base.Node node = (dalrarel.core.base.Node) cn.getInfo();
      NodeData data = dataProvider.getNodeData(node);
      if (data.getEdgeCount() > 0)
      {
        for (dalrarel.core.base.ChainNode eCN = data.getEdgeHead(); eCN != null; eCN = eCN
            .next())
        {
          edge = (dalrarel.core.base.Edge) eCN.getInfo();
          // Each edge is taken once, from its source node, and only when its crossing flag equals
          // vertical.
          if (edge.source() != node
              || vertical != isCrossing(graph, dataProvider, edge))
          {
            continue;
          }
          // ft starts at the largest double and tt at the most negative one, so an edge with no
          // open end gets no limiting bound. When both ends are open, ft keeps the smaller value
          // and tt the larger.
          double ft = Double.MAX_VALUE;
          double tt = -Double.MAX_VALUE;
          edgeData = dataProvider.getEdgeData(edge);
          if (edgeData.getStyle() == 4)
          {
            continue;
          }

          sourceConstraint = edgeData.getSourcePortConstraint();
          dalrarel.hull.Corner sour;
          // A port direction of 4 or 8 makes the edge's first stored point the start, and no bound
          // is taken from the source end.
          if (sourceConstraint != null
              && (sourceConstraint.getDirection() == 4
                  || sourceConstraint.getDirection() == 8))
          {
            sour = graph.getEdgeLayout(edge).getPoint(0);
          }
          else
          {
            sour = graph.getSourcePointAbs(edge);
            if (vertical)
            {
              if (isOpenNode(dataProvider.getNodeData(edge.source())))
              {
                // Example: a source y of 100, maxHeight 40 and a gap of 10 give an upper bound of
                // 130.
                ft = sour.y + maxHeight - getGap(dataProvider, edge, true);
              }
            }
            else
            {
              if (isOpenNode(dataProvider.getNodeData(edge.source())))
              {
                tt = sour.y + getGap(dataProvider, edge, true);
              }
            }
          }

          targetConstraint = edgeData.getTargetPortConstraint();
          dalrarel.hull.Corner targ;
          if (targetConstraint != null
              && (targetConstraint.getDirection() == 4
                  || targetConstraint.getDirection() == 8))
          {
            dalrarel.layout.EdgeLayout el = graph.getEdgeLayout(edge);
            targ = el.getPoint(el.pointCount() - 1);
          }
          else
          {
            targ = graph.getTargetPointAbs(edge);
            if (vertical)
            {
              if (isOpenNode(dataProvider.getNodeData(edge.target())))
              {
                ft = Math.min(ft, targ.y + maxHeight
                    - getGap(dataProvider, edge, false));
              }
            }
            else
            {
              if (isOpenNode(dataProvider.getNodeData(edge.target())))
              {
                tt = Math.max(tt, targ.y + getGap(dataProvider, edge, false));
              }
            }
          }

          double eg = getEdgeSpacing(graph, dataProvider, edge);
          ee = order.addEdge(edge, defaultThickness, eg, sour.x,
              !vertical, targ.x, !vertical);
          // Each entry gets only one bound: the upper bound when vertical, the lower bound
          // otherwise.
          if (vertical)
          {
            ee.upperBound = ft;
          }
          else
          {
            ee.lowerBound = tt;
          }
        }
      }
    }
  }


  /**
   * Types 0 and 5 count as open, and only open ends add bounds in applyOrderingBounds.
   */
  private static final boolean isOpenNode(NodeData data)
  {
    return data.getType() == 0
        || data.getType() == 5;
  }


  /**
   * Picks the gap at one end of the edge. The source end takes the right gap and the target end
   * the left gap, and the two swap when the edge is reversed. Without a Spacing, the same rule
   * chooses between smallMargin and edgeMargin; for example, the source end of a non-reversed edge
   * gets 10.
   */
  private final double getGap(LayoutDataProvider dataProvider,
      dalrarel.core.base.Edge edge, boolean source)
  {
    PortInfo edgeData = dataProvider.getEdgeData(edge);
    Spacing spacing = edgeData.getSpacing();
    if (spacing != null)
    {
      if (source)
      {
        return edgeData.isReversed() ? spacing.getLeftGap() : spacing
            .getRightGap();
      }
      else
      {
        return edgeData.isReversed() ? spacing.getRightGap() : spacing
            .getLeftGap();
      }
    }
    if (source)
    {
      return edgeData.isReversed() ? edgeMargin : smallMargin;
    }
    else
    {
      return edgeData.isReversed() ? smallMargin : edgeMargin;
    }
  }


  /**
   * Returns the Spacing's gap when one is set, else defaultGap.
   */
  protected double getEdgeSpacing(LayoutGraph graph,
      LayoutDataProvider dataProvider, dalrarel.core.base.Edge edge)
  {
    Spacing spacing = dataProvider.getEdgeData(edge).getSpacing();
    return spacing != null ? spacing.getGap() : defaultGap;
  }


  /**
   * Routes the given edges between the two nodes as parallel vertical segments.
   * 
   * @param graph
   * @param dataProvider
   *          The LayoutDataProvider that supplies all layout data.
   * @param src
   *          Source node of this group.
   * @param tgt
   *          Target node of this group.
   * @param edges
   *          The edges to route.
   * @return The area covered by the edge routes, or null if there are no edges.
   */
  public Rectangle2D.Double layoutEdgeGroup(LayoutGraph graph,
      LayoutDataProvider dataProvider, dalrarel.core.base.Node src,
      dalrarel.core.base.Node tgt, List edges)
  {

    if (edges.size() > 0)
    {
      dalrarel.layout.NodeBox srcBox = graph.getNodeLayout(src);
      dalrarel.layout.NodeBox tgtBox = graph.getNodeLayout(tgt);

      dalrarel.core.base.Edge edge;

      EdgeOrdering edgeOrder = new EdgeOrdering();
      double overlap = 0;
      edgeOrder.setStartGap(0.0);
      edgeOrder.setVertical(true);
      edgeOrder.setLimit(Double.NaN);

      // vertTop and vertBottom cover the y extent of all the edges, and they give the top and
      // height of the returned rectangle.
      double vertTop = Double.MAX_VALUE;
      double vertBottom = -Double.MAX_VALUE;

      for (int i = 0; i < edges.size(); ++i)
      {
        edge = (dalrarel.core.base.Edge) edges.get(i);
        dalrarel.layout.EdgeLayout el = graph.getEdgeLayout(edge);
        // Existing bends are dropped. The port offsets read next are added to the box centres to
        // get absolute y values.
        el.clear();
        double gap = getEdgeSpacing(graph, dataProvider, edge);
        double thickness = defaultThickness;
        // Edges may point either way between src and tgt. top is always measured at src and bottom
        // at tgt, so both directions enter the ordering in the same way.
        if (edge.source() == src)
        {
          double top = srcBox.getY() + 0.5 * srcBox.getHeight()
              + el.getSourcePoint().y;
          double bottom = tgtBox.getY() + 0.5 * tgtBox.getHeight()
              + el.getTargetPoint().y;
          vertTop = Math.min(vertTop, Math.min(top, bottom));
          vertBottom = Math.max(vertBottom, Math.max(top, bottom));
          edgeOrder.addEdge(edge, thickness, gap, top, true, bottom, false);
          Spacing spacing = dataProvider.getEdgeData(edge)
              .getSpacing();
          if (spacing != null)
          {
            // overlap keeps the largest amount by which an edge's requested overlap exceeds its
            // vertical length; for example, an overlap of 30 on an edge 20 long gives 10.
            overlap = Math.max(overlap, spacing.getOverlap() - Math.abs(top
                - bottom));
          }
        }
        else
        {
          double top = srcBox.getY() + 0.5 * srcBox.getHeight()
              + el.getTargetPoint().y;
          double bottom = tgtBox.getY() + 0.5 * tgtBox.getHeight()
              + el.getSourcePoint().y;
          vertTop = Math.min(vertTop, Math.min(bottom, top));
          vertBottom = Math.max(vertBottom, Math.max(bottom, top));
          edgeOrder.addEdge(edge, thickness, gap, top, true, bottom, false);
          Spacing spacing = dataProvider.getEdgeData(edge)
              .getSpacing();
          if (spacing != null)
          {
            overlap = Math.max(overlap, spacing.getOverlap() - Math.abs(bottom
                - top));
          }
        }
      }
      edgeOrder.solve();

      double left = Double.MAX_VALUE;
      double right = -Double.MAX_VALUE;
      for (int i = 0; i < edges.size(); ++i)
      {
        edge = (dalrarel.core.base.Edge) edges.get(i);
        dalrarel.layout.EdgeLayout el = graph.getEdgeLayout(edge);
        double x = edgeOrder.getPosition(edge);
        // An edge the solver left without a position (NaN) gets no bends and does not widen the
        // area.
        if (Double.isNaN(x))
          continue;
        left = Math.min(left, x);
        right = Math.max(right, x);
        // Every segment is shifted right by half of overlap, after left and right have been
        // recorded unshifted.
        x += 0.5 * overlap;
        // Two bends at the same x make a vertical segment, ordered in the edge's own direction
        // between its src end and its tgt end.
        if (edge.source() == src)
        {
          el.addPoint(x, srcBox.getY() + 0.5 * srcBox.getHeight()
              + el.getSourcePoint().y);
          el.addPoint(x, tgtBox.getY() + 0.5 * tgtBox.getHeight()
              + el.getTargetPoint().y);
        }
        else
        {
          el.addPoint(x, tgtBox.getY() + 0.5 * tgtBox.getHeight()
              + el.getSourcePoint().y);
          el.addPoint(x, srcBox.getY() + 0.5 * srcBox.getHeight()
              + el.getTargetPoint().y);
        }
      }
      // When no edge got a position, the area starts at x 0 and is overlap wide.
      if (left > right)
      {
        return new Rectangle2D.Double(0, vertTop, overlap, vertBottom
            - vertTop);
      }
      // Otherwise the area is padded by defaultGap on each side and is at least overlap wide; for
      // example, positions 100 and 130 with a gap of 10 give x 90 and width 50.
      return new Rectangle2D.Double(left - defaultGap, vertTop, Math.max(
          overlap, defaultGap + defaultGap + right - left), vertBottom
          - vertTop);
    }
    return null;
  }


  public void assignPortSides(LayoutGraph graph, GroupList groups,
      LayoutDataProvider dataProvider, EdgeInserter edgeRouter)
  {
    for (int i = 0; i < groups.size(); ++i)
    {
      Group group = groups.get(i);
      if (group.getKind() == 1)
      {
        continue;
      }
      // index counts chain positions in this loop and is compared with the node indexes from the
      // provider.
      int index = 0;
      int lastModeNodeIndex = -1;
      dalrarel.core.base.Chain chain = group.getChain();

      for (dalrarel.core.base.ChainNode cn = chain.firstCell(); cn != null; cn = cn.next())
      {
        dalrarel.core.base.Node node = (dalrarel.core.base.Node) cn.getInfo();
        NodeData data = dataProvider.getNodeData(node);
        byte nodeDataType = data.getType();
        if (nodeDataType == 0
            || nodeDataType == 12
            || nodeDataType == 13
            || nodeDataType == 15)
        {
          // handle edges to nodes whose index is lower than the current index
          // and not lower than the index of the last node of type 0
          for (dalrarel.core.base.ChainNode ecn = data.getEdgeHead(); ecn != null; ecn = ecn
              .next())
          {
            dalrarel.core.base.Edge e = (dalrarel.core.base.Edge) ecn.getInfo();
            NodeData otherND = dataProvider.getNodeData(e.opposite(node));
            // Example: with the last type-0 node at 2 and the current node at 5, other ends at 2,
            // 3 or 4 qualify. While lastModeNodeIndex is -1, every earlier node qualifies.
            if (!(otherND.getIndex() < index
                && lastModeNodeIndex <= otherND.getIndex()))
            {
              continue;
            }
            PortInfo edgeData = dataProvider.getEdgeData(e);
            boolean outbound = e.source() == node;
            dalrarel.layout.PortConstraint spcn;
            dalrarel.layout.PortConstraint tpcn;
            if (outbound)
            {
              spcn = edgeData.getSourcePortConstraint();
              tpcn = edgeData.getTargetPortConstraint();
            }
            else
            {
              spcn = edgeData.getTargetPortConstraint();
              tpcn = edgeData.getSourcePortConstraint();
            }
            // do nothing if port constraints are set and interfere with edge start/end
            if ((spcn != null && !spcn.isUnset()
                && !spcn.isAtSouth())
                || (tpcn != null
                    && !tpcn.isUnset()
                    && !tpcn.isAtNorth()))
            {
              continue;
            }
            // The edge is reset before its new constraints are set. Whichever way the edge points,
            // the current (later) node gets direction 8 and the earlier node direction 4, and each
            // end keeps the strong flag of the constraint it had.
            edgeRouter.resetEdge(e);
            if (outbound)
            {
              edgeRouter.setPortConstraint(e, true, dalrarel.layout.PortConstraint.of(
                  (byte) 8, (spcn != null && spcn.isStrong())));
              edgeRouter.setPortConstraint(e, false, dalrarel.layout.PortConstraint.of(
                  (byte) 4, (tpcn != null && tpcn.isStrong())));
            }
            else
            {
              edgeRouter.setPortConstraint(e, false, dalrarel.layout.PortConstraint.of(
                  (byte) 8, (spcn != null && spcn.isStrong())));
              edgeRouter.setPortConstraint(e, true, dalrarel.layout.PortConstraint.of(
                  (byte) 4, (tpcn != null && tpcn.isStrong())));

            }
          }
        }
        if (nodeDataType == 0)
        {
          // Updated only after the node's own edges are handled, so a type-0 node still reaches
          // back to earlier nodes before it becomes the new lower limit.
          lastModeNodeIndex = index;
        }
        ++index;
      }
    }
  }


  /**
   * Writes bends for source-side edges whose crossing flag equals vertical. Each edge gets a
   * horizontal run at the y position the EdgeOrdering holds for it, running from the source x to
   * the target x.
   */
  public void placeEdgeBends(LayoutGraph graph, EdgeOrdering edgeOrder,
      Group group, LayoutDataProvider dataProvider, boolean vertical,
      double maxHeight)
  {
    for (dalrarel.core.base.ChainNode cn = group.getChain().firstCell(); cn != null; cn = cn
        .next())
    {
      dalrarel.core.base.Node node = (dalrarel.core.base.Node) cn.getInfo();
      NodeData data = dataProvider.getNodeData(node);
      if (data.getEdgeCount() > 0)
      {
        for (dalrarel.core.base.ChainNode eCN = data.getEdgeHead(); eCN != null; eCN = eCN
            .next())
        {
          dalrarel.core.base.Edge edge = (dalrarel.core.base.Edge) eCN.getInfo();
          if (edge.source() != node
              || vertical != isCrossing(graph, dataProvider, edge))
          {
            continue;
          }

          // The edge is in the graph only while its bends are edited here, and it leaves the
          // graph again at the end, on every path.
          graph.addEdge(edge);

          dalrarel.layout.EdgeLayout el = graph.getEdgeLayout(edge);
          PortInfo edgeData = dataProvider.getEdgeData(edge);
          if (edgeData.getStyle() == 4)
          {
            graph.removeEdge(edge);
            continue;
          }

          dalrarel.layout.PortConstraint sourceConstraint = edgeData
              .getSourcePortConstraint();
          dalrarel.hull.Corner sour;

          if (sourceConstraint != null
              && (sourceConstraint.getDirection() == 4
                  || sourceConstraint.getDirection() == 8))
          {
            // With port direction 4 or 8 at the source, the first stored point keeps its x and
            // moves to the source port y plus maxHeight.
            sour = el.getPoint(0);
            el.setPoint(0, sour.x, graph.getSourcePointAbs(edge).y + maxHeight);
          }
          else
          {
            sour = graph.getSourcePointAbs(edge);
          }

          dalrarel.layout.PortConstraint targetConstraint = edgeData
              .getTargetPortConstraint();
          if (targetConstraint != null
              && (targetConstraint.getDirection() == 4
                  || targetConstraint.getDirection() == 8))
          {
            // With direction 4 or 8 at the target, the last stored point becomes the start of the
            // run at sour.x. Two added bends then carry the edge to the target x and on to the
            // target port y plus maxHeight.
            dalrarel.hull.Corner targ = el.getPoint(el.pointCount() - 1);
            el.setPoint(el.pointCount() - 1, sour.x, edgeOrder
                .getPosition(edge));
            el.addPoint(targ.x, edgeOrder.getPosition(edge));
            el
                .addPoint(targ.x, graph.getTargetPointAbs(edge).y + maxHeight);
          }
          else
          {
            dalrarel.hull.Corner targ = graph.getTargetPointAbs(edge);
            el.addPoint(sour.x, edgeOrder.getPosition(edge));
            el.addPoint(targ.x, edgeOrder.getPosition(edge));
          }
          graph.removeEdge(edge);
        }
      }
    }
  }


  /**
   * Reads only the provider's crossing flag; graph is not used.
   */
  public boolean isCrossing(LayoutGraph graph,
      LayoutDataProvider dataProvider, dalrarel.core.base.Edge n)
  {
    return dataProvider.getEdgeData(n).isCrossing();
  }


  public dalrarel.core.base.EdgeList getSameLayerEdges()
  {
    // Returns the field itself, so the caller sees later additions and removals.
    return sameLayerEdges;
  }


  public double getDefaultGap()
  {
    return defaultGap;
  }


  public void setDefaultGap(double gap)
  {
    this.defaultGap = gap;
  }

}
