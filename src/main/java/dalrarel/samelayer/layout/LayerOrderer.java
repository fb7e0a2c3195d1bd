/*
 * Orders the nodes inside each layer of a layered graph so that fewer edges cross. Each edge
 * between two nodes of the same layer is routed through a temporary dummy node whose nodeLayer
 * entry is negative. layout builds one chain per layer and the shared position, layer and priority
 * arrays, and makes a first order from a graph traversal. It then runs trials until the iteration
 * limit or time limit is reached or no crossings remain, and keeps the order with the fewest
 * counted crossings. A trial picks a centre layer, re-sorts the other layers outward by barycenter
 * or median coordinates, optionally swaps adjacent nodes, and counts crossings by sweeping each
 * pair of neighbouring layers. All working arrays are fields that layout fills at its start and
 * clears in its finally block, so the private methods only work during a layout call, and two
 * overlapping calls on one instance would share them.
 */
package dalrarel.samelayer.layout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import dalrarel.graphalgo.EdgeVisitor;
import dalrarel.graphalgo.ThreadUtils;
import dalrarel.core.base.Chain;
import dalrarel.core.base.ChainNode;
import dalrarel.core.base.Edge;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.LayoutKeys;
import dalrarel.core.util.SeededRandom;

/**
 * The arrays below are indexed by node index or edge index of the graph being laid out, including
 * the dummy nodes and edges that layout adds for same-layer edges.
 */
public class LayerOrderer implements LayoutStrategy {
   /**
    * Upper bound on the restart rounds that layout runs after the first trial; the deadline or a
    * crossing-free order can end them sooner.
    */
   private int iterationLimit = 50;
   /**
    * When true, trials and the final pass run the adjacent-swap (transpose) passes; in weighted
    * mode this also needs alwaysCompact.
    */
   private boolean compactLayers = true;
   /**
    * Lets the swap passes run even when the options report weighted layers, which would otherwise
    * turn them off.
    */
   private boolean alwaysCompact = false;
   /**
    * Sorts nodes by their entry in coords; built once per layout call around the coords array.
    */
   private Comparator coordComparator;
   /**
    * Milliseconds added to the current time at the start of layout to form the deadline checked
    * between restart rounds.
    */
   private long timeLimit = 10000L;
   /**
    * 0 places nodes by barycenter, 1 by median; any other value is rejected by setPlacementMode.
    */
   private byte placementMode = 0;
   /**
    * Per-node sort key, indexed by node index: barycenter or median values during a trial, random
    * values during shuffles.
    */
   private float[] coords;
   /**
    * Scratch space for medianCoordinate, sized maxDegree + 2 so that it can hold one value for
    * each edge of the busiest node.
    */
   private float[] scratchCoords;
   /**
    * Scratch array of nodes for sortLayer and applyOrder; sized to the node count after dummies
    * exist, so it holds any single layer.
    */
   private Node[] nodeBuffer;
   /**
    * Per-node spans and offsets loaded from the positioner; coordinates are mapped to rangeMin +
    * share * rangeMax.
    */
   private int[] rangeMax;
   private int[] rangeMin;
   /**
    * One detached chain cell per edge index; a cell's element is the edge while the crossing sweep
    * holds that edge open and null otherwise.
    */
   private ChainNode[] cells;
   /**
    * Chains of open edges for the crossing sweep; countLayerCrossings clears all four and hands
    * them to the two side methods in crossed roles.
    */
   private Chain tempA;
   private Chain tempB;
   private Chain tempC;
   private Chain tempD;
   /**
    * Priority of each edge on its source-side and target-side ends, PRIORITY_NONE unless the
    * comparator factory sets a value; used for tie-breaks and coordinate nudges.
    */
   private byte[] outPriority;
   private byte[] inPriority;
   /**
    * Per-edge weights that go with the priorities; a positive weight also changes how the sweep
    * counts crossings.
    */
   private int[] outWeight;
   private int[] inWeight;
   // per-edge priorities; PRIORITY_NONE marks an edge without one
   static final byte PRIORITY_LOW = -1;
   static final byte PRIORITY_MID = 0;
   static final byte PRIORITY_HIGH = 1;
   static final byte PRIORITY_NONE = -2;
   /**
    * Edge comparators from the comparator factory, used to sort each node's in-edges and out-edges
    * before swaps and crossing counts.
    */
   private Comparator outLeftComparator;
   private Comparator outRightComparator;
   private Comparator inRightComparator;
   private Comparator inLeftComparator;
   /**
    * The pair countCrossings installs on the graph; layout sets both to out-comparators.
    */
   private Comparator activeOutComparator;
   private Comparator activeInComparator;
   private LayoutGraph graph;
   /**
    * One chain of real nodes per layer; dummy nodes never enter these chains.
    */
   private Chain[] layers;
   /**
    * Layer index per node; dummy nodes get -(layer + 1), so any negative entry marks a dummy and
    * layer 0 maps to -1.
    */
   private int[] nodeLayer;
   /**
    * Position of each node within its layer, starting at 0; dummy nodes get -1.
    */
   private int[] nodePos;
   /**
    * Sort-key rank per node, -1 for nodes without a key; null when grouping is off.
    */
   int[] groupOf;
   /**
    * Largest rank found by initGroups, not the number of groups; -1 when grouping is off.
    */
   int groupCount;
   Comparator groupComparator;
   /**
    * Optional placement constraint read from the graph's data map; used only when no sort-key
    * grouping applies.
    */
   private Positioner positioner;
   private Comparator positionComparator;
   private LayerOptions options;
   /**
    * Per-node layout data, filled only in weighted mode and consulted by the swap passes.
    */
   private NodeData[] nodeInfo;
   /**
    * Values accepted by setPlacementMode: FAST selects barycenter placement, THOROUGH selects
    * median placement.
    */
   public static final byte MODE_FAST = 0;
   public static final byte MODE_THOROUGH = 1;
   private static final int SIDE_LEFT = 0;
   private static final int SIDE_RIGHT = 1;
   private static final int SIDE_BOTH = 2;
   /**
    * Counts of edges a node has opened so far in the sweep, indexed by priority + 2, so
    * PRIORITY_NONE maps to slot 0 and PRIORITY_HIGH to slot 3.
    */
   final int[] priorityCounts = new int[4];
   // result bits of the transpose passes
   private static final byte FLAG_ANY = 3;
   /**
    * Bit 1 is set when a swapped node has out-edges, bit 2 when it has in-edges, bit 4 when any
    * pair was swapped.
    */
   private static final byte FLAG_ORDER = 1;
   private static final byte FLAG_PLACEMENT = 2;
   private static final byte FLAG_SWAPPED = 4;

   public void setCompactLayers(boolean compactLayers) {
      this.compactLayers = compactLayers;
   }

   public boolean isCompactLayers() {
      return this.compactLayers;
   }

   public void setAlwaysCompact(boolean alwaysCompact) {
      this.alwaysCompact = alwaysCompact;
   }

   public boolean isAlwaysCompact() {
      return this.alwaysCompact;
   }

   /**
    * Only the two placement modes are accepted; any other byte throws IllegalArgumentException and
    * leaves the mode unchanged.
    */
   public void setPlacementMode(byte placementMode) {
      if (placementMode != 0 && placementMode != 1) {
         throw new IllegalArgumentException();
      } else {
         this.placementMode = placementMode;
      }
   }

   public byte getPlacementMode() {
      return this.placementMode;
   }

   public long getTimeLimit() {
      return this.timeLimit;
   }

   public int getIterationLimit() {
      return this.iterationLimit;
   }

   /**
    * Zero or a negative value skips the restart rounds, so layout keeps the result of its first
    * trial.
    */
   public void setIterationLimit(int iterationLimit) {
      this.iterationLimit = iterationLimit;
   }

   /**
    * The limit is read once per layout call to build the deadline, so changes during a run have no
    * effect.
    */
   public void setTimeLimit(long timeLimit) {
      this.timeLimit = timeLimit;
   }

   /**
    * Allocates the four per-edge priority and weight arrays, with priorities preset to
    * PRIORITY_NONE, and passes them to the factory, which fills them and builds comparators over
    * them; they must exist before any crossing count or placement reads them.
    */
   private ComparatorFactory createSolver(LayoutGraph graph, LayerList layerList, LayoutDataProvider data, int[] positions, int[] layerOf) {
      this.outPriority = new byte[graph.edgeCount()];
      Arrays.fill(this.outPriority, (byte)-2);
      this.outWeight = new int[graph.edgeCount()];
      this.inPriority = new byte[graph.edgeCount()];
      Arrays.fill(this.inPriority, (byte)-2);
      this.inWeight = new int[graph.edgeCount()];
      ComparatorFactory factory = ComparatorFactory.create(graph, layerList, data, layerOf, positions, this.outPriority, this.outWeight, this.inPriority, this.inWeight, (byte)1, (byte)0);
      return factory;
   }

   /**
    * Gives every node a random integer coordinate and installs edge comparators that order edges
    * by the coordinate of their source or target, so a later sort of edges follows this random
    * layout.
    */
   private void randomizeCoords(Graph graph, SeededRandom random) {
      NodeCursor cursor = graph.nodes();

      while(cursor.ok()) {
         this.coords[cursor.node().index()] = (float)random.nextInt();
         cursor.next();
      }

      // The coordinates are cast back to int and subtracted, so ties between equal coordinates
      // compare as 0.
      graph.setComparators(new Comparator() {
         public int compare(Object o1, Object o2) {
            return (int)LayerOrderer.this.coords[((Edge)o1).source().index()] - (int)LayerOrderer.this.coords[((Edge)o2).source().index()];
         }
      }, new Comparator() {
         public int compare(Object o1, Object o2) {
            return (int)LayerOrderer.this.coords[((Edge)o1).target().index()] - (int)LayerOrderer.this.coords[((Edge)o2).target().index()];
         }
      });
   }

   /**
    * Installs the active comparators so that every node's edge lists are ordered the same way for
    * the sweep, then sums crossings over each pair of adjacent layers, from the bottom pair up.
    */
   private int countCrossings() {
      this.setGraphComparators(this.graph, this.activeOutComparator, this.activeInComparator);
      int crossings = 0;

      for(int i = this.layers.length - 1; i > 0; --i) {
         crossings += this.countLayerCrossings(this.layers[i - 1], this.layers[i]);
      }

      return crossings;
   }

   /**
    * Sweeps two adjacent layers left to right, taking one upper node and then one lower node in
    * turn so that positions advance together. An edge is opened by whichever end the sweep reaches
    * first and closed when the other end is reached. tempA holds edges opened from the lower layer
    * and tempB those opened from the upper layer, while tempC and tempD hold same-layer arcs of
    * each layer.
    */
   private int countLayerCrossings(Chain upper, Chain lower) {
      ChainNode upperCell = upper.firstCell();
      ChainNode lowerCell = lower.firstCell();
      this.tempA.clear();
      this.tempB.clear();
      this.tempC.clear();
      this.tempD.clear();

      int crossings;
      // Upper nodes use tempA as their own side and tempB as the other side, lower nodes the
      // reverse, so an edge opened from one layer is found and closed from the other.
      for(crossings = 0; upperCell != null && lowerCell != null; lowerCell = lowerCell.next()) {
         int upperCrossings = this.countNodeCrossingsLeft((Node)upperCell.getInfo(), this.tempA, this.tempC, this.tempB);
         int lowerCrossings = this.countNodeCrossingsRight((Node)lowerCell.getInfo(), this.tempB, this.tempD, this.tempA);
         crossings += upperCrossings + lowerCrossings;
         upperCell = upperCell.next();
      }

      // When one layer is longer, its remaining nodes are swept alone, which still closes the
      // edges the other layer opened.
      while(upperCell != null) {
         crossings += this.countNodeCrossingsLeft((Node)upperCell.getInfo(), this.tempA, this.tempC, this.tempB);
         upperCell = upperCell.next();
      }

      while(lowerCell != null) {
         crossings += this.countNodeCrossingsRight((Node)lowerCell.getInfo(), this.tempB, this.tempD, this.tempA);
         lowerCell = lowerCell.next();
      }

      return crossings;
   }

   // sweep-line step over the out-edges of a node; open edges are kept in the given chains
   private int countNodeCrossingsLeft(Node node, Chain ownOpen, Chain dummyOpen, Chain otherOpen) {
      int position = this.nodePos[node.index()];
      // The counts are per node, so they are reset before this node's out-edges are visited.
      this.priorityCounts[3] = 0;
      this.priorityCounts[2] = 0;
      this.priorityCounts[1] = 0;
      this.priorityCounts[0] = 0;
      int crossings = 0;

      for(Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
         int edgeIndex = edge.index();
         ChainNode cell = this.cells[edgeIndex];
         // A null element means the edge is not open yet, so this node is the first of its two
         // ends to be reached.
         if (cell.getInfo() == null) {
            // A dummy target marks a same-layer arc; the dummy's other edge is opened instead, so
            // that the arc is closed when the sweep reaches the arc's other endpoint.
            if (this.nodeLayer[edge.target().index()] < 0) {
               Edge partner = edge.nextIn() == null ? edge.altIn() : edge.nextIn();
               ChainNode partnerCell = this.cells[partner.index()];
               dummyOpen.appendCell(partnerCell);
               partnerCell.setElement(partner);
            } else {
               // A new edge starting while same-layer arcs are still open crosses each of them.
               crossings += dummyOpen.size();
               otherOpen.appendCell(cell);
               cell.setElement(edge);
            }

            // Tally the opened edge by priority so that closing edges of equal priority at this
            // node can subtract these later.
            ++this.priorityCounts[this.outPriority[edgeIndex] + 2];
         } else if (this.nodeLayer[edge.target().index()] < 0) {
            dummyOpen.removeCell(cell);
            cell.setElement(null);

            // Every arc opened after this one and still open lies inside this arc's span, and each
            // is counted as a crossing.
            for(ChainNode other = cell.next(); other != null; other = other.next()) {
               ++crossings;
            }
         } else {
            // A regular edge opened from the other layer closes here; edges opened before it and
            // still open are candidates for crossing it.
            ownOpen.removeCell(cell);
            cell.setElement(null);
            // With a positive weight every earlier open edge counts, with no filter on source
            // position or priority.
            if (this.outWeight[edgeIndex] > 0) {
               for(ChainNode other = cell.prev(); other != null; other = other.prev()) {
                  ++crossings;
               }

               crossings = crossings + otherOpen.size() + dummyOpen.size();
            } else {
               // Without a weight, an earlier open edge counts only when its source lies further
               // right or, when this edge has a priority, when the other edge's priority is
               // higher.
               byte priority = this.outPriority[edgeIndex];

               for(ChainNode other = cell.prev(); other != null; other = other.prev()) {
                  Edge otherEdge = (Edge)other.getInfo();
                  if (this.nodePos[otherEdge.source().index()] > position || priority != -2 && this.outPriority[otherEdge.index()] > priority) {
                     ++crossings;
                  }
               }

               crossings += otherOpen.size() + dummyOpen.size();
               // Same-priority edges this node has already opened are taken back out of the total;
               // edges without a priority subtract nothing.
               switch(priority) {
               case -1:
                  crossings -= this.priorityCounts[1];
                  break;
               case 0:
                  crossings -= this.priorityCounts[2];
                  break;
               case 1:
                  crossings -= this.priorityCounts[3];
                  break;
               default:
                  break;
               }
            }
         }
      }

      return crossings;
   }

   // sweep-line step over the in-edges of a node; open edges are kept in the given chains
   private int countNodeCrossingsRight(Node node, Chain ownOpen, Chain dummyOpen, Chain otherOpen) {
      // Mirror of the out-edge sweep step for a node of the lower layer: in-edges replace
      // out-edges, sources replace targets and the in-side priorities and weights replace the
      // out-side ones.
      int position = this.nodePos[node.index()];
      this.priorityCounts[3] = 0;
      this.priorityCounts[2] = 0;
      this.priorityCounts[1] = 0;
      this.priorityCounts[0] = 0;
      int crossings = 0;

      for(Edge edge = node.firstInEdge(); edge != null; edge = edge.nextIn()) {
         int edgeIndex = edge.index();
         ChainNode cell = this.cells[edgeIndex];
         if (cell.getInfo() == null) {
            if (this.nodeLayer[edge.source().index()] < 0) {
               Edge partner = edge.nextOutEdge() == null ? edge.altOut() : edge.nextOutEdge();
               ChainNode partnerCell = this.cells[partner.index()];
               dummyOpen.appendCell(partnerCell);
               partnerCell.setElement(partner);
            } else {
               crossings += dummyOpen.size();
               otherOpen.appendCell(cell);
               cell.setElement(edge);
            }

            ++this.priorityCounts[this.inPriority[edgeIndex] + 2];
         } else if (this.nodeLayer[edge.source().index()] < 0) {
            dummyOpen.removeCell(cell);
            cell.setElement(null);

            for(ChainNode other = cell.next(); other != null; other = other.next()) {
               ++crossings;
            }
         } else {
            ownOpen.removeCell(cell);
            cell.setElement(null);
            if (this.inWeight[edgeIndex] > 0) {
               for(ChainNode other = cell.prev(); other != null; other = other.prev()) {
                  ++crossings;
               }

               crossings += otherOpen.size() + dummyOpen.size();
            } else {
               byte priority = this.inPriority[edgeIndex];

               for(ChainNode other = cell.prev(); other != null; other = other.prev()) {
                  Edge otherEdge = (Edge)other.getInfo();
                  if (this.nodePos[otherEdge.target().index()] > position || priority != -2 && this.inPriority[otherEdge.index()] > priority) {
                     ++crossings;
                  }
               }

               crossings += otherOpen.size() + dummyOpen.size();
               switch(priority) {
               case -1:
                  crossings -= this.priorityCounts[1];
                  break;
               case 0:
                  crossings -= this.priorityCounts[2];
                  break;
               case 1:
                  crossings -= this.priorityCounts[3];
                  break;
               default:
                  break;
               }
            }
         }
      }

      return crossings;
   }

   /**
    * Runs the swap passes over every layer from the first to the last and returns the combined
    * result bits.
    */
   private byte optimizeAll(int[] positions) {
      return this.sweepLayers(0, this.layers.length - 1, positions);
   }

   /**
    * Repeats swap passes over the layers from..to in that direction, at most 19 rounds because
    * rounds is pre-decremented from 20. Before each layer is transposed, its nodes' in-edges are
    * sorted with inLeftComparator and out-edges with inRightComparator. The round loop continues
    * while the last layer processed in a round reported a swap.
    */
   private byte sweepLayers(int from, int to, int[] positions) {
      byte flags = 0;
      if (from <= to) {
         boolean swapped = true;
         int rounds = 20;

         while(swapped && --rounds > 0) {
            swapped = false;

            for(int i = from; i <= to; ++i) {
               Chain layer = this.layers[i];
               this.setLayerComparators(layer, this.inLeftComparator, this.inRightComparator);
               byte result = this.transposeBoth(layer, true, true, positions);
               // swapped is overwritten for each layer rather than combined, while flags collects
               // the bits of every layer.
               swapped = (result & 4) != 0;
               flags |= result;
            }
         }
      } else {
         // Same passes walking the layers downward, used when from is greater than to.
         boolean swapped = true;
         int rounds = 20;

         while(swapped && --rounds > 0) {
            swapped = false;

            for(int i = from; i >= to; --i) {
               Chain layer = this.layers[i];
               this.setLayerComparators(layer, this.inLeftComparator, this.inRightComparator);
               byte result = this.transposeBoth(layer, true, true, positions);
               swapped = (result & 4) != 0;
               flags |= result;
            }
         }
      }

      return flags;
   }

   /**
    * One forward and one backward swap pass over the same layer; the result bits of both are
    * combined.
    */
   private byte transposeBoth(Chain layer, boolean checkIn, boolean checkOut, int[] positions) {
      byte flags = 0;
      byte result = this.transposeForward(layer, checkIn, checkOut, positions);
      flags |= result;
      result = this.transposeBackward(layer, checkIn, checkOut, positions);
      flags |= result;
      return flags;
   }

   /**
    * Walks adjacent pairs left to right and swaps a pair when that lowers its crossings, or on a
    * tie when the same-layer arcs favour it. checkIn counts crossings on in-edges, checkOut on
    * out-edges. Because a swapped node moves into the next slot, it can be compared again with its
    * new right neighbour in the same pass.
    */
   private byte transposeForward(Chain layer, boolean checkIn, boolean checkOut, int[] positions) {
      boolean swapped = false;
      boolean outChanged = false;
      boolean inChanged = false;
      ChainNode cell = layer.firstCell();

      for(int i = 0; i < layer.size() - 1; ++i) {
         ChainNode previous = cell;
         cell = previous.next();
         Node first = (Node)previous.getInfo();
         Node second = (Node)cell.getInfo();
         // Nodes of two different sort-key groups never trade places; a node without a key (-1)
         // may swap with anyone. When grouping is off, the positioner decides instead.
         if (this.groupOf != null) {
            int firstGroup = this.groupOf[first.index()];
            int secondGroup = this.groupOf[second.index()];
            if (firstGroup >= 0 && secondGroup >= 0 && firstGroup != secondGroup) {
               continue;
            }
         } else if (this.positioner != null && this.positioner.separates(this.graph, first, second)) {
            continue;
         }

         // In weighted mode a pair is skipped unless both nodes have layout data in the same group
         // and neither has type 12 or 13.
         if (this.options.isWeighted()) {
            if (this.nodeInfo[second.index()] == null || this.nodeInfo[first.index()] == null) {
               continue;
            }

            if (this.nodeInfo[first.index()].getGroup() != this.nodeInfo[second.index()].getGroup()) {
               continue;
            }

            byte firstType = this.nodeInfo[first.index()].getType();
            byte secondType = this.nodeInfo[second.index()].getType();
            if (firstType == 12 || firstType == 13 || secondType == 12 || secondType == 13) {
               continue;
            }
         }

         int current = 0;
         int exchanged = 0;
         // The exchanged count is only computed when it can matter: when the other side is also
         // counted or the current count is positive; otherwise both stay 0 and the pair falls to
         // the tie branch.
         if (checkIn) {
            current = this.pairCrossingsRight(first, second, positions);
            if (checkOut || current > 0) {
               exchanged = this.pairCrossingsRight(second, first, positions);
            }
         }

         if (checkOut) {
            current += this.pairCrossingsLeft(first, second, positions);
            if (checkIn || current > 0) {
               exchanged += this.pairCrossingsLeft(second, first, positions);
            }
         }

         // Strictly fewer crossings after the exchange means a swap; equal counts go to the
         // same-layer tie-break; more crossings keep the pair.
         if (current >= exchanged) {
            if (current > exchanged) {
               swapped = true;
               // The swap updates both the positions array and the chain cells, so the two always
               // agree on the layer order.
               int position = positions[first.index()];
               positions[first.index()] = positions[second.index()];
               positions[second.index()] = position;
               cell.setElement(first);
               previous.setElement(second);
               // Records which edge directions may need re-sorting at the neighbouring layers
               // because a node with such edges moved.
               outChanged |= first.outDegree() > 0 || second.outDegree() > 0;
               inChanged |= first.inDegree() > 0 || second.inDegree() > 0;
               // Restores the in-edge and out-edge order of the moved nodes; first moved right,
               // second moved left.
               this.rebalanceEdges(first, checkIn ? this.inLeftComparator : null, checkOut ? this.inRightComparator : null, true);
               this.rebalanceEdges(second, checkIn ? this.inLeftComparator : null, checkOut ? this.inRightComparator : null, false);
            } else {
               // Tie-break: compare how many same-layer partners lie to the right minus to the
               // left of each node before and after the exchange, and swap when the sum drops.
               // With both sides checked, an equal sum also swaps.
               int before = this.crossingDelta(first, second, true, true, positions);
               int after = this.crossingDelta(second, first, true, true, positions);
               if (after < before || after == before && checkIn && checkOut) {
                  int position = positions[first.index()];
                  positions[first.index()] = positions[second.index()];
                  positions[second.index()] = position;
                  cell.setElement(first);
                  previous.setElement(second);
                  outChanged |= first.outDegree() > 0 || second.outDegree() > 0;
                  inChanged |= first.inDegree() > 0 || second.inDegree() > 0;
                  this.rebalanceEdges(first, checkIn ? this.inLeftComparator : null, checkOut ? this.inRightComparator : null, true);
                  this.rebalanceEdges(second, checkIn ? this.inLeftComparator : null, checkOut ? this.inRightComparator : null, false);
               }
            }
         }
      }

      // Pack the outcome into the bits described at FLAG_ORDER; bit 4 alone tells the callers
      // whether the layer changed.
      byte result = 0;
      result = (byte)(result | (swapped ? 4 : 0));
      result = (byte)(result | (inChanged ? 2 : 0));
      result = (byte)(result | (outChanged ? 1 : 0));
      return result;
   }

   /**
    * Same test as transposeForward but walking pairs from the right end leftward, so a node that
    * moves left can be compared again with its new left neighbour.
    */
   private byte transposeBackward(Chain layer, boolean checkIn, boolean checkOut, int[] positions) {
      boolean swapped = false;
      boolean outChanged = false;
      boolean inChanged = false;
      ChainNode cell = layer.lastCell();

      // The loop runs size - 1 times; cell steps back one position before each pair is read.
      for(int i = layer.size() - 2; i >= 0; --i) {
         ChainNode next = cell;
         cell = cell.prev();
         Node first = (Node)cell.getInfo();
         Node second = (Node)next.getInfo();
         if (this.groupOf != null) {
            int firstGroup = this.groupOf[first.index()];
            int secondGroup = this.groupOf[second.index()];
            if (firstGroup >= 0 && secondGroup >= 0 && firstGroup != secondGroup) {
               continue;
            }
         } else if (this.positioner != null && this.positioner.separates(this.graph, first, second)) {
            continue;
         }

         if (this.options.isWeighted()) {
            if (this.nodeInfo[second.index()] == null || this.nodeInfo[first.index()] == null) {
               continue;
            }

            if (this.nodeInfo[second.index()].getGroup() != this.nodeInfo[first.index()].getGroup()) {
               continue;
            }

            byte firstType = this.nodeInfo[first.index()].getType();
            byte secondType = this.nodeInfo[second.index()].getType();
            if (firstType == 12 || firstType == 13 || secondType == 12 || secondType == 13) {
               continue;
            }
         }

         int current = 0;
         int exchanged = 0;
         if (checkIn) {
            current = this.pairCrossingsRight(first, second, positions);
            if (checkOut || current > 0) {
               exchanged = this.pairCrossingsRight(second, first, positions);
            }
         }

         if (checkOut) {
            current += this.pairCrossingsLeft(first, second, positions);
            if (checkIn || current > 0) {
               exchanged += this.pairCrossingsLeft(second, first, positions);
            }
         }

         if (current >= exchanged) {
            if (current > exchanged) {
               swapped = true;
               int position = positions[first.index()];
               positions[first.index()] = positions[second.index()];
               positions[second.index()] = position;
               next.setElement(first);
               cell.setElement(second);
               outChanged |= first.outDegree() > 0 || second.outDegree() > 0;
               inChanged |= first.inDegree() > 0 || second.inDegree() > 0;
               this.rebalanceEdges(first, checkIn ? this.inLeftComparator : null, checkOut ? this.inRightComparator : null, true);
               this.rebalanceEdges(second, checkIn ? this.inLeftComparator : null, checkOut ? this.inRightComparator : null, false);
            } else {
               int before = this.crossingDelta(first, second, true, true, positions);
               int after = this.crossingDelta(second, first, true, true, positions);
               if (after < before || after == before && checkIn && checkOut) {
                  int position = positions[first.index()];
                  positions[first.index()] = positions[second.index()];
                  positions[second.index()] = position;
                  next.setElement(first);
                  cell.setElement(second);
                  outChanged |= first.outDegree() > 0 || second.outDegree() > 0;
                  inChanged |= first.inDegree() > 0 || second.inDegree() > 0;
                  this.rebalanceEdges(first, checkIn ? this.inLeftComparator : null, checkOut ? this.inRightComparator : null, true);
                  this.rebalanceEdges(second, checkIn ? this.inLeftComparator : null, checkOut ? this.inRightComparator : null, false);
               }
            }
         }
      }

      byte result = 0;
      result = (byte)(result | (swapped ? 4 : 0));
      result = (byte)(result | (inChanged ? 2 : 0));
      result = (byte)(result | (outChanged ? 1 : 0));
      return result;
   }

   /**
    * Re-sorts a moved node's in-edge and out-edge lists by repeatedly repositioning one end edge
    * through graph.moveEdge until the comparator no longer ranks the first edge above the last.
    * front = true handles a node that moved right by moving its last edge, front = false a node
    * that moved left by moving its first edge. A null comparator skips that direction, and nodes
    * with one edge or none in a direction are left alone.
    */
   private void rebalanceEdges(Node node, Comparator inComparator, Comparator outComparator, boolean front) {
      if (front) {
         if (inComparator != null && node.inDegree() > 1) {
            Edge first = node.firstInEdge();

            // The first edge is read once; the last edge is re-read after each move because
            // moveEdge changes the list.
            for(Edge last = node.lastInEdge(); inComparator.compare(first, last) > 0; last = node.lastInEdge()) {
               if (last.nextOutEdge() != null) {
                  this.graph.moveEdge(last, last.nextOutEdge(), first, 1, 1);
               } else {
                  this.graph.moveEdge(last, last.altOut(), first, 0, 1);
               }
            }
         }

         if (outComparator != null && node.outDegree() > 1) {
            Edge first = node.firstOutEdge();

            for(Edge last = node.lastOutEdge(); outComparator.compare(first, last) > 0; last = node.lastOutEdge()) {
               if (last.nextIn() != null) {
                  this.graph.moveEdge(last, first, last.nextIn(), 1, 1);
               } else {
                  this.graph.moveEdge(last, first, last.altIn(), 1, 0);
               }
            }
         }
      } else {
         // Node moved left: the fixed reference is the last edge and the current first edge is
         // moved each step.
         if (inComparator != null && node.inDegree() > 1) {
            Edge last = node.lastInEdge();

            for(Edge first = node.firstInEdge(); inComparator.compare(first, last) > 0; first = node.firstInEdge()) {
               if (first.nextOutEdge() != null) {
                  this.graph.moveEdge(first, first.nextOutEdge(), last, 1, 0);
               } else {
                  this.graph.moveEdge(first, first.altOut(), last, 0, 0);
               }
            }
         }

         if (outComparator != null && node.outDegree() > 1) {
            Edge last = node.lastOutEdge();

            for(Edge first = node.firstOutEdge(); outComparator.compare(first, last) > 0; first = node.firstOutEdge()) {
               if (first.nextIn() != null) {
                  this.graph.moveEdge(first, last, first.nextIn(), 0, 1);
               } else {
                  this.graph.moveEdge(first, last, first.altIn(), 0, 0);
               }
            }
         }
      }

   }

   /**
    * Sum of the left and right same-layer balances for first with second left out, used by the
    * swap passes to break ties in crossing counts.
    */
   private int crossingDelta(Node first, Node second, boolean useIn, boolean useOut, int[] positions) {
      int delta = 0;
      if (useIn) {
         delta = this.leftCrossingDelta(first, second, positions);
      }

      if (useOut) {
         delta += this.rightCrossingDelta(first, second, positions);
      }

      return delta;
   }

   /**
    * For each same-layer arc reached through a dummy at first's in-edges, adds +1 when the partner
    * node lies right of first and -1 when it lies left. Arcs to second are ignored since they do
    * not change with the swap. Example: first at 3 with partners at 5 and 1 gives +1 - 1 = 0.
    */
   private int leftCrossingDelta(Node first, Node second, int[] positions) {
      int delta = 0;
      int position = positions[first.index()];

      for(Edge edge = first.firstInEdge(); edge != null; edge = edge.nextIn()) {
         if (this.nodeLayer[edge.source().index()] < 0) {
            // The dummy has two edges; the other one is nextOutEdge when this edge is not the
            // last, otherwise altOut, and its target is the arc's other endpoint.
            Node other = edge.nextOutEdge() == null ? edge.altOut().target() : edge.nextOutEdge().target();
            if (other != second) {
               int difference = positions[other.index()] - position;
               delta += difference > 0 ? 1 : (difference < 0 ? -1 : 0);
            }
         }
      }

      return delta;
   }

   /**
    * Same balance as leftCrossingDelta for arcs reached through out-edges, whose dummies have two
    * in-edges and so are resolved through nextIn or altIn.
    */
   private int rightCrossingDelta(Node first, Node second, int[] positions) {
      int delta = 0;
      int position = positions[first.index()];

      for(Edge edge = first.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
         if (this.nodeLayer[edge.target().index()] < 0) {
            Node other = edge.nextIn() == null ? edge.altIn().source() : edge.nextIn().source();
            if (other != second) {
               int difference = positions[other.index()] - position;
               delta += difference > 0 ? 1 : (difference < 0 ? -1 : 0);
            }
         }
      }

      return delta;
   }

   /**
    * Counts crossings among the out-edges of first and second with first placed left of second by
    * merging both edge lists in target order. Each second edge that comes earlier raises pending,
    * and each first edge adds pending. Example: targets 2,4 for first and 1,3 for second give 1 +
    * 2 = 3 crossings, the pairs (2,1), (4,1) and (4,3). The lists must already be sorted by target
    * position for the merge to be valid.
    */
   private int pairCrossingsLeft(Node first, Node second, int[] positions) {
      Edge firstEdge = first.firstOutEdge();
      Edge secondEdge = second.firstOutEdge();
      int pending = 0;
      int crossings = 0;

      // The merge stops when either list is exhausted; leftover first edges are handled after the
      // loop.
      while(firstEdge != null && secondEdge != null) {
         boolean firstBefore = true;
         // first's edge ends in a same-layer dummy; the arc's other endpoint decides where it
         // sorts.
         if (this.nodeLayer[firstEdge.target().index()] < 0) {
            Edge firstPartner = firstEdge.nextIn() == null ? firstEdge.altIn() : firstEdge.nextIn();
            Node firstOther = firstPartner.source();
            // An arc between the two nodes themselves is skipped on either side, since swapping
            // them does not change it.
            if (firstOther == second) {
               firstEdge = firstEdge.nextOutEdge();
               continue;
            }

            // firstBack means the arc bends back to the left of first; such arcs sort before
            // regular edges and right-bending arcs after.
            boolean firstBack = positions[firstOther.index()] < positions[first.index()];
            if (this.nodeLayer[secondEdge.target().index()] < 0) {
               Edge secondPartner = secondEdge.nextIn() == null ? secondEdge.altIn() : secondEdge.nextIn();
               Node secondOther = secondPartner.source();
               if (secondOther == first) {
                  secondEdge = secondEdge.nextOutEdge();
                  continue;
               }

               // Both arcs bend the same way: the one whose partner lies further right sorts
               // first. Equal partners fall back to priority, with a lower priority sorting later,
               // then to the weights of the partner edges.
               if (positions[secondOther.index()] < positions[second.index()] == firstBack) {
                  int difference = positions[firstOther.index()] - positions[secondOther.index()];
                  if (difference == 0) {
                     int firstIndex = firstPartner.index();
                     int secondIndex = secondPartner.index();
                     byte firstPriority = this.outPriority[firstIndex];
                     byte secondPriority = this.outPriority[secondIndex];
                     if (firstPriority != -2 && secondPriority != -2) {
                        if (firstPriority < secondPriority) {
                           firstBefore = false;
                        } else if (firstPriority == secondPriority) {
                           int firstWeight = this.outWeight[firstIndex];
                           int secondWeight = this.outWeight[secondIndex];
                           if (firstWeight != 0 && secondWeight != 0 && firstWeight < secondWeight) {
                              firstBefore = false;
                           }
                        }
                     }
                  } else {
                     firstBefore = difference > 0;
                  }
               } else {
                  // Arcs bending in opposite directions: the left-bending one sorts first.
                  firstBefore = firstBack;
               }
            } else {
               firstBefore = firstBack;
            }
         } else if (this.nodeLayer[secondEdge.target().index()] < 0) {
            Node secondOther = secondEdge.nextIn() == null ? secondEdge.altIn().source() : secondEdge.nextIn().source();
            if (secondOther == first) {
               secondEdge = secondEdge.nextOutEdge();
               continue;
            }

            firstBefore = positions[secondOther.index()] >= positions[first.index()];
         } else {
            // Two regular edges sort by target position. On equal targets the edge with the higher
            // target-side priority goes later, then the one with the larger weight when both
            // weights are non-zero.
            int firstPosition = positions[firstEdge.target().index()];
            int secondPosition = positions[secondEdge.target().index()];
            if (firstPosition == secondPosition) {
               int firstIndex = firstEdge.index();
               int secondIndex = secondEdge.index();
               byte firstPriority = this.inPriority[firstIndex];
               byte secondPriority = this.inPriority[secondIndex];
               if (firstPriority != -2 && secondPriority != -2) {
                  if (firstPriority > secondPriority) {
                     firstBefore = false;
                  } else if (firstPriority == secondPriority) {
                     int firstWeight = this.inWeight[firstIndex];
                     int secondWeight = this.inWeight[secondIndex];
                     if (firstWeight != 0 && secondWeight != 0 && firstWeight > secondWeight) {
                        firstBefore = false;
                     }
                  }
               }
            } else {
               firstBefore = firstPosition < secondPosition;
            }
         }

         // Every second edge already passed crosses this first edge, so pending is added;
         // otherwise the second edge is counted for later first edges.
         if (firstBefore) {
            crossings += pending;
            firstEdge = firstEdge.nextOutEdge();
         } else {
            ++pending;
            secondEdge = secondEdge.nextOutEdge();
         }
      }

      // Once second's list is exhausted, each leftover first edge lies after all pending second
      // edges and crosses each of them, except arcs to second.
      if (pending > 0) {
         while(firstEdge != null) {
            if (this.nodeLayer[firstEdge.target().index()] < 0) {
               if ((firstEdge.nextIn() == null ? firstEdge.altIn().source() : firstEdge.nextIn().source()) != second) {
                  crossings += pending;
               }
            } else {
               crossings += pending;
            }

            firstEdge = firstEdge.nextOutEdge();
         }
      }

      return crossings;
   }

   /**
    * Mirror of pairCrossingsLeft over in-edges: sources replace targets, dummies are resolved
    * through nextOutEdge or altOut, and the priority and weight arrays swap roles.
    */
   private int pairCrossingsRight(Node first, Node second, int[] positions) {
      Edge firstEdge = first.firstInEdge();
      Edge secondEdge = second.firstInEdge();
      int pending = 0;
      int crossings = 0;

      while(firstEdge != null && secondEdge != null) {
         boolean firstBefore = true;
         if (this.nodeLayer[firstEdge.source().index()] < 0) {
            Edge firstPartner = firstEdge.nextOutEdge() == null ? firstEdge.altOut() : firstEdge.nextOutEdge();
            Node firstOther = firstPartner.target();
            if (firstOther == second) {
               firstEdge = firstEdge.nextIn();
               continue;
            }

            boolean firstBack = positions[firstOther.index()] < positions[first.index()];
            if (this.nodeLayer[secondEdge.source().index()] < 0) {
               Edge secondPartner = secondEdge.nextOutEdge() == null ? secondEdge.altOut() : secondEdge.nextOutEdge();
               Node secondOther = secondPartner.target();
               if (secondOther == first) {
                  secondEdge = secondEdge.nextIn();
                  continue;
               }

               if (positions[secondOther.index()] < positions[second.index()] == firstBack) {
                  int difference = positions[firstOther.index()] - positions[secondOther.index()];
                  if (difference == 0) {
                     int firstIndex = firstPartner.index();
                     int secondIndex = secondPartner.index();
                     byte firstPriority = this.inPriority[firstIndex];
                     byte secondPriority = this.inPriority[secondIndex];
                     if (firstPriority != -2 && secondPriority != -2) {
                        if (firstPriority < secondPriority) {
                           firstBefore = false;
                        } else if (firstPriority == secondPriority) {
                           int firstWeight = this.inWeight[firstIndex];
                           int secondWeight = this.inWeight[secondIndex];
                           if (firstWeight != 0 && secondWeight != 0 && firstWeight < secondWeight) {
                              firstBefore = false;
                           }
                        }
                     }
                  } else {
                     firstBefore = difference > 0;
                  }
               } else {
                  firstBefore = firstBack;
               }
            } else {
               firstBefore = firstBack;
            }
         } else if (this.nodeLayer[secondEdge.source().index()] < 0) {
            Node secondOther = secondEdge.nextOutEdge() == null ? secondEdge.altOut().target() : secondEdge.nextOutEdge().target();
            if (secondOther == first) {
               secondEdge = secondEdge.nextIn();
               continue;
            }

            firstBefore = positions[secondOther.index()] >= positions[first.index()];
         } else {
            int firstPosition = positions[firstEdge.source().index()];
            int secondPosition = positions[secondEdge.source().index()];
            if (firstPosition == secondPosition) {
               int firstIndex = firstEdge.index();
               int secondIndex = secondEdge.index();
               byte firstPriority = this.outPriority[firstIndex];
               byte secondPriority = this.outPriority[secondIndex];
               if (firstPriority != -2 && secondPriority != -2) {
                  if (firstPriority > secondPriority) {
                     firstBefore = false;
                  } else if (firstPriority == secondPriority) {
                     int firstWeight = this.outWeight[firstIndex];
                     int secondWeight = this.outWeight[secondIndex];
                     if (firstWeight != 0 && secondWeight != 0 && firstWeight > secondWeight) {
                        firstBefore = false;
                     }
                  }
               }
            } else {
               firstBefore = firstPosition < secondPosition;
            }
         }

         if (firstBefore) {
            crossings += pending;
            firstEdge = firstEdge.nextIn();
         } else {
            ++pending;
            secondEdge = secondEdge.nextIn();
         }
      }

      if (pending > 0) {
         while(firstEdge != null) {
            if (this.nodeLayer[firstEdge.source().index()] < 0) {
               if ((firstEdge.nextOutEdge() == null ? firstEdge.altOut().target() : firstEdge.nextOutEdge().target()) != second) {
                  crossings += pending;
               }
            } else {
               crossings += pending;
            }

            firstEdge = firstEdge.nextIn();
         }
      }

      return crossings;
   }

   /**
    * Runs the whole ordering. It adds dummies for same-layer edges, builds the layer chains and
    * arrays, makes a first order, and then alternates random restarts with trials until the limits
    * are hit. The finally block re-sorts for groups or the positioner, removes the dummies and
    * clears the fields. Only after that are the layer chains written back to layerList.
    */
   public void layout(LayoutGraph graph, LayerList layerList, LayoutDataProvider data, EdgeInserter inserter) {
      // Options and positioner come from graph-level data maps; options is used without a null
      // check, so it must be present, while positioner may be null.
      this.options = (LayerOptions)graph.getDataMap(LayoutKeys.OPTIONS_KEY).get(graph);
      this.positioner = (Positioner)graph.getDataMap(LayoutKeys.POSITIONER_KEY).get(graph);
      this.layers = new Chain[layerList.layerCount()];
      int maxDegree = 0;
      List dummyNodes = new ArrayList<>();
      int sameLayerCount = 0;
      NodeCursor cursor = graph.nodes();

      // Summed same-layer edge counts over all nodes size the extra slots of the node arrays for
      // the dummy nodes created below.
      while(cursor.ok()) {
         sameLayerCount += data.getNodeData(cursor.node()).getEdgeCount();
         cursor.next();
      }

      // These arrays are sized before the dummies exist, so the extra sameLayerCount / 2 slots
      // must cover every dummy index.
      this.nodeLayer = new int[graph.nodeCount() + sameLayerCount / 2];
      this.nodePos = new int[graph.nodeCount() + sameLayerCount / 2];
      // Weighted mode caches each original node's data by index; dummy slots stay null, which
      // makes the swap passes skip pairs that include them.
      if (this.options.isWeighted()) {
         this.nodeInfo = new NodeData[graph.nodeCount() + sameLayerCount / 2];
         NodeCursor infoCursor = graph.nodes();

         while(infoCursor.ok()) {
            NodeData info = data.getNodeData(infoCursor.node());
            this.nodeInfo[infoCursor.node().index()] = info;
            infoCursor.next();
         }
      }

      // Each layer's nodes are copied into a fresh chain with consecutive positions from 0, in the
      // order layerList gives them.
      for(int layerIndex = 0; layerIndex < layerList.layerCount(); ++layerIndex) {
         this.layers[layerIndex] = new Chain();
         int position = 0;

         for(ChainNode cell = layerList.getLayer(layerIndex).getNodes().firstCell(); cell != null; cell = cell.next()) {
            Node node = (Node)cell.getInfo();
            NodeData info = data.getNodeData(node);
            // A node with same-layer edges gets one dummy per edge for which it is the source, so
            // each edge is handled only once.
            if (info.getEdgeCount() > 0) {
               for(ChainNode edgeCell = info.getEdgeHead(); edgeCell != null; edgeCell = edgeCell.next()) {
                  Edge edge = (Edge)edgeCell.getInfo();
                  PortInfo portInfo = data.getEdgeData(edge);
                  if (edge.source() == node) {
                     // same-layer edges are routed through a temporary dummy node
                     Node dummy = graph.createNode();
                     dummyNodes.add(dummy);
                     int degree;
                     // A reversed edge yields a dummy with two out-edges to both endpoints;
                     // otherwise both endpoints get an out-edge into a dummy with two in-edges.
                     // The crossing code relies on this shape when it looks up a dummy's other
                     // edge.
                     if (portInfo.isReversed()) {
                        inserter.insertReversedEdge(dummy, node, edge, false, true);
                        inserter.insertEdge(dummy, edge.target(), edge, false, true);
                        degree = Math.max(maxDegree, edge.target().inDegree());
                     } else {
                        inserter.insertEdge(node, dummy, edge, true, false);
                        inserter.insertReversedEdge(edge.target(), dummy, edge, true, false);
                        degree = Math.max(maxDegree, edge.target().outDegree());
                     }

                     // maxDegree is raised to at least 2, since each dummy holds two edges; it
                     // sizes scratchCoords.
                     maxDegree = Math.max(2, degree);
                     // Dummies get position -1 and a negative layer, which every later test uses
                     // to recognise them.
                     this.nodePos[dummy.index()] = -1;
                     this.nodeLayer[dummy.index()] = -(layerIndex + 1);
                  }
               }
            }

            // A node's own degree is included after its dummy edges were inserted, so those edges
            // count toward the buffer size.
            maxDegree = Math.max(maxDegree, Math.max(node.inDegree(), node.outDegree()));
            this.layers[layerIndex].add(node);
            this.nodePos[node.index()] = position;
            this.nodeLayer[node.index()] = layerIndex;
            ++position;
         }
      }

      // The sweep chains, node buffer, coordinates and edge cells are allocated after the dummies
      // exist, so their sizes include them.
      this.tempA = new Chain();
      this.tempB = new Chain();
      this.tempC = new Chain();
      this.tempD = new Chain();
      this.nodeBuffer = new Node[graph.nodeCount()];
      this.coords = new float[graph.nodeCount()];
      this.cells = new ChainNode[graph.edgeCount()];
      Chain cellSource = new Chain();

      // One detached cell per edge index. pop unlinks each fresh cell again, so the sweep can
      // append it to the temporary chains.
      for(int i = graph.edgeCount() - 1; i >= 0; --i) {
         this.cells[i] = cellSource.add((Object)null);
         cellSource.pop();
      }

      // Two spare slots above the largest degree seen, for medianCoordinate.
      this.scratchCoords = new float[maxDegree + 2];
      this.coordComparator = new CoordComparator(this.coords);
      // Sort-key grouping takes precedence over the positioner: with groups, layers are pre-sorted
      // by group; otherwise a positioner loads ranges and pre-sorts by its own comparator.
      if (this.initGroups(graph, this.layers, data)) {
         this.groupComparator = new ComparatorFactory.GroupComparator(this.groupOf);

         for(int i = 0; i < this.layers.length; ++i) {
            Chain layer = this.layers[i];
            this.sortLayer(layer, this.nodePos, this.groupComparator);
         }
      } else if (this.positioner != null) {
         this.rangeMax = new int[graph.nodeCount()];
         this.rangeMin = new int[graph.nodeCount()];
         this.positioner.prepare(graph, data, false);
         this.positioner.loadRanges(graph, this.rangeMin, this.rangeMax);
         this.positionComparator = this.positioner.createComparator(graph, this.layers, this.nodePos);

         for(int i = 0; i < this.layers.length; ++i) {
            Chain layer = this.layers[i];
            this.sortLayer(layer, this.nodePos, this.positionComparator);
         }
      }

      // Set only now, because the crossing and swap methods read this field and it must not point
      // to a graph from an earlier call.
      this.graph = graph;

      try {
         // The factory is built after the pre-sort so it sees the final positions; it fills the
         // priority and weight arrays as well.
         ComparatorFactory factory = this.createSolver(graph, layerList, data, this.nodePos, this.nodeLayer);
         this.outLeftComparator = factory.outComparator(false);
         this.outRightComparator = factory.outComparator(true);
         this.inRightComparator = factory.inComparator(true);
         this.inLeftComparator = factory.inComparator(false);
         // Crossing counts install an out-edge comparator for both edge directions.
         this.activeOutComparator = this.outLeftComparator;
         this.activeInComparator = this.outRightComparator;
         // The deadline is fixed once; each restart round checks it, but a round already running
         // is not cut short.
         long deadline = System.currentTimeMillis() + this.getTimeLimit();
         // The seed is a constant, so each call starts the random sequence from the same seed.
         SeededRandom random = new SeededRandom(666L);
         // The first order comes from a traversal started at the first node of the first layer,
         // without randomisation.
         this.orderLayers(graph, this.layers, this.nodePos, (SeededRandom)null);
         this.options.refresh(this.layers, this.nodePos, true);
         int[] bestOrder = new int[this.nodePos.length];
         // First trial; its crossing count and positions become the best so far.
         int bestCrossings = this.tryOrdering(random);
         this.copyArray(this.nodePos, bestOrder);
         // Restarts are skipped when the first trial already has no crossings or the deadline has
         // passed.
         if (System.currentTimeMillis() < deadline && bestCrossings > 0) {
            for(int i = 0; i < this.iterationLimit && bestCrossings > 0 && System.currentTimeMillis() < deadline; ++i) {
               // In each block of four rounds, rounds 0 and 1 restart from a random traversal, and
               // rounds 2 and 3 shuffle nodes by random coordinates.
               if ((i & 3) < 2) {
                  this.orderLayers(graph, this.layers, this.nodePos, random);
               } else {
                  // Plain shuffle: every node gets a uniform value in [0, 1).
                  if (this.groupOf == null && this.positioner == null) {
                     for(int j = 0; j < this.coords.length; ++j) {
                        this.coords[j] = random.nextFloat();
                     }
                  } else if (this.groupOf != null) {
                     for(int j = 0; j < this.coords.length; ++j) {
                        int group = this.groupOf[j];
                        if (group < 0) {
                           this.coords[j] = random.nextFloat() * (float)(this.groupCount + 1) * 2.0F;
                        } else {
                           this.coords[j] = random.nextFloat() + (float)((group + 1) * 2);
                        }
                     }
                  } else {
                     // Positioner shuffle: each node gets a value in its own range, rangeMin plus
                     // a random share of rangeMax.
                     for(int j = 0; j < this.coords.length; ++j) {
                        this.coords[j] = random.nextFloat() * (float)this.rangeMax[j] + (float)this.rangeMin[j];
                     }
                  }

                  // The shuffle takes effect by sorting every layer on the new coordinates, which
                  // also rewrites the positions.
                  for(int j = 0; j < this.layers.length; ++j) {
                     Chain layer = this.layers[j];
                     this.sortLayer(layer, this.nodePos, this.coordComparator);
                  }
               }

               this.options.refresh(this.layers, this.nodePos, true);
               int crossings = this.tryOrdering(random);
               // Only a strictly lower count replaces the best order, so ties keep the earlier
               // order.
               if (crossings < bestCrossings) {
                  this.copyArray(this.nodePos, bestOrder);
                  bestCrossings = crossings;
               }
            }

            // The layers end in the best order found, not the last one tried.
            this.restoreOrder(bestOrder);
         }

         // A final swap pass over all layers, run regardless of the weighted setting.
         if (this.compactLayers) {
            this.optimizeAll(this.nodePos);
         }
      } finally {
         // This runs even when an exception is thrown, so the dummies are always removed. The
         // group or positioner order is enforced last, over whatever order the trials produced.
         if (this.groupComparator != null) {
            for(int i = 0; i < this.layers.length; ++i) {
               Chain layer = this.layers[i];
               this.sortLayer(layer, this.nodePos, this.groupComparator);
            }
         } else if (this.positioner != null) {
            this.positionComparator = this.positioner.createComparator(graph, this.layers, this.nodePos);

            for(int i = 0; i < this.layers.length; ++i) {
               Chain layer = this.layers[i];
               this.sortLayer(layer, this.nodePos, this.positionComparator);
            }

            this.positioner.finish(graph, data, false);
         }

         // Removing the dummies takes their edges with them, restoring the graph's node set.
         for(int i = 0; i < dummyNodes.size(); ++i) {
            Node dummy = (Node)dummyNodes.get(i);
            graph.removeNode(dummy);
         }

         // Clearing the per-call fields drops references to this graph; the layer chains stay set
         // until the write-back below.
         this.graph = null;
         this.nodePos = null;
         this.tempC = null;
         this.tempD = null;
         this.tempA = null;
         this.tempB = null;
         this.coords = null;
         this.scratchCoords = null;
         this.cells = null;
         this.nodeBuffer = null;
         this.outPriority = null;
         this.inPriority = null;
         this.coordComparator = null;
         this.outWeight = null;
         this.inWeight = null;
         this.outLeftComparator = null;
         this.outRightComparator = null;
         this.inRightComparator = null;
         this.inLeftComparator = null;
         this.activeOutComparator = null;
         this.activeInComparator = null;
         this.groupComparator = null;
         this.groupOf = null;
      }

      // The write-back and options.apply run only when no exception escaped the try block.
      if (this.layers != null) {
         for(int i = 0; i < layerList.layerCount(); ++i) {
            layerList.getLayer(i).setNodes(this.layers[i]);
         }

         this.options.apply(layerList);
      }

      this.layers = null;
   }

   /**
    * Reads each node's sort key and stores its rank, -1 for nodes without a key. Grouping is
    * turned on only if some node has a key and the largest rank is above 0, so keys that are all
    * rank 0 leave it off. Example: ranks 0 and 2 give groupCount 2.
    */
   boolean initGroups(Graph graph, Chain[] layers, LayoutDataProvider data) {
      int[] groups = new int[graph.nodeCount()];

      for(int i = 0; i < groups.length; ++i) {
         groups[i] = -1;
      }

      int keyed = 0;
      int maxRank = -1;

      for(int i = 0; i < layers.length; ++i) {
         ChainNode cell = layers[i].firstCell();

         while(cell != null) {
            Node node = (Node)cell.getInfo();
            SortKey key = data.getNodeData(node).getSortKey();
            if (key != null) {
               ++keyed;
               int rank = key.getRank();
               groups[node.index()] = rank;
               maxRank = Math.max(maxRank, rank);
            }

            cell = cell.next();
         }
      }

      if (keyed > 0 && maxRank > 0) {
         this.groupOf = groups;
         this.groupCount = maxRank;
         return true;
      } else {
         this.groupOf = null;
         this.groupCount = -1;
         return false;
      }
   }

   /**
    * Rebuilds every layer's order from an undirected traversal that visits all nodes: each visited
    * node is moved to the end of its layer chain. With a random source the start node and edge
    * order are randomised first; without one, traversal starts at the first node of the first
    * layer.
    */
   void orderLayers(Graph graph, Chain[] layers, int[] positions, SeededRandom random) {
      Node start = null;
      // Both lookup tables are indexed by node index; dummies are in no chain, so their layerOf
      // entry stays 0.
      ChainNode[] nodeCells = new ChainNode[graph.nodeCount()];
      int[] layerOf = new int[graph.nodeCount()];

      for(int i = 0; i < layers.length; ++i) {
         Chain layer = layers[i];
         // Keeps the first node found, taken from layer 0's chain.
         if (start == null) {
            start = (Node)layer.first();
         }

         for(ChainNode cell = layer.firstCell(); cell != null; cell = cell.next()) {
            Node node = (Node)cell.getInfo();
            nodeCells[node.index()] = cell;
            // Stored as i + 1 so that 0 can mark a node with no layer.
            layerOf[node.index()] = i + 1;
         }
      }

      // Random start: skip counts down along the node cursor; for example, skip 2 starts at the
      // third node. Positions are zeroed, and the sort or index pass below writes them again.
      if (random != null) {
         int skip = random.nextInt(graph.nodeCount());
         NodeCursor cursor = graph.nodes();

         while(cursor.ok()) {
            Node node = cursor.node();
            if (skip == 0) {
               start = node;
               break;
            }

            cursor.next();
            --skip;
         }

         this.randomizeCoords(graph, random);
         Arrays.fill(positions, 0);
      }

      // The priority comparators are installed after any random ones: out-edges are compared by
      // inPriority and in-edges by outPriority.
      graph.setComparators(new ComparatorFactory.PriorityComparator(this.inPriority), new ComparatorFactory.PriorityComparator(this.outPriority));
      // each visited node is moved to the end of its layer, so layers follow the traversal order
      EdgeVisitor visitor = new EdgeVisitor() {
         public void visit(Node node, int number) {
            ChainNode cell = nodeCells[node.index()];
            int layerIndex = layerOf[node.index()] - 1;
            // Nodes without a layer, which are the dummies, are visited but not moved.
            if (layerIndex >= 0) {
               Chain layer = layers[layerIndex];
               layer.removeCell(cell);
               layer.appendCell(cell);
            }

         }
      };
      visitor.setDirected(false);
      visitor.setVisitAll(true);
      visitor.start(graph, start);
      // Groups or the positioner re-sort each layer over the traversal order; otherwise positions
      // just follow the chain order.
      if (this.groupComparator != null) {
         for(int i = 0; i < layers.length; ++i) {
            this.sortLayer(layers[i], positions, this.groupComparator);
         }
      } else if (this.positioner != null) {
         this.positionComparator = this.positioner.createComparator(graph, layers, positions);

         for(int i = 0; i < layers.length; ++i) {
            this.sortLayer(layers[i], positions, this.positionComparator);
         }
      } else {
         // Positions are rewritten to match the new chain order, 0 to size - 1 per layer.
         for(int i = 0; i < layers.length; ++i) {
            this.assignIndices(layers[i], positions);
         }
      }

   }

   /**
    * Repeats trial passes with alternating center modes, starting with a random one. It stops
    * after two results worse than the best, six results equal to it, or a crossing-free order, and
    * returns the lowest count seen.
    */
   private int tryOrdering(SeededRandom random) {
      ThreadUtils.checkInterrupt();
      boolean improved = false;
      int best = Integer.MAX_VALUE;
      int crossings = Integer.MAX_VALUE;
      int[] bestOrder = new int[this.nodePos.length];
      int mode = random.nextInt(2);
      int ties = 0;
      int worse = 0;

      // Equal and worse results each accumulate across the loop; an improvement resets neither
      // count.
      while(worse < 2 && ties < 6 && best > 0) {
         crossings = this.trialPass(mode, random);
         if (crossings < best) {
            best = crossings;
            improved = true;
            this.copyArray(this.nodePos, bestOrder);
         } else if (crossings > best) {
            ++worse;
         } else {
            ++ties;
         }

         mode = (mode + 1) % 2;
      }

      // When the last pass was worse than the best, the saved order is put back; after an equal
      // last pass the current order already has the best count.
      if (improved && crossings > best) {
         this.restoreOrder(bestOrder);
      }

      return best;
   }

   /**
    * Sorts the in-edges of every node in the layer with leftComparator and the out-edges with
    * rightComparator; either may be null to leave that side untouched.
    */
   private void setLayerComparators(Chain layer, Comparator leftComparator, Comparator rightComparator) {
      if (leftComparator != null || rightComparator != null) {
         ChainNode cell = layer.firstCell();

         while(cell != null) {
            Node node = (Node)cell.getInfo();
            if (leftComparator != null) {
               node.sortInEdges(leftComparator);
            }

            if (rightComparator != null) {
               node.sortOutEdges(rightComparator);
            }

            cell = cell.next();
         }
      }

   }

   /**
    * Installs the comparators only when at least one is non-null; with both null the graph keeps
    * its current comparators.
    */
   private void setGraphComparators(Graph graph, Comparator outComparator, Comparator inComparator) {
      if (outComparator != null || inComparator != null) {
         graph.setComparators(outComparator, inComparator);
      }

   }

   /**
    * One trial: pick a center layer, keep its order, place the layers to its left from their right
    * neighbours and the layers to its right from their left neighbours, optionally swap-compact,
    * then count crossings. Mode 0 draws the center from the first half; for 6 layers that is 0 to
    * 2. Mode 1 draws it from the second half, 3 to 5. Mode 2 draws from all layers.
    */
   private int trialPass(int mode, Random random) {
      int center = 0;
      if (mode == 0) {
         center = random.nextInt(this.layers.length) / 2;
      } else if (mode == 1) {
         center = (this.layers.length + random.nextInt(this.layers.length)) / 2;
      } else if (mode == 2) {
         center = random.nextInt(this.layers.length);
      }

      this.options.setCenterLayer(center);

      // Layers left of the center are placed one after the other moving away from it, so each uses
      // a neighbour placed just before.
      for(int i = center - 1; i >= 0; --i) {
         this.positionLayerFromRight(this.layers, i, this.nodePos);
      }

      for(int i = center + 1; i < this.layers.length; ++i) {
         this.positionLayerFromLeft(this.layers, i, this.nodePos);
      }

      // Swap compaction runs only when enabled and either the layers are not weighted or
      // alwaysCompact is set.
      if (this.compactLayers && (!this.options.isWeighted() || this.alwaysCompact)) {
         this.optimizeAll(this.nodePos);
      }

      return this.countCrossings();
   }

   /**
    * Places one layer from the order of the layer before it: each node gets a barycenter or median
    * coordinate over its in-edges, then the layer is sorted on it. Group offsets or positioner
    * ranges are applied before the sort, and with compaction a swap pass on in-edge crossings
    * follows.
    */
   void positionLayerFromLeft(Chain[] layers, int index, int[] positions) {
      Chain previous = layers[index - 1];
      Chain layer = layers[index];
      int previousSize = previous.size();
      int size = layer.size();
      // max starts at 1 so that the positioner scaling never divides by less than 1.
      float max = 1.0F;

      for(ChainNode cell = layer.firstCell(); cell != null; cell = cell.next()) {
         Node node = (Node)cell.getInfo();
         int nodeIndex = node.index();
         switch(this.placementMode) {
         case 0:
            this.coords[nodeIndex] = this.barycenterCoordinate(node, size, false, previousSize, positions);
            break;
         case 1:
            this.coords[nodeIndex] = this.medianCoordinate(node, size, false, previousSize, positions);
            break;
         default:
            break;
         }

         // Tiny tie-breaker from the node's current position: with 5 nodes in the previous layer,
         // position 3 adds 0.003, so nodes with equal coordinates keep their order.
         this.coords[nodeIndex] += (float)positions[nodeIndex] / (float)(previousSize * 200);
         // Grouped nodes are shifted into bands of width 2 * (previousSize + 1) per group; with 4
         // nodes in the previous layer, group 0 gets +10 and group 1 +20. Ungrouped nodes are
         // stretched by 2 * (groupCount + 1) so that they can fall between bands.
         if (this.groupOf != null) {
            int group = this.groupOf[nodeIndex];
            if (group < 0) {
               this.coords[nodeIndex] = 2.0F * this.coords[nodeIndex] * (float)(this.groupCount + 1);
            } else {
               this.coords[nodeIndex] += (float)((group + 1) * ((previousSize + 1) * 2));
            }
         }

         if (max < this.coords[nodeIndex]) {
            max = this.coords[nodeIndex];
         }
      }

      // Scales each coordinate by the largest one to a share of at most 1, then maps it into the
      // node's positioner range.
      if (this.positioner != null) {
         for(ChainNode cell = layer.firstCell(); cell != null; cell = cell.next()) {
            int nodeIndex = ((Node)cell.getInfo()).index();
            this.coords[nodeIndex] = this.coords[nodeIndex] / max * (float)this.rangeMax[nodeIndex] + (float)this.rangeMin[nodeIndex];
         }
      }

      // Weighted layers are sorted by the options object, which also receives the layer index;
      // otherwise a plain coordinate sort writes the positions.
      if (this.options.isWeighted()) {
         this.options.sortWeighted(layer, index, this.coords, positions);
      } else {
         this.sortLayer(layer, positions, this.coordComparator);
      }

      // After sorting, in-edges are ordered for the swap pass on in-edge crossings; then the
      // previous layer's out-edges are re-sorted, since their targets moved.
      if (this.compactLayers && (!this.options.isWeighted() || this.alwaysCompact)) {
         this.setLayerComparators(layer, this.inLeftComparator, (Comparator)null);
         this.transposeBoth(layer, true, false, positions);
         this.setLayerComparators(previous, (Comparator)null, this.outRightComparator);
      }
   }

   /**
    * Mirror of positionLayerFromLeft that places a layer from the layer after it, using out-edges,
    * and then re-sorts the in-edges of that next layer.
    */
   void positionLayerFromRight(Chain[] layers, int index, int[] positions) {
      Chain next = layers[index + 1];
      Chain layer = layers[index];
      int nextSize = next.size();
      int size = layer.size();
      float max = 1.0F;

      for(ChainNode cell = layer.firstCell(); cell != null; cell = cell.next()) {
         Node node = (Node)cell.getInfo();
         int nodeIndex = node.index();
         switch(this.placementMode) {
         case 0:
            this.coords[nodeIndex] = this.barycenterCoordinate(node, size, true, nextSize, positions);
            break;
         case 1:
            this.coords[nodeIndex] = this.medianCoordinate(node, size, true, nextSize, positions);
            break;
         default:
            break;
         }

         this.coords[nodeIndex] += (float)positions[nodeIndex] / (float)(nextSize * 200);
         if (this.groupOf != null) {
            int group = this.groupOf[nodeIndex];
            if (group < 0) {
               this.coords[nodeIndex] = 2.0F * this.coords[nodeIndex] * (float)(this.groupCount + 1);
            } else {
               this.coords[nodeIndex] += (float)((group + 1) * ((nextSize + 1) * 2));
            }
         }

         if (max < this.coords[nodeIndex]) {
            max = this.coords[nodeIndex];
         }
      }

      if (this.positioner != null) {
         for(ChainNode cell = layer.firstCell(); cell != null; cell = cell.next()) {
            int nodeIndex = ((Node)cell.getInfo()).index();
            this.coords[nodeIndex] = this.coords[nodeIndex] / max * (float)this.rangeMax[nodeIndex] + (float)this.rangeMin[nodeIndex];
         }
      }

      if (this.options.isWeighted()) {
         this.options.sortWeighted(layer, index, this.coords, positions);
      } else {
         this.sortLayer(layer, positions, this.coordComparator);
      }

      if (this.compactLayers && (!this.options.isWeighted() || this.alwaysCompact)) {
         this.setLayerComparators(layer, (Comparator)null, this.inRightComparator);
         this.transposeBoth(layer, false, true, positions);
         this.setLayerComparators(next, this.outLeftComparator, (Comparator)null);
      }
   }

   /**
    * Median of the neighbour positions over out-edges or in-edges. Each value is shifted by 0.3
    * for low or high priority and by 0.01 per unit of weight. Same-layer arcs on the in-side count
    * at the position of the arc's other endpoint, and the values are sorted in scratchCoords.
    */
   private float medianCoordinate(Node node, int layerSize, boolean useOut, int otherSize, int[] positions) {
      int count = 0;
      if (useOut) {
         Edge edge = node.firstOutEdge();

         while(edge != null) {
            float value = (float)positions[edge.target().index()];
            // The priority arrays are allocated before any placement runs; the null check only
            // guards calls made outside that window.
            if (this.inPriority != null) {
               int edgeIndex = edge.index();
               switch(this.inPriority[edgeIndex]) {
               case -1:
                  value -= 0.3F;
                  break;
               case 1:
                  value += 0.3F;
                  break;
               default:
                  break;
               }

               value += (float)this.inWeight[edgeIndex] * 0.01F;
            }

            this.scratchCoords[count] = value;
            edge = edge.nextOutEdge();
            ++count;
         }
      } else {
         Edge edge = node.firstInEdge();

         while(edge != null) {
            int sourceIndex = edge.source().index();
            // In-edge from a dummy: the value is the position of the arc's other endpoint in this
            // same layer, found through the dummy's other out-edge.
            if (this.nodeLayer[sourceIndex] < 0) {
               float value = (float)positions[(edge.nextOutEdge() == null ? edge.altOut().target() : edge.nextOutEdge().target()).index()];
               if (this.outPriority != null) {
                  int edgeIndex = edge.index();
                  switch(this.outPriority[edgeIndex]) {
                  case -1:
                     value -= 0.3F;
                     break;
                  case 1:
                     value += 0.3F;
                     break;
                  default:
                     break;
                  }

                  value += (float)this.outWeight[edgeIndex] * 0.01F;
               }

               this.scratchCoords[count] = value;
            } else {
               float value = (float)positions[sourceIndex];
               if (this.outPriority != null) {
                  int edgeIndex = edge.index();
                  switch(this.outPriority[edgeIndex]) {
                  case -1:
                     value -= 0.3F;
                     break;
                  case 1:
                     value += 0.3F;
                     break;
                  default:
                     break;
                  }

                  value += (float)this.outWeight[edgeIndex] * 0.01F;
               }

               this.scratchCoords[count] = value;
            }

            edge = edge.nextIn();
            ++count;
         }
      }

      // A node with no edges on that side keeps its relative place: its position is scaled to the
      // other layer's size. For example, position 2 of 5 against 9 nodes gives 8 * 2 / 4 = 4.
      if (count == 0) {
         return (float)((otherSize - 1) * positions[node.index()]) / (float)(layerSize - 1);
      } else {
         Arrays.sort(this.scratchCoords, 0, count);
         int middle = count >> 1;
         // Odd count: take the middle value. Two values: take their mean.
         if (count % 2 == 1) {
            return this.scratchCoords[middle];
         } else if (count == 2) {
            return (this.scratchCoords[0] + this.scratchCoords[1]) * 0.5F;
         } else {
            // weighted median for an even number of values
            float left = this.scratchCoords[middle - 1] - this.scratchCoords[0];
            float right = this.scratchCoords[count - 1] - this.scratchCoords[middle];
            // The result leans toward the half whose values are closer together. For values 0, 1,
            // 5, 9, left = 1 and right = 4, so the result is (1 * 4 + 5 * 1) / 5 = 1.8; when both
            // halves have zero spread, the two middle values are averaged.
            return left == 0.0F && right == 0.0F ? (this.scratchCoords[middle - 1] + this.scratchCoords[middle]) * 0.5F : (this.scratchCoords[middle - 1] * right + this.scratchCoords[middle] * left) / (left + right);
         }
      }
   }

   /**
    * Mean of the neighbour positions over out-edges or in-edges, divided by the node's degree on
    * that side. Regular neighbours contribute their position shifted by priority and weight.
    * Same-layer arcs contribute the partner's position scaled to the other layer's size, with the
    * priority and weight shifts reversed in sign.
    */
   private float barycenterCoordinate(Node node, int layerSize, boolean useOut, int otherSize, int[] positions) {
      float sum = 0.0F;
      int degree = useOut ? node.outDegree() : node.inDegree();
      float result;
      // No edges on that side: the node's own position is scaled to the other layer's size, as in
      // medianCoordinate.
      if (degree == 0) {
         result = (float)((otherSize - 1) * positions[node.index()]) / (float)(layerSize - 1);
      } else {
         if (useOut) {
            for(Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
               int targetIndex = edge.target().index();
               // Out-edge into a dummy: the dummy's other in-edge, found through nextIn or altIn,
               // leads to the arc's other endpoint.
               if (this.nodeLayer[targetIndex] < 0) {
                  Edge partner = edge.nextIn() == null ? edge.altIn() : edge.nextIn();
                  sum += (float)((otherSize - 1) * positions[partner.source().index()]) / (float)(layerSize - 1);
                  if (this.outPriority != null) {
                     int partnerIndex = partner.index();
                     switch(this.outPriority[partnerIndex]) {
                     case -1:
                        sum += 0.3F;
                        break;
                     case 1:
                        sum -= 0.3F;
                        break;
                     default:
                        break;
                     }

                     sum -= (float)this.outWeight[partnerIndex] * 0.01F;
                  }
               } else {
                  // Regular out-edge: the target's position, moved up for high priority, down for
                  // low priority, and up by 0.01 per unit of weight.
                  sum += (float)positions[targetIndex];
                  if (this.inPriority != null) {
                     int edgeIndex = edge.index();
                     switch(this.inPriority[edgeIndex]) {
                     case -1:
                        sum -= 0.3F;
                        break;
                     case 1:
                        sum += 0.3F;
                        break;
                     default:
                        break;
                     }

                     sum += (float)this.inWeight[edgeIndex] * 0.01F;
                  }
               }
            }
         } else {
            for(Edge edge = node.firstInEdge(); edge != null; edge = edge.nextIn()) {
               int sourceIndex = edge.source().index();
               if (this.nodeLayer[sourceIndex] < 0) {
                  Edge partner = edge.nextOutEdge() == null ? edge.altOut() : edge.nextOutEdge();
                  sum += (float)((otherSize - 1) * positions[partner.target().index()]) / (float)(layerSize - 1);
                  if (this.inPriority != null) {
                     int partnerIndex = partner.index();
                     switch(this.inPriority[partnerIndex]) {
                     case -1:
                        sum += 0.3F;
                        break;
                     case 1:
                        sum -= 0.3F;
                        break;
                     default:
                        break;
                     }

                     sum -= (float)this.inWeight[partnerIndex] * 0.01F;
                  }
               } else {
                  sum += (float)positions[sourceIndex];
                  if (this.outPriority != null) {
                     int edgeIndex = edge.index();
                     switch(this.outPriority[edgeIndex]) {
                     case -1:
                        sum -= 0.3F;
                        break;
                     case 1:
                        sum += 0.3F;
                        break;
                     default:
                        break;
                     }

                     sum += (float)this.outWeight[edgeIndex] * 0.01F;
                  }
               }
            }
         }

         // For example, in-edges from positions 1 and 4 with no priorities or weights give (1 + 4)
         // / 2 = 2.5.
         result = sum / (float)degree;
      }

      return result;
   }

   /**
    * Numbers the layer's nodes 0, 1, 2, … in chain order.
    */
   private final void assignIndices(Chain layer, int[] positions) {
      int index = 0;
      ChainNode cell = layer.firstCell();

      while(cell != null) {
         positions[((Node)cell.getInfo()).index()] = index++;
         cell = cell.next();
      }

   }

   /**
    * Copies the full length of source, so target must be at least as long.
    */
   private final void copyArray(int[] source, int[] target) {
      System.arraycopy(source, 0, target, 0, source.length);
   }

   /**
    * Puts a saved order back: positions are copied into nodePos and each layer chain is rearranged
    * to match.
    */
   private final void restoreOrder(int[] order) {
      this.copyArray(order, this.nodePos);

      for(int i = 0; i < this.layers.length; ++i) {
         this.applyOrder(this.layers[i], this.nodePos);
      }

   }

   /**
    * Places each node in the buffer slot given by its position, then writes the buffer back into
    * the chain cells; the positions of a layer must be exactly 0 to size - 1 or slots collide or
    * stay stale.
    */
   private final void applyOrder(Chain layer, int[] positions) {
      ChainNode cell = layer.firstCell();

      Node node;
      while(cell != null) {
         node = (Node)cell.getInfo();
         this.nodeBuffer[positions[node.index()]] = node;
         cell = cell.next();
      }

      int index = 0;

      for(cell = layer.firstCell(); cell != null; ++index) {
         cell.setElement(this.nodeBuffer[index]);
         cell = cell.next();
      }

   }

   /**
    * Copies the layer into nodeBuffer, sorts it with the comparator, writes the nodes back into
    * the existing cells and renumbers positions from 0. The chain keeps its cells; only their
    * elements change.
    */
   private final void sortLayer(Chain layer, int[] positions, Comparator comparator) {
      int count = 0;
      ChainNode cell = layer.firstCell();

      while(cell != null) {
         this.nodeBuffer[count] = (Node)cell.getInfo();
         cell = cell.next();
         ++count;
      }

      // Arrays.sort on objects is stable, so nodes the comparator ties keep their current relative
      // order.
      Arrays.sort(this.nodeBuffer, 0, layer.size(), comparator);
      int index = 0;

      for(cell = layer.firstCell(); cell != null; ++index) {
         Node node = this.nodeBuffer[index];
         cell.setElement(node);
         positions[node.index()] = index;
         cell = cell.next();
      }

   }

   /**
    * Orders edges by a chain of keys: primary key first, then positive chain index ascending
    * before edges without one. Next comes the index of the source node, then the secondary key,
    * and last a positive tie-break ascending before edges without one. All keys are looked up by
    * edge index except nodeIndex, which is looked up by the source node.
    */
   static class OutEdgeComparator implements Comparator {
      final byte[] secondaryKey;
      final byte[] primaryKey;
      final int[] tieBreak;
      final int[] chainIndex;
      final int[] nodeIndex;

      /**
       * The constructor parameters are in a different order from the field declarations; callers
       * must pass them in this parameter order.
       */
      OutEdgeComparator(int[] nodeIndex, byte[] secondaryKey, int[] tieBreak, byte[] primaryKey, int[] chainIndex) {
         this.nodeIndex = nodeIndex;
         this.secondaryKey = secondaryKey;
         this.primaryKey = primaryKey;
         this.tieBreak = tieBreak;
         this.chainIndex = chainIndex;
      }

      public int compare(Object o1, Object o2) {
         Edge first = (Edge)o1;
         Edge second = (Edge)o2;
         // Byte keys are subtracted directly; the result stays small, so it cannot overflow.
         int difference = this.primaryKey[first.index()] - this.primaryKey[second.index()];
         if (difference != 0) {
            return difference;
         } else {
            int firstChain = this.chainIndex[first.index()];
            int secondChain = this.chainIndex[second.index()];
            // Edges with a positive chain index sort before those without and ascend among
            // themselves; two edges without one fall through to the next key.
            if (firstChain > 0) {
               if (secondChain > 0) {
                  return firstChain - secondChain;
               } else {
                  return -1;
               }
            } else if (secondChain > 0) {
               return 1;
            } else {
               // nodeIndex is looked up by the edge's source node, so edges from nodes further
               // left sort first.
               difference = this.nodeIndex[first.source().index()] - this.nodeIndex[second.source().index()];
               if (difference != 0) {
                  return difference;
               } else {
                  difference = this.secondaryKey[first.index()] - this.secondaryKey[second.index()];
                  if (difference != 0) {
                     return difference;
                  } else {
                     int firstTie = this.tieBreak[first.index()];
                     int secondTie = this.tieBreak[second.index()];
                     // Same positive-first rule as for chain indices; two edges without a
                     // tie-break compare equal.
                     if (firstTie > 0) {
                        if (secondTie > 0) {
                           return firstTie - secondTie;
                        } else {
                           return -1;
                        }
                     } else {
                        return secondTie > 0 ? 1 : 0;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Same key chain as OutEdgeComparator, except the node key is looked up by each edge's target.
    */
   static final class InEdgeComparator implements Comparator {
      final byte[] primaryKey;
      final byte[] secondaryKey;
      final int[] chainIndex;
      final int[] tieBreak;
      final int[] nodeIndex;

      InEdgeComparator(int[] nodeIndex, byte[] primaryKey, int[] chainIndex, byte[] secondaryKey, int[] tieBreak) {
         this.nodeIndex = nodeIndex;
         this.primaryKey = primaryKey;
         this.secondaryKey = secondaryKey;
         this.chainIndex = chainIndex;
         this.tieBreak = tieBreak;
      }

      public int compare(Object o1, Object o2) {
         Edge first = (Edge)o1;
         Edge second = (Edge)o2;
         int difference = this.primaryKey[first.index()] - this.primaryKey[second.index()];
         if (difference != 0) {
            return difference;
         } else {
            int firstChain = this.chainIndex[first.index()];
            int secondChain = this.chainIndex[second.index()];
            if (firstChain > 0) {
               if (secondChain > 0) {
                  return firstChain - secondChain;
               } else {
                  return -1;
               }
            } else if (secondChain > 0) {
               return 1;
            } else {
               // Edges into nodes further left, by the nodeIndex array, sort first.
               difference = this.nodeIndex[first.target().index()] - this.nodeIndex[second.target().index()];
               if (difference != 0) {
                  return difference;
               } else {
                  difference = this.secondaryKey[first.index()] - this.secondaryKey[second.index()];
                  if (difference != 0) {
                     return difference;
                  } else {
                     int firstTie = this.tieBreak[first.index()];
                     int secondTie = this.tieBreak[second.index()];
                     if (firstTie > 0) {
                        if (secondTie > 0) {
                           return firstTie - secondTie;
                        } else {
                           return -1;
                        }
                     } else {
                        return secondTie > 0 ? 1 : 0;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Compares nodes by their entry in the shared coords array, which the placement methods and
    * shuffles rewrite between sorts.
    */
   static final class CoordComparator implements Comparator {
      final float[] coords;

      CoordComparator(float[] coords) {
         this.coords = coords;
      }

      public int compare(Object o1, Object o2) {
         float difference = this.coords[((Node)o1).index()] - this.coords[((Node)o2).index()];
         // The sign of the float difference is returned instead of a cast, so small differences
         // such as 0.003 still order the nodes.
         return difference > 0.0F ? 1 : (difference < 0.0F ? -1 : 0);
      }
   }
}
