package dalrarel.router.ortho;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dalrarel.graphalgo.GraphAlgorithms;
import dalrarel.core.base.Chain;
import dalrarel.core.base.ChainNode;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.hull.Corner;
import dalrarel.hull.LineSegment;
import dalrarel.hull.IntervalSet;
import dalrarel.hull.PolylineCursor;
import dalrarel.layout.AbstractEdgeRouter;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.LayoutKeys;
import dalrarel.layout.LayoutStageGroup;
import dalrarel.layout.NodeBox;
import dalrarel.layout.PortCandidate;
import dalrarel.layout.PortConstraint;
import dalrarel.graph.util.DataProvider;
import dalrarel.graph.util.queue.GraphNodeQueue;
import dalrarel.graph.util.queue.NodeQueue;

/**
 * Distributes vertical edge segments that lie close to each other so that
 * they keep a spacing to each other and to the nodes.
 */
public class SegmentDistributor extends AbstractEdgeRouter
{
	/**
	 * Default key of the data map that selects the edges whose segments may move.
	 */
	public static final Object AFFECTED_EDGES_KEY =
		"y.layout.router.OrthogonalSegmentDistributionStage.AFFECTED_EDGES";

	/**
	 * Tolerance for the vertical test, port matching and the spread a solve may leave.
	 */
	private static final double EPSILON = 1.0e-3;
	/**
	 * Segments whose x lies within this distance of a group's first segment are distributed
	 * together.
	 */
	private static final double SEGMENT_SPACING = 5.0;
	/**
	 * Extra room kept above and below node sides in the occupied and free intervals.
	 */
	private static final double EDGE_MARGIN = 2.0;
	private Comparator segmentComparator;
	private Object edgeSelectionKey = AFFECTED_EDGES_KEY;
	private LayoutGraph graph;
	private boolean skipEnds;
	/**
	 * Starting distance between segments of a cluster. solveSegmentPositions lowers a local copy,
	 * never this field.
	 */
	private double spacing = 10.0;
	private boolean compactSegments;
	/**
	 * Initial grid step used when compactSegments is set.
	 */
	private double maxOffset = 10.0;
	private double lowerLimit;
	private double upperLimit;
	private boolean reversed;
	private boolean retryOnFailure = true;
	private boolean iterateSpacing = true;
	private byte pass;
	private int[] leftRanks;
	private int[] rightRanks;

	public SegmentDistributor()
	{
		//orders segments by the ranks computed for the directed parts of their edges
		segmentComparator = new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				// leftRanks and rightRanks stay null until computeRanks has run. Only
				// solveSegmentPositions hands this comparator to a solver, and that happens after
				// ranking. Upward segments read leftRanks, which matches the index split in
				// updateAdjacency.
				SegmentItem item1 = (SegmentItem) o1;
				LineSegment s1 = item1.getSegment();
				boolean back1 = s1.getStart().getY() >= s1.getEnd().getY();
				SegmentItem item2 = (SegmentItem) o2;
				LineSegment s2 = item2.getSegment();
				boolean back2 = s2.getStart().getY() >= s2.getEnd().getY();

				return (back1 ? leftRanks[item1.edge.index()]
											: rightRanks[item1.edge.index()]) -
					(back2 ? leftRanks[item2.edge.index()]
								 : rightRanks[item2.edge.index()]);
			}
		};
	}

	public boolean canLayout(LayoutGraph graph)
	{
		// Only the next layouter's ability matters; without a next layouter, any graph is
		// accepted.
		EdgeLayouter e = getNext();
		return e == null || e.canLayout(graph);
	}

	public void doLayout(LayoutGraph graph)
	{
		this.graph = graph;
		// The next layouter runs before the empty check, so it always routes, even when there is
		// nothing to distribute.
		doLayoutNext(graph);

		if (graph.nodeCount() == 0)
		{
			return;
		}

		// Every edge contributes two ordering nodes. Its segments running upwards (start y not
		// below end y) use index edge.index(), and all others use edge.index() + edgeCount.
		int halfEdgeNumber = graph.edgeCount() * 2;

		// One byte per unordered pair of half-edges, without the diagonal. With 3 edges there are
		// 6 half-edges and 6*5/2 = 15 entries. Each entry sums pairwise votes and is held within
		// the byte range.
		byte[] adjacencyMatrix =
			new byte[halfEdgeNumber * (halfEdgeNumber - 1) / 2];

		// touchesPort reads pass as the port offset argument. It is 0 for the direct calls and 3
		// while a stage group runs the inner layouters.
		pass = 0;
		//first determine an overall order for the distribution
		buildAdjacency(graph, adjacencyMatrix);

		// Votes from this run and from the run inside the stage group add up in the same matrix
		// before computeRanks reads it.
		LayoutStageGroup g = new LayoutStageGroup((byte) 3);
		g.setNext(new EdgeLayouter()
		{
			public boolean canLayout(LayoutGraph graph)
			{
				return true;
			}

			public void doLayout(LayoutGraph graph)
			{
				pass = 3;
				buildAdjacency(graph, adjacencyMatrix);
			}
		});
		g.doLayout(graph);

		computeRanks(adjacencyMatrix);

		// reversed picks the grid offset in solveSegmentPositions: lowerLimit for the direct pass,
		// upperLimit for the pass run by the second stage group.
		reversed = true;

		//now determine actual positions for the segments
		pass = 0;
		assignPositions(graph);

		g = new LayoutStageGroup((byte) 3);

		reversed = false;
		g.setNext(new EdgeLayouter()
		{
			public boolean canLayout(LayoutGraph graph)
			{
				return true;
			}

			public void doLayout(LayoutGraph graph)
			{
				pass = 3;
				assignPositions(graph);
			}
		});
		g.doLayout(graph);
	}

	private void buildAdjacency(LayoutGraph g, byte[] adjacencyMatrix)
	{
		List sweepItems = createSegments(g);
		sweepItems.addAll(createNodeEvents(g));
		Collections.sort(sweepItems);

		addSweepConstraints(sweepItems, adjacencyMatrix);
	}

	private void assignPositions(LayoutGraph g)
	{
		List sweepItems = createSegments(g);
		sweepItems.addAll(createNodeEvents(g));
		Collections.sort(sweepItems);

		placeSegments(sweepItems);
	}

	private void placeSegments(List events)
	{
		List verticalSegments = new ArrayList();
		double lastx = -Double.MAX_VALUE;
		IntervalSet occupiedY = new IntervalSet(-Double.MAX_VALUE);

		int i = 0;

		for (; i < events.size(); i++)
		{
			SweepEvent event = (SweepEvent) events.get(i);

			byte type = event.getType();

			if (type == SweepEvent.SEGMENT)
			{
				// Distance is measured from lastx, the x of the group's first segment, not from
				// the previous segment. Segments at x 0, 4 and 8 form the groups {0, 4} and {8}.
				if (Math.abs(event.getCoordinate() - lastx) < SEGMENT_SPACING)
				{
					verticalSegments.add(event);
				}
				else
				{
					if (verticalSegments.size() > 0)
					{
						// A node side closes the current group, so a group never spans a node
						// border. flushGroup empties the list.
						flushGroup(verticalSegments, occupiedY, i, events);
					}

					verticalSegments.add(event);
					lastx = event.getCoordinate();
				}
			}
			else if (type == SweepEvent.WEST)
			{
				if (verticalSegments.size() > 0)
				{
					flushGroup(verticalSegments, occupiedY, i, events);
				}

				NodeEvent n = (NodeEvent) event;
				// The left side of a node is entered widened by EDGE_MARGIN at both ends, while
				// its right side below is entered at its exact height.
				occupiedY.putMax(n.getSegment()
												.getStart()
												.getY() -
					EDGE_MARGIN,
					n.getSegment().getEnd().getY() +
					EDGE_MARGIN, event.getCoordinate());
			}
			else if (type == SweepEvent.EAST)
			{
				if (verticalSegments.size() > 0)
				{
					flushGroup(verticalSegments, occupiedY, i, events);
				}

				//update the occupied IntervalSet
				NodeEvent n = (NodeEvent) event;
				occupiedY.putMax(n.getSegment()
												.getStart()
												.getY(),
					n.getSegment().getEnd().getY(), event.getCoordinate());
			}
		}

		//it might happen that there are segments left which have not been
		//placed yet
		flushGroup(verticalSegments, occupiedY, events.size(), events);
	}

	private void addSweepConstraints(List events, byte[] adjacencyMatrix)
	{
		List verticalSegments = new ArrayList();
		double lastx = -Double.MAX_VALUE;

		for (int i = 0; i < events.size(); i++)
		{
			SweepEvent event = (SweepEvent) events.get(i);

			byte type = event.getType();

			if (type == SweepEvent.SEGMENT)
			{
				// Same grouping rule as in placeSegments. Only groups of at least two segments can
				// yield pair votes.
				if (Math.abs(event.getCoordinate() - lastx) < SEGMENT_SPACING)
				{
					verticalSegments.add(event);
				}
				else
				{
					if (verticalSegments.size() > 1)
					{
						addOverlapConstraints(verticalSegments, adjacencyMatrix);
					}
					verticalSegments.clear();
					verticalSegments.add(event);
					lastx = event.getCoordinate();
				}
			}
			else if (type == SweepEvent.WEST)
			{
				if (verticalSegments.size() > 1)
				{
					addOverlapConstraints(verticalSegments, adjacencyMatrix);
				}
				verticalSegments.clear();
			}
			else if (type == SweepEvent.EAST)
			{
				if (verticalSegments.size() > 1)
				{
					addOverlapConstraints(verticalSegments, adjacencyMatrix);
				}

				verticalSegments.clear();
			}
		}

		//cover the case of segments at the far right of the layout
		if (verticalSegments.size() > 1)
		{
			addOverlapConstraints(verticalSegments, adjacencyMatrix);
		}
		verticalSegments.clear();
	}

	private void computeRanks(byte[] adjacencyMatrix)
	{
		Graph g = new Graph();
		Node[] nodes = new Node[graph.edgeCount() * 2];

		for (int i = 0; i < graph.edgeCount() * 2; ++i)
		{
			nodes[i] = g.createNode();
		}

		for (int i = 1; i < graph.edgeCount() * 2; ++i)
		{
			for (int j = 0; j < i; ++j)
			{
				byte rel = adjacencyMatrix[i * (i - 1) / 2 + j];

				// A positive entry means the larger index comes first and becomes an edge from i
				// to j. A negative entry reverses that edge, and zero adds no edge.
				if (rel > 0)
				{
					g.createEdge(nodes[i], nodes[j]);
				}
				else if (rel < 0)
				{
					g.createEdge(nodes[j], nodes[i]);
				}
			}
		}

		//We have a directed graph that may contain cycles now.
		//First get rid of these ...
		int[] rank = new int[g.nodeCount()];
		boolean cycles = true;
		// Node i and node i ± gs are the two halves of the same layout edge.
		int gs = g.nodeCount() / 2;

		while (cycles)
		{
			cycles = false;
			GraphAlgorithms.rankNodes(g, rank);

			for (EdgeCursor ec = g.edges(); ec.ok(); ec.next())
			{
				Edge e = ec.edge();
				int s = e.source().index();
				int t = e.target().index();

				// An edge against the current ranking is removed together with the edge between
				// the two partner halves, so both directions of a layout edge lose the same order.
				// The loop breaks after one removal and ranks again, because the cursor runs over
				// the edges just changed.
				if (rank[s] < rank[t])
				{
					int is = (s >= gs) ? (s - gs) : (s + gs);
					int it = (t >= gs) ? (t - gs) : (t + gs);
					g.removeEdge(e);
					g.removeEdge(nodes[it].getEdgeTo(nodes[is]));
					cycles = true;

					break;
				}
			}
		}

		//compute ranks using a topological sort
		NodeQueue nq = new GraphNodeQueue(g);
		int maxRank = 1;
		int[] remainingIncoming = new int[g.nodeCount()];

		//initialize ranks for sorting
		for (int i = 0; i < rank.length; ++i)
		{
			rank[i] = 0;
		}

		for (int i = 0; i < nodes.length; ++i)
		{
			Node n = nodes[i];

			// A source whose partner half already has a rank is queued with the negated value, so
			// both halves of an edge are sorted close together. Any other source gets the next
			// fresh rank.
			if (n.inDegree() == 0)
			{
				//find matching node on other side
				int is = (i < gs) ? (i + gs) : (i - gs);
				//if that one is already ranked we put us in the negative
				//levels
				if (rank[is] != 0)
				{
					rank[i] = -rank[is];
					nq.add(n, rank[i]);
				}
				else
				{
					rank[i] = maxRank;
					nq.add(n, maxRank++);
				}
			}
			else
			{
				remainingIncoming[i] = n.inDegree();
			}
		}

		int curRank = 1;

		while (!nq.isEmpty())
		{
			Node n = nq.removeMin();
			// The queue priority only decides the pop order. The stored rank is overwritten with
			// the pop position, starting at 1.
			rank[n.index()] = curRank++;

			for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge())
			{
				Node t = e.target();
				int newDeg = remainingIncoming[t.index()];
				--remainingIncoming[t.index()];

				// newDeg holds the count before the decrement, so a value of 1 means the last
				// incoming edge was just consumed and the target is ready.
				if (newDeg == 1)
				{
					Node t2 = (t.index() < gs) ? nodes[t.index() + gs]
												 : nodes[t.index() -
						gs];

					if (rank[t2.index()] != 0)
					{
						nq.add(t, -rank[t2.index()]);
					}
					else
					{
						rank[t.index()] = maxRank;
						nq.add(t, maxRank++);
					}
				}
			}
		}

		//make ranks negative
		for (int i = 0; i < rank.length; ++i)
		{
			// After negation the first popped node has rank -1 and later nodes get smaller values.
			// The comparator subtracts ranks; they stay within the node count and cannot overflow.
			rank[i] = -rank[i];
		}

		// The first edgeCount ranks belong to the upward halves and go to leftRanks; the rest go
		// to rightRanks.
		leftRanks = new int[graph.edgeCount()];
		rightRanks = new int[graph.edgeCount()];
		System.arraycopy(rank, 0, leftRanks, 0, leftRanks.length);
		System.arraycopy(rank, leftRanks.length, rightRanks, 0,
			rightRanks.length);
	}

	private DataMap createEdgeFilter(LayoutGraph g)
	{
		DataMap dp = g.getDataMap(edgeSelectionKey);

		// Without a data map under the selection key, every edge is selected.
		if (dp == null)
		{
			dp = new DataProvider()
			{
				public Object get(Object key)
				{
					return Boolean.valueOf(getBool(key));
				}

				public boolean getBool(Object key)
				{
					if (key instanceof Edge)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
			};
		}

		return dp;
	}

	private void flushGroup(List verticalSegments, IntervalSet occupiedY,
													 int sweepPos, List sweepEvents)
	{
		// A lone segment is not moved; it only becomes an obstacle in occupiedY for the groups
		// swept after it.
		if (verticalSegments.size() < 2)
		{
			if (verticalSegments.size() > 0)
			{
				addSegmentInterval(occupiedY,
					(SegmentItem) verticalSegments.get(0));
			}

			verticalSegments.clear();
		}
		else
		{
			List sweepItems =
				new ArrayList(verticalSegments.size() * 2);

			for (Iterator i = verticalSegments.iterator(); i.hasNext();)
			{
				SegmentItem item = (SegmentItem) i.next();

				// Locked segments keep their place but block the y range they cover for the
				// segments that follow.
				if (item.isLocked())
				{
					addSegmentInterval(occupiedY, item);
				}
				else
				{
					double y1 = item.getSegment().getStart().getY();
					double y2 = item.getSegment().getEnd().getY();

					if (y1 <= y2)
					{
						sweepItems.add(new EndpointEvent(
								SweepEvent.START, y1, item));
						sweepItems.add(new EndpointEvent(SweepEvent.END,
								y2, item));
					}
					else
					{
						sweepItems.add(new EndpointEvent(
								SweepEvent.START, y2, item));
						sweepItems.add(new EndpointEvent(SweepEvent.END,
								y1, item));
					}
				}
			}

			Collections.sort(sweepItems);

			int activeCount = 0;
			double segmentStart = 0.0d;
			double segmentEnd = 0.0d;
			List activeSegments = new ArrayList();

			for (Iterator i = sweepItems.iterator(); i.hasNext();)
			{
				EndpointEvent event = (EndpointEvent) i.next();

				if (event.getType() == SweepEvent.START)
				{
					// A cluster is a maximal run of y-overlapping segments. It closes when
					// activeCount drops back to 0.
					if (activeCount == 0)
					{
						segmentStart = event.getCoordinate();
						segmentEnd = event.getCoordinate();
					}
					else
					{
						segmentStart = Math.min(event.getCoordinate(),
								segmentStart);
					}

					activeSegments.add(event.getSegment());
					activeCount++;
				}
				else
				{
					activeCount--;
					segmentEnd = Math.max(event.getCoordinate(), segmentEnd);

					if (activeCount == 0)
					{
						// Only clusters of two or more segments are solved. Obstacles are searched
						// 10 beyond the cluster's y range at both ends.
						if (activeSegments.size() > 1)
						{
							solveSegmentPositions(activeSegments, occupiedY,
								//find out how to rearrange the vertical
								//segments around the occupied IntervalSet
								computeGapIntervals(sweepPos, sweepEvents,
									activeSegments,
									segmentStart - 10.0,
									segmentEnd + 10.0));
						}

						activeSegments.clear();
					}
				}
			}

			verticalSegments.clear();
		}
	}

	private void addSegmentInterval(IntervalSet occupiedY, SegmentItem item)
	{
		double y1 = item.getSegment().getStart().getY();
		double y2 = item.getSegment().getEnd().getY();
		occupiedY.putMax(Math.min(y1, y2), Math.max(y1, y2),
			item.getSegment().getStart().getX());
	}

	private void addOverlapConstraints(List verticalSegments,
																			byte[] adjacencyMatrix)
	{
		List sweepItems = new ArrayList(verticalSegments.size() * 2);

		for (Iterator i = verticalSegments.iterator(); i.hasNext();)
		{
			SegmentItem item = (SegmentItem) i.next();

			if (item.isLocked())
			{
				continue;
			}

			double y1 = item.getSegment().getStart().getY();
			double y2 = item.getSegment().getEnd().getY();

			if (y1 <= y2)
			{
				sweepItems.add(new EndpointEvent(SweepEvent.START, y1, item));
				sweepItems.add(new EndpointEvent(SweepEvent.END, y2, item));
			}
			else
			{
				sweepItems.add(new EndpointEvent(SweepEvent.START, y2, item));
				sweepItems.add(new EndpointEvent(SweepEvent.END, y1, item));
			}
		}

		Collections.sort(sweepItems);

		int activeCount = 0;
		double segmentStart = 0.0d;
		double segmentEnd = 0.0d;
		List activeSegments = new ArrayList();

		for (Iterator i = sweepItems.iterator(); i.hasNext();)
		{
			EndpointEvent event = (EndpointEvent) i.next();

			if (event.getType() == SweepEvent.START)
			{
				if (activeCount == 0)
				{
					segmentStart = event.getCoordinate();
				}
				else
				{
					segmentStart = Math.min(event.getCoordinate(), segmentStart);
				}

				activeSegments.add(event.getSegment());
				activeCount++;
			}
			else
			{
				activeCount--;
				segmentEnd = Math.max(event.getCoordinate(), segmentEnd);

				if (activeCount == 0)
				{
					if (activeSegments.size() > 1)
					{
						addPairwiseConstraints(activeSegments, adjacencyMatrix);
					}

					activeSegments.clear();
				}
			}
		}
	}

	private IntervalSet computeGapIntervals(int sweepPos, List sweepEvents,
																				List activeSegments, double segStart,
																				double segEnd)
	{
		int intervalNum = activeSegments.size();
		double hardDeadline = -Double.MAX_VALUE;

		//see to it that the segments don't get pushed to the
		//right beyond adjacent nodes
		for (Iterator j = activeSegments.iterator(); j.hasNext();)
		{
			SegmentItem s = (SegmentItem) j.next();
			Edge m = s.getEdge();

			// For a segment starting at its path's first point, the scan may run up to 1 past the
			// right border of the edge's source node.
			if (s.isAtStart())
			{
				NodeBox nb =
					((LayoutGraph) m.getGraph()).getNodeLayout(m.source());
				hardDeadline = Math.max(hardDeadline,
						nb.getX() + nb.getWidth() + 1.0);
			}

			if (s.isAtEnd())
			{
				NodeBox nb =
					((LayoutGraph) m.getGraph()).getNodeLayout(m.target());
				hardDeadline = Math.max(hardDeadline,
						nb.getX() + nb.getWidth() + 1.0);
			}
		}

		//look for free x-intervals in which the vertical segments could fit
		IntervalSet freeXIntervals = new IntervalSet(Double.MAX_VALUE);
		// Without such a limit, the scan stops at the last event before the group plus room for
		// each segment and one more spacing. An event at x 100, 3 segments and spacing 10 give
		// 140.
		double softDeadline =
			((SweepEvent) sweepEvents.get(sweepPos - 1)).getCoordinate() +
			(double) (intervalNum + 1) * getSpacing();
		double curx = softDeadline;

		for (int i = sweepPos; i < sweepEvents.size(); i++)
		{
			SweepEvent event = (SweepEvent) sweepEvents.get(i);
			curx = event.getCoordinate();

			//stop when we reach the hard limit, or the soft one if there is none
			if (hardDeadline > -Double.MAX_VALUE)
			{
				if (curx > hardDeadline)
				{
					break;
				}
			}
			else
			{
				if (curx > softDeadline)
				{
					break;
				}
			}

			byte type = event.getType();

			// Other segments are not obstacles here; only node sides bound the free room.
			if (type == SweepEvent.SEGMENT)
			{
				continue;
			}
			else if (type == SweepEvent.WEST)
			{
				//intersect the Y interval [segStart, segEnd] with
				//[y1,y2] and store the new interval if it is non-empty
				NodeEvent n = (NodeEvent) event;
				double y1 = n.getSegment().getStart().getY();
				double y2 = n.getSegment().getEnd().getY();

				if ((y2 > segStart) && (y1 < segEnd))
				{
					freeXIntervals.putMin(Math.max(segStart, y1),
						Math.min(y2, segEnd), event.getCoordinate());
				}

				continue;
			}
			else if (type == SweepEvent.EAST)
			{
				//add margin to each occupied y-interval for the horizontal
				//edges to keep some distance
				NodeEvent n = (NodeEvent) event;
				double y1 = n.getSegment().getStart().getY() -
					1.0 *
					EDGE_MARGIN;
				double y2 = n.getSegment().getEnd().getY() +
					1.0 *
					EDGE_MARGIN;

				if ((y2 > segStart) && (y1 < segEnd))
				{
					freeXIntervals.putMin(Math.max(y1, segStart),
						Math.min(y2, segEnd), event.getCoordinate());
				}
			}
		}

		// The x where the scan stopped is entered over the cluster's y range widened by 20 at each
		// end.
		freeXIntervals.putMin(segStart - 20.0, segEnd + 20.0, curx);

		return freeXIntervals;
	}

	/**
	 * Places one cluster between two contours. occupiedY is built from everything swept so far and
	 * feeds the solver's upper contour. freeXIntervals comes from node sides at or after the
	 * cluster and feeds the mirrored lower contour. Segments stay unchanged unless the final
	 * spread is within EPSILON; positions found are written into the bend lists and into
	 * occupiedY.
	 */
	private void solveSegmentPositions(List g,
																				IntervalSet occupiedY,
																				IntervalSet freeXIntervals)
	{
		//we merely call an external solver for spatial orderings
		SegmentSolver solver = new SegmentSolver();

		//mark unused segments
		solver.setFallbackPosition(Double.NaN);

		solver.setSegmentComparator(segmentComparator);

		// Grid step and offset survive solver.reset(), so they are set once here. The step then
		// changes only between outer rounds.
		if (compactSegments)
		{
			solver.setGridStep(maxOffset);
			solver.setGridOffset(reversed ? lowerLimit : upperLimit);
		}

		double gridStep = maxOffset;
		int solverIterations = 0;
		int gridIterations = 0;

		do
		{
			double spacing = getSpacing();

			do
			{
				solver.reset();

				for (Iterator i = g.iterator(); i.hasNext();)
				{
					SegmentItem item = (SegmentItem) i.next();
					LineSegment node = item.getSegment();

					// The solver lock flag comes from isPinned(), not from the item's own locked
					// flag. Items locked that way were already entered into occupiedY by
					// flushGroup.
					solver.addLockedSegment(item, 0.0d, spacing,
						node.getStart().getY(),
						item.isBackwardPreferred(),
						node.getEnd().getY(),
						item.isForwardPreferred(),
						item.isPinned());
				}

				//and add the bounding contours
				solver.setLeftBounds(freeXIntervals);

				solver.setRightBounds(occupiedY);

				//solve the thing
				solver.solveBidirectional();

				//if the segments could not be placed, decrease the segment
				//spacing and try again
				spacing -= solver.getMaxSpread() / (double) (g.size() + 1);
				++solverIterations;
			}
			// Spacing shrinks by the spread shared among segments and gaps: a spread of 6 with 2
			// segments lowers it by 2. The counter is not reset per grid step, so there are at
			// most 21 solver runs in total. The loop also stops once spacing falls to 0.1.
			while (iterateSpacing && (solver.getMaxSpread() > EPSILON) &&
					 (spacing > 1.0e-1) &&
					 (solverIterations <= 20));

			// With maxOffset 10 the steps tried are 10, 5, 2.5 and 1.25; halving to 0.625 ends the
			// loop. Rounds repeat only when compactSegments and retryOnFailure are both set.
			gridStep /= 2.0;
			solver.setGridStep(gridStep);
		}
		while (compactSegments && retryOnFailure &&
				 (solver.getMaxSpread() > 0.0) && (gridStep >= 1.0) &&
				 (gridIterations <= 20));

		//do not route edges whose segments we could not resolve
		if (solver.getMaxSpread() > EPSILON)
		{
			return;
		}

		//we have our bendlists -> we update the new values
		for (Iterator i = g.iterator(); i.hasNext();)
		{
			final SegmentItem item = (SegmentItem) i.next();
			// The fallback is NaN, so segments the solver skipped as too short keep their old
			// bends.
			double p = solver.getPosition(item);
			Edge e = item.getEdge();

			if (!item.isLocked())
			{
				if (!Double.isNaN(p))
				{
					Chain l =
						((LayoutGraph) e.getGraph()).getPathList(e);
					// Segment i runs from point i to point i+1. Both points take the new x and
					// keep their y.
					ChainNode tmpc = l.getCell(item.getIndex());
					Corner c1 = (Corner) tmpc.getInfo();
					ChainNode tmpc2 = l.getCell(item.getIndex() + 1);

					Corner c2 = (Corner) tmpc2.getInfo();
					Corner cn1 = new Corner(p, c1.y);
					Corner cn2 = new Corner(p, c2.y);
					double y1 = Math.min(cn1.y, cn2.y);
					double y2 = Math.max(cn1.y, cn2.y);

					// The stored interval is shrunk by 1 at each end only when it is longer than
					// 2*EDGE_MARGIN. For example, y 0..10 is stored as 1..9, while y 0..3 is
					// stored unchanged.
					if (y1 + EDGE_MARGIN < y2 - EDGE_MARGIN)
					{
						y1 += 1.0;
						y2 -= 1.0;
					}

					occupiedY.put(y1, y2, p);
					tmpc.setElement(cn1);
					tmpc2.setElement(cn2);

					graph.setBendsFromList(e, l);
				}
			}
		}

		solver.reset();
	}

	private void addPairwiseConstraints(List segmentItems,
																			 byte[] adjacencyMatrix)
	{
		// This solver only turns the items into typed SolverSegments for SegmentOrder. Nothing is
		// solved, so the spacing of 10 does not affect the votes.
		SegmentSolver solver = new SegmentSolver();
		SegmentSolver.SolverSegment[] segments =
			new SegmentSolver.SolverSegment[segmentItems.size()];
		int i = 0;

		for (Iterator j = segmentItems.iterator(); j.hasNext(); i++)
		{
			final SegmentItem item = (SegmentItem) j.next();
			LineSegment node = item.getSegment();
			segments[i] = solver.registerSegment(item, 0.0d, 10.0,
					node.getStart().getY(),
					item.isBackwardPreferred(),
					node.getEnd().getY(),
					item.isForwardPreferred());
		}

		// There is no fallback comparator, so segments with identical extents compare as 0 and add
		// no vote.
		Comparator segmentComparator = new SegmentSolver.SegmentOrder(null);

		//get pairwise orderings and store them in the ordering matrix
		int halfEdgeNum = graph.edgeCount();

		for (i = 0; i < segments.length; ++i)
		{
			SegmentSolver.SolverSegment s1 = segments[i];

			for (int j = i + 1; j < segments.length; ++j)
			{
				SegmentSolver.SolverSegment s2 = segments[j];
				int s1x = ((SegmentItem) s1.getKey()).edge.index();
				int s2x = ((SegmentItem) s2.getKey()).edge.index();

				// Segments of the same edge are not ordered against each other. With equal
				// direction they would map to the same half-edge index, which has no matrix cell.
				if (s1x == s2x)
				{
					continue;
				}

				int s2s1 = segmentComparator.compare(s1, s2);
				LineSegment n1 = ((SegmentItem) s1.getKey()).getSegment();
				boolean s1b = n1.getStart().getY() >= n1.getEnd().getY();
				LineSegment n2 = ((SegmentItem) s2.getKey()).getSegment();
				boolean s2b = n2.getStart().getY() >= n2.getEnd().getY();

				if ((s1.type == SegmentSolver.SolverSegment.NONE) &&
						(s2.type == SegmentSolver.SolverSegment.NONE))
				{
					s2s1 = -s2s1;
				}

				//enter into matrix
				updateAdjacency(s1x, s2x, s1b, s2b, halfEdgeNum, s2s1,
					adjacencyMatrix);
				//also insert into matrix for reverse edges, but the
				//segments' pairwise order has to be inversed
				updateAdjacency(s1x, s2x, !s1b, !s2b, halfEdgeNum, -s2s1,
					adjacencyMatrix);
			}
		}
	}

	private void updateAdjacency(int s1x, int s2x, boolean s1b, boolean s2b,
															int halfEdgeNum,
															int relation,
															byte[] adjacencyMatrix)
	{
		//if segment belongs to edge's backward component, we offset it
		//to make it belong to the reverse part
		if (s1b == false)
		{
			s1x += halfEdgeNum;
		}

		if (s2b == false)
		{
			s2x += halfEdgeNum;
		}

		//now swap indices so that the first one is the larger one
		if (s1x < s2x)
		{
			int temp = s2x;
			s2x = s1x;
			s1x = temp;
			relation = -relation;
		}

		if (relation == 0)
		{
			return;
		}

		//update the adjacency matrix; it holds the pairwise segment order
		int x = s1x, y = s2x;
		// Only the lower triangle is stored, and row x holds x entries. With x = 4 and y = 1 the
		// index is 4*3/2 + 1 = 7. The swap above guarantees x > y, so the diagonal is never
		// addressed.
		int index = (x * (x - 1) / 2) + y;

		byte val = adjacencyMatrix[index];

		// Votes are counted rather than overwritten, so a pair seen in several sweeps keeps its
		// majority direction. The bound checks stop the byte from wrapping from 127 to -128.
		if (relation > 0)
		{
			if (val < Byte.MAX_VALUE)
			{
				adjacencyMatrix[index] = (byte) (val + 1);
			}
		}
		else
		{
			if (val > Byte.MIN_VALUE)
			{
				adjacencyMatrix[index] = (byte) (val - 1);
			}
		}
	}

	private List createNodeEvents(LayoutGraph graph)
	{
		List events = new ArrayList(graph.nodeCount() * 2);

		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
		{
			Node n = nc.node();
			events.add(new NodeEvent(n, NodeEvent.RIGHT));
			events.add(new NodeEvent(n, NodeEvent.LEFT));
		}

		return events;
	}

	private List createSegments(LayoutGraph graph)
	{
		DataMap filter = createEdgeFilter(graph);
		List segments = new ArrayList();
		DataMap fixedef =
			graph.getDataMap(LayoutKeys.SOURCE_PORT_CONSTRAINTS);
		DataMap lockport =
			graph.getDataMap(LayoutKeys.TARGET_PORT_CONSTRAINTS);
		DataMap sourcePorts =
			graph.getDataMap(PortCandidate.SOURCE_CANDIDATES_KEY);
		DataMap targetPorts =
			graph.getDataMap(PortCandidate.TARGET_CANDIDATES_KEY);

		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
		{
			for (EdgeCursor ec = nc.node().outEdges();
					ec.ok(); ec.next())
			{
				Edge e = ec.edge();
				int i = 0;
				// Index of the final segment: a path of 4 points has segments 0 to 2.
				int last =
					graph.getPathVector(e).pointCount() - 2;

				for (PolylineCursor sc =
							 graph.getPathVector(e).segments();
						sc.ok(); i++, sc.next())
				{
					LineSegment s = sc.segment();
					boolean locked = false;

					// Segments of unselected edges are still collected, but locked, so they act as
					// obstacles without being moved.
					if (!filter.getBool(e))
					{
						locked = true;
					}
					else
					{
						if (skipEnds && ((i == 0) || ((i + 1) == sc.size())))
						{
							locked = true;
						}
						else
						{
							// An end segment is locked when its port has a strong constraint or
							// sits on a fixed port candidate. A one-segment path, where i is both
							// 0 and last, checks both ends.
							if (i == 0)
							{
								locked = isEdgeFixed(e, fixedef) ||
									touchesPort(graph, e, sourcePorts, true);

								if (!locked && (i == last))
								{
									locked = isEdgeFixed(e, lockport) ||
										touchesPort(graph, e, targetPorts, false);
								}
							}
							else if (i == last)
							{
								locked = isEdgeFixed(e, lockport) ||
									touchesPort(graph, e, targetPorts, false);
							}
						}
					}

					//insert only vertical segments
					if (Math.abs(s.getStart()
												.getX() -
							s.getEnd()
								.getX()) < EPSILON)
					{
						// Locking is decided before this filter, so horizontal segments only
						// advance i, and i keeps matching the point list index.
						segments.add(new SegmentItem(SweepEvent.SEGMENT, s, e, locked, i, i == 0, i == last));
					}
				}
			}
		}

		return segments;
	}

	private boolean touchesPort(LayoutGraph graph, Edge e, DataMap ports,
															 boolean source)
	{
		if (ports != null)
		{
			Collection candidates = (Collection) ports.get(e);

			if (candidates == null)
			{
				return false;
			}

			for (Iterator i = candidates.iterator(); i.hasNext();)
			{
				PortCandidate pc = (PortCandidate) i.next();

				// Only fixed candidates count; a list without fixed candidates leaves the segment
				// free.
				if (pc.isFixed())
				{
					NodeBox nb;
					Corner bend;

					if (source)
					{
						nb =
							graph.getNodeLayout(e.source());
						bend =
							graph.getPathVector(e).getSourcePoint();
					}
					else
					{
						nb =
							graph.getNodeLayout(e.target());
						bend =
							graph.getPathVector(e).lastPoint();
					}

					// The candidate point is the node center plus its offset for the current pass.
					// A 40 by 20 node at (0, 0) with offset (5, -10) gives (25, 0). The path end
					// must match that point within EPSILON.
					double px = nb.getX() + (0.5 * nb.getWidth()) +
						pc.getXOffset(pass);
					double py = nb.getY() + (0.5 * nb.getHeight()) +
						pc.getYOffset(pass);
					double bx = bend.getX();
					double by = bend.getY();

					if (Math.abs(px - bx) < EPSILON &&
							Math.abs(py - by) < EPSILON)
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	private boolean isEdgeFixed(Edge edge, DataMap fixedef)
	{
		if (fixedef != null)
		{
			PortConstraint ec = (PortConstraint) fixedef.get(edge);

			// Only strong constraints lock a segment; weak ones leave it free to move.
			if ((ec != null) && ec.isStrong())
			{
				return true;
			}
		}

		return false;
	}

	public void setEdgeSelectionKey(Object edgeSelectionKey)
	{
		this.edgeSelectionKey = edgeSelectionKey;
	}

	public Object getEdgeSelectionKey()
	{
		return edgeSelectionKey;
	}

	/**
	 * 	Returns whether the segment spacing is automatically reduced if necessary.
	 */
	public boolean getIterateSpacing()
	{
		return iterateSpacing;
	}

	/**
	 * 	Specifies whether the segment spacing is automatically reduced if necessary.
	 */
	public void setIterateSpacing(boolean iterateSpacing)
	{
		this.iterateSpacing = iterateSpacing;
	}

	/**
	 * 	Returns whether the packing will be redone with smaller grid steps if necessary.
	 */
	public boolean getRetryOnFailure()
	{
		return retryOnFailure;
	}

	/**
	 * 	Specifies whether the packing will be redone with smaller grid steps if necessary.
	 */
	public void setRetryOnFailure(boolean retryOnFailure)
	{
		this.retryOnFailure = retryOnFailure;
	}

	public boolean getCompactSegments()
	{
		return compactSegments;
	}

	public void setCompactSegments(boolean compactSegments)
	{
		this.compactSegments = compactSegments;
	}

	public double getMaxOffset()
	{
		return maxOffset;
	}

	public void setMaxOffset(double maxOffset)
	{
		this.maxOffset = maxOffset;
	}

	public void setLimits(double lowerLimit, double upperLimit)
	{
		this.lowerLimit = lowerLimit;
		this.upperLimit = upperLimit;
	}

	public double getLowerLimit()
	{
		return lowerLimit;
	}

	public double getUpperLimit()
	{
		return upperLimit;
	}

	public boolean getSkipEnds()
	{
		return skipEnds;
	}

	public void setSkipEnds(boolean skipEnds)
	{
		this.skipEnds = skipEnds;
	}

	public double getSpacing()
	{
		return spacing;
	}

	public void setSpacing(double spacing)
	{
		this.spacing = spacing;
	}

	/**
	 * Packs segments between two contours that are built from interval sets.
	 */
	static class SegmentSolver
	{
		private Map nodesByKey;
		private List forwardSegments;
		private List backwardSegments;

		private double extent;
		private double lowerBound = -Double.MAX_VALUE;
		private double infinity = Double.MAX_VALUE;
		private double defaultSpacing = 10.0d;
		private Map groupsByKey = new HashMap();
		private List groups = new ArrayList();
		private Map groupByNode = new HashMap();
		private Set keys = new HashSet();
		private IntervalSet leftBounds;
		private IntervalSet rightBounds;
		private double fallbackPosition;
		private double defaultGap = 10.0;
		private boolean skipShortSegments = true;
		private double touchTolerance = 1.0d;
		private double shortThreshold = 0.5d;
		private double maxSpread;
		private double origin;
		private Comparator segmentComparator;
		private double gridStep;
		private double gridOffset;
		private static final boolean DEBUG = false;
		private Comparator sortComparator;
		private SolverSegment[] forwardSorted;
		private SolverSegment[] backwardSorted;
		private Chain lowerProfile;
		private Chain upperProfile;
		private double minStart;
		private double maxEnd;

		/**
		 * Returns the grid step used when placing segments.
		 * @see #setGridStep(double)
		 */
		public double getGridStep()
		{
			return gridStep;
		}

		/**
		 * Specifies the grid step to use when placing segments.
		 * Positions are rounded up to a multiple of the grid step above the offset.
		 * Default is no grid.
		 * @param gridStep the distance between grid lines
		 * @see #getGridStep()
		 */
		public void setGridStep(double gridStep)
		{
			this.gridStep = gridStep;
		}

		/**
		 * Returns the grid offset used when placing segments.
		 * @see #setGridOffset(double)
		 */
		public double getGridOffset()
		{
			return gridOffset;
		}

		/**
		 * Specifies the coordinate of the grid line to start at.
		 * Essentially, this shifts the grid by the given amount.
		 * Default is no offset.
		 * @param gridOffset the coordinate of the grid line to start at
		 * @see #getGridOffset()
		 */
		public void setGridOffset(double gridOffset)
		{
			this.gridOffset = gridOffset;
		}

		public SegmentSolver()
		{
			nodesByKey = new HashMap(11);
			forwardSegments = new ArrayList(62);
			backwardSegments = new ArrayList(62);
		}

		/**
		 * Returns the comparator used to break ties when sorting segments.
		 * @see #setSegmentComparator(java.util.Comparator)
		 */
		public Comparator getSegmentComparator()
		{
			return segmentComparator;
		}

		/**
		 * Sets the comparator that is applied to the keys of segments with equal
		 * type, start and end when sorting.
		 * Default is <code>null</code> which means that no fallback sort is done.
		 * @param segmentComparator the additional comparator
		 * @see #getSegmentComparator()
		 */
		public void setSegmentComparator(Comparator segmentComparator)
		{
			this.segmentComparator = segmentComparator;
		}

		void setLowerBound(double lowerBound)
		{
			this.lowerBound = lowerBound;
		}

		/**
		 * Resets the segment solver, allowing to reuse an existing instance for multiple
		 * packings.
		 */
		public void reset()
		{
			// Grid settings, bounds, comparator, fallback and thresholds are kept across a reset.
			// extent becomes -1, so hasExtent stays false until a segment is placed above 0.
			maxSpread = 0;
			keys.clear();
			groupByNode.clear();
			groups.clear();
			groupsByKey.clear();
			nodesByKey.clear();
			forwardSegments.clear();
			backwardSegments.clear();
			origin = 0.0;
			extent = -1.0;
		}

		/**
		 * Specifies the value that {@link #getPosition(java.lang.Object)} returns for segments
		 * without a position.
		 * @param fallbackPosition the position value to return for unplaced segments
		 * @see #getFallbackPosition()
		 */
		public void setFallbackPosition(double fallbackPosition)
		{
			this.fallbackPosition = fallbackPosition;
		}

		/**
		 * Returns the value that {@link #getPosition(java.lang.Object)} returns for segments
		 * without a position.
		 * @see #setFallbackPosition(double)
		 */
		public double getFallbackPosition()
		{
			return fallbackPosition;
		}

		/**
		 * Specifies the spacing given to the contour limits built from the bounds.
		 * @see #getOrigin()
		 */
		public void setOrigin(double origin)
		{
			this.origin = origin;
		}

		/**
		 * Returns the spacing given to the contour limits built from the bounds.
		 * @see #setOrigin(double)
		 */
		public double getOrigin()
		{
			return origin;
		}

		/**
		 * Specifies the intervals from which the lower contour is initialized.
		 * @param leftBounds the bounds for the lower contour
		 * @see #getLeftBounds()
		 */
		public void setLeftBounds(IntervalSet leftBounds)
		{
			this.leftBounds = leftBounds;
		}

		/**
		 * Specifies the intervals from which the upper contour is initialized.
		 * @param rightBounds the bounds for the upper contour
		 * @see #getRightBounds()
		 */
		public void setRightBounds(IntervalSet rightBounds)
		{
			this.rightBounds = rightBounds;
		}

		/**
		 * Returns the bounds previously set via {@link #setLeftBounds(IntervalSet)}.
		 */
		public IntervalSet getLeftBounds()
		{
			return leftBounds;
		}

		/**
		 * Returns the bounds previously set via {@link #setRightBounds(IntervalSet)}.
		 */
		public IntervalSet getRightBounds()
		{
			return rightBounds;
		}

		/**
		 * Registers a new segment using the default spacing.
		 */
		public void addSegment(Object key, double start,
			boolean startFlag, double end, boolean endFlag)
		{
			registerSegment(key, 0.0, defaultSpacing, start, startFlag, end, endFlag);
		}

		/**
		 * Registers a new segment and sets its locked flag.
		 */
		public SolverSegment addLockedSegment(Object key, double width, double spacing, double start,
																									 boolean startFlag, double end, boolean endFlag, boolean locked)
		{
			// The explicit flag replaces the lock that the constructor derived from the type.
			SolverSegment sn =
				registerSegment(key, width, spacing, start, startFlag, end, endFlag);
			sn.setLockedFlag(locked);

			return sn;
		}

		/**
		 * Registers a new segment with the specified key defined by the start and end coordinates.
		 * If the start lies after the end, both are swapped together with their flags.
		 * @return a solver segment structure wrapping the segment data
		 * @see #getPosition(java.lang.Object)
		 */
		public SolverSegment registerSegment(Object key, double width, double spacing, double start,
																						boolean startFlag, double end, boolean endFlag)
		{
			SolverSegment sn;

			if (start > end)
			{
				sn = SolverSegment.createSegment(key, width, spacing, end, endFlag, start,
					startFlag);
			}
			else
			{
				sn = SolverSegment.createSegment(key, width, spacing, start, startFlag, end,
					endFlag);
			}

			nodesByKey.put(key, sn);

			// Segments that bend at neither end go into the first list, which is placed mirrored
			// against the lower contour. Every other type goes into the second list.
			if (sn.type == SolverSegment.NONE)
			{
				forwardSegments.add(sn);
			}
			else
			{
				backwardSegments.add(sn);
			}

			keys.add(key);

			return sn;
		}

		/**
		 * Registers a segment as a member of the group with the specified key, using the
		 * default spacing.
		 * Segment groups are placed as one segment covering all their members.
		 */
		public SolverSegment addSegmentToGroup(Object key, Object groupKey,
																					double start,
																					boolean startFlag, double end, boolean endFlag)
		{
			return addGroupedSegment(key, groupKey, 0.0, defaultSpacing, start, startFlag, end, endFlag);
		}

		public SolverSegment addGroupedSegment(Object key, Object groupKey, double width, double spacing,
																						double start,
																						boolean startFlag, double end, boolean endFlag)
		{
			// Grouped members are not added to the placement lists. sortSegments builds one
			// combined segment per group, keyed by the group's Chain.
			Chain l = (Chain) groupsByKey.get(groupKey);

			if (l == null)
			{
				l = new Chain();
				groupsByKey.put(groupKey, l);
				groups.add(l);
			}

			SolverSegment sn =
				SolverSegment.createSegment(key, width, spacing, start, startFlag, end, endFlag);
			l.add(sn);
			groupByNode.put(key, l);

			return sn;
		}

		/**
		 * Returns an iterator over the keys of all registered segments.
		 */
		public Iterator keyIterator()
		{
			return keys.iterator();
		}

		/**
		 * Returns whether the key object has already been used for registering a segment.
		 * @see #registerSegment(java.lang.Object, double, double, double, boolean, double, boolean)
		 */
		public boolean hasKey(Object key)
		{
			return keys.contains(key);
		}

		/**
		 * Returns whether a combined segment exists for the group with the given key.
		 * @see #addSegmentToGroup(java.lang.Object, java.lang.Object, double, boolean, double, boolean)
		 */
		public boolean isNodeRegistered(Object key)
		{
			// groupsByKey yields the group's Chain, and nodesByKey holds that Chain only after
			// buildGroupSegments. This returns false before the first sort.
			Object gid = groupsByKey.get(key);

			return ((gid != null) && nodesByKey.containsKey(gid));
		}

		/**
		 * Resolves the groups, sorts the segments and computes the contour profiles
		 * from the bounds.
		 * This is done automatically by all solvers.
		 */
		public void sortSegments()
		{
			//resolve groups
			if (groupsByKey.size() > 0)
			{
				buildGroupSegments();
			}

			forwardSorted = new SolverSegment[forwardSegments.size()];
			backwardSorted = new SolverSegment[backwardSegments.size()];
			minStart = Double.MAX_VALUE;
			maxEnd = -Double.MAX_VALUE;

			for (int i = forwardSegments.size() - 1; i >= 0; --i)
			{
				final SolverSegment segment = (SolverSegment) forwardSegments.get(i);
				maxEnd = Math.max(maxEnd, segment.end);
				minStart = Math.min(minStart, segment.start);
				forwardSorted[i] = segment;
			}

			for (int i = backwardSegments.size() - 1; i >= 0; --i)
			{
				SolverSegment segment = (SolverSegment) backwardSegments.get(i);
				maxEnd = Math.max(maxEnd, segment.end);
				minStart = Math.min(minStart, segment.start);
				backwardSorted[i] = segment;
			}

			// Each list is sorted by SegmentOrder, with the segment comparator as tie breaker.
			// minStart and maxEnd cover both lists and fix the span of the contours built next.
			sortComparator = new SegmentSolver.SegmentOrder(segmentComparator);
			Arrays.sort(forwardSorted, sortComparator);
			Arrays.sort(backwardSorted, sortComparator);

			//now compute the initial left and right profiles
			buildProfiles();
		}

		private void checkSorted(Object[] arr, Comparator c)
		{
			for (int i = 0; i < arr.length; ++i)
			{
				Object o = arr[i];

				for (int j = i; j < arr.length; ++j)
				{
					if (c.compare(o, arr[j]) > 0)
					{
						throw new InternalError("WooHaa!");
					}
				}
			}
		}

		private void buildProfiles()
		{
			//initialize profiles from the bounds
			//we extract the left region first
			lowerProfile = new Chain();

			if (leftBounds != null)
			{
				IntervalSet.IntervalNode cx = leftBounds.firstNode();

				// When the bounds begin after the first segment start, an open limit is put in
				// front, so every segment finds a limit below it.
				if (leftBounds.getPosition(cx) > minStart)
				{
					lowerProfile.addFirst(new SegmentSolver.Limit((
							minStart), -infinity, 0, origin, false));
				}

				for (cx = leftBounds.firstNode();
						cx != null; cx = leftBounds.nextNode(cx))
				{
					//retrieve the bound value and its position
					double ull = leftBounds.getValue(cx);
					double cxb = leftBounds.getPosition(cx);
					double llo;

					// An unset free interval holds Double.MAX_VALUE and becomes an open limit.
					// Other values are negated because segments are mirrored against this contour.
					// A bound at x 120 becomes height -120; a segment with spacing 10 lands at
					// -110, which is mirrored back to 110.
					if (ull == Double.MAX_VALUE)
					{
						llo = -infinity;
					}
					else
					{
						llo = -ull;
					}

					lowerProfile.add(new SegmentSolver.Limit(
							(cxb), llo, 0.0d, origin, false));
				}

				cx = leftBounds.lastNode();

				if (leftBounds.getPosition(cx) < maxEnd)
				{
					lowerProfile.add(new SegmentSolver.Limit(
							(maxEnd), -infinity, 0.0d, origin, false));
				}
			}
			else
			{
				lowerProfile.addFirst(new SegmentSolver.Limit((
						minStart), -infinity, 0, origin, false));
				lowerProfile.add(new SegmentSolver.Limit((
						maxEnd), -infinity, 0, origin, false));
			}

			//extract the right region
			upperProfile = new Chain();

			if (rightBounds != null)
			{
				IntervalSet.IntervalNode cx = rightBounds.firstNode();

				if (rightBounds.getPosition(cx) > minStart)
				{
					upperProfile.addFirst(new SegmentSolver.Limit((
							minStart), lowerBound, 0, origin, false));
				}

				for (cx = rightBounds.firstNode();
						cx != null; cx = rightBounds.nextNode(cx))
				{
					//retrieve the bound value and its position
					double ull = rightBounds.getValue(cx);
					double cxb = rightBounds.getPosition(cx);

					double lo;

					// An unset interval holds -Double.MAX_VALUE and becomes lowerBound, which is
					// also -Double.MAX_VALUE unless setLowerBound changed it.
					if (ull == -Double.MAX_VALUE)
					{
						lo = lowerBound;
					}
					else
					{
						lo = ull;
					}

					upperProfile.add(new SegmentSolver.Limit(
							(cxb), lo, 0.0d, origin, false));
				}

				cx = rightBounds.lastNode();

				if (rightBounds.getPosition(cx) < maxEnd)
				{
					upperProfile.add(new SegmentSolver.Limit(
							(maxEnd), lowerBound, 0.0d, origin, true));
				}
			}
			else
			{
				upperProfile.addFirst(new SegmentSolver.Limit((
						minStart), lowerBound, 0, origin, true));
				upperProfile.add(new SegmentSolver.Limit((
						maxEnd), lowerBound, 0, origin, true));
			}
		}

		/**
		 * Walks both profile chains and computes the negated largest overlap of
		 * their limits including the required spacing.
		 * @param c1 an overlay profile
		 * @param c2 an underlay profile
		 * @return the negated maximum overlap of both profiles
		 */
		private double computeSeparation(Chain c1, Chain c2)
		{
			ChainNode cn1 = c1.firstCell();
			ChainNode cn2 = c2.firstCell();

			double distLimit;
			double minDist = 0;
			distLimit = -Double.MAX_VALUE;

			while ((cn1 != null) && (cn2 != null))
			{
				//distance between limits of both profiles
				SegmentSolver.Limit s1 = (SegmentSolver.Limit) cn1.getInfo();
				SegmentSolver.Limit s2 = (SegmentSolver.Limit) cn2.getInfo();
				// Lower limits are stored negated, so dist is the gap between the contours. An
				// upper height of 75 against a lower bound at 80 gives dist 5; with spacing 10,
				// distLimit is 5, meaning 5 short of the spacing.
				double dist =
					-(s2.height + s2.width) - (s1.height + s1.width);

				distLimit = Math.max(distLimit,
						Math.max(s1.spacing,
							s2.spacing) - dist);

				//move forward
				if ((cn1.next() != null) && (cn2.next() != null))
				{
					if (((SegmentSolver.Limit) cn1.next()
							.getInfo()).position <
							((SegmentSolver.Limit) cn2.next()
							.getInfo()).position)
					{
						cn1 = cn1.next();
					}
					else
					{
						cn2 = cn2.next();
					}
				}
				else if (cn2.next() != null)
				{
					cn2 = cn2.next();
				}
				else if (cn1.next() != null)
				{
					cn1 = cn1.next();
				}
				else
				{
					break;
				}
			}

			//negate the factor so that a positive number means that
			//the packing is too compact
			minDist = -distLimit;

			return minDist;
		}

		/**
		 * Returns the larger of the current maximum spread and the overlap of the two
		 * profiles, or 0 if there is no overlap value.
		 * @param right a right profile
		 * @param left a left profile
		 * @return the updated spread value
		 */
		public double computeSpread(Chain right, Chain left)
		{
			double minDist = computeSeparation(right, left);
			double ms = Math.max(maxSpread, -minDist);

			if (ms == -Double.MAX_VALUE)
			{
				ms = 0.0;
			}

			return ms;
		}

		/**
		 * Executes a directed packing on the already sorted segments.
		 * If neither flag is set, the segments of the first list are placed mirrored
		 * against the lower contour; otherwise the segments of the second list whose type
		 * matches the flags are placed against the upper contour.
		 * @param forward the first direction flag
		 * @param backward the second direction flag
		 * @see #sortSegments()
		 */
		public void solveDirected(boolean forward,
			boolean backward)
		{
			if ((forward == false) && (backward == false))
			{
				//mirror the coordinates so that the contour becomes leftmost
				for (int i = 0; i < forwardSorted.length; i++)
				{
					SolverSegment seg = forwardSorted[i];
					//save old low/high values
					double l = seg.getLow();
					double h = seg.getHigh();
					//and assign to the others
					seg.setHigh(-l);
					seg.setLow(-h);
					placeSegment(lowerProfile, seg, 0.0, false);
					//mirror the position back to its correct side
					seg.setPosition(-seg.position);
					//restore low/high values
					seg.setLow(l);
					seg.setHigh(h);
				}
			}
			else
			{
				byte maxType =
					(forward ?
					 (backward ? SolverSegment.BOTH : SolverSegment.BACKWARD) :
					 (backward ? SolverSegment.FORWARD : SolverSegment.NONE));

				for (int i = 0; i < backwardSorted.length; i++)
				{
					if (backwardSorted[i].type == maxType)
					{
						placeSegment(upperProfile, backwardSorted[i],
							0.0d, false);
					}
				}
			}
		}

		/**
		 * Sorts and places all segments, the first list mirrored against the lower contour
		 * and the second list against the upper contour, and updates the maximum spread.
		 */
		public void solveForward()
		{
			sortSegments();

			for (int i = 0; i < forwardSorted.length; i++)
			{
				SolverSegment seg = forwardSorted[i];
				//save old low/high values
				double l = seg.getLow();
				double h = seg.getHigh();
				//and assign to the others
				seg.setHigh(-l);
				seg.setLow(-h);
				placeSegment(lowerProfile, seg, 0.0d,
					false);
				//mirror the position back to its correct side
				seg.setPosition(-seg.position);
				//restore low/high values
				seg.setLow(l);
				seg.setHigh(h);
			}

			for (int i = 0; i < backwardSorted.length; i++)
			{
				SolverSegment seg = backwardSorted[i];
				placeSegment(upperProfile, seg, 0.0d, false);
			}

			maxSpread = Math.max(maxSpread,
					computeSpread(upperProfile, lowerProfile));
		}

		/**
		 * Executes a bidirectional packing on the segments: unlocked segments are placed
		 * first, then the locked ones against copies of both contours.
		 * @see #sortSegments()
		 * @see #getPosition(java.lang.Object)
		 */
		public void solveBidirectional()
		{
			sortSegments();

			//first place the unlocked segments of the first list mirrored
			for (int i = 0; i < forwardSorted.length; i++)
			{
				SolverSegment seg = forwardSorted[i];

				if (!seg.isLocked())
				{
					//mirror the coordinates so that the contour becomes leftmost
					//save old low/high values
					double l = seg.getLow();
					double h = seg.getHigh();
					//and assign to the others
					seg.setHigh(-l);
					seg.setLow(-h);
					placeSegment(lowerProfile, seg, 0.0d, false);
					//mirror the position back to its correct side
					seg.setPosition(-seg.getPosition());
					//restore low/high values
					seg.setLow(l);
					seg.setHigh(h);
				}
			}

			for (int i = 0; i < backwardSorted.length; i++)
			{
				final SolverSegment seg = backwardSorted[i];

				if (seg.type == SolverSegment.BOTH && !seg.isLocked())
				{
					placeSegment(upperProfile, seg, 0.0d, false);
				}
			}

			//save the current state of these profiles before laying out
			//the locked segments
			Chain lowerProfile1 = cloneProfile(lowerProfile);
			Chain upperProfile1 = cloneProfile(upperProfile);

			// Locked segments go onto the copied upper contour first. The spread against the
			// unchanged lower contour is taken before they are placed again, mirrored.
			for (int i = 0; i < backwardSorted.length; i++)
			{
				SolverSegment seg = backwardSorted[i];

				if (seg.isLocked())
				{
					placeSegment(upperProfile1, seg, 0.0d,
						false);
				}
			}

			//place the locked segments of the first list in inverse order
			for (int i = forwardSorted.length - 1; i >= 0; i--)
			{
				SolverSegment seg = forwardSorted[i];

				if (seg.isLocked())
				{
					placeSegment(upperProfile1, seg, 0.0d,
						false);
				}
			}

			maxSpread = Math.max(maxSpread,
					computeSpread(upperProfile1, lowerProfile));

			//now place the locked segments mirrored against the saved lower profile
			for (int i = 0; i < forwardSorted.length; i++)
			{
				SolverSegment seg = forwardSorted[i];

				if (seg.isLocked())
				{
					//save old low/high values
					double l = seg.getLow();
					double h = seg.getHigh();
					//and assign to the others
					seg.setHigh(-l);
					seg.setLow(-h);

					// oldp is the position from the upper placement. If it was 40 and the mirrored
					// placement gives 60, the segment ends at 50.
					double oldp = seg.getPosition();
					placeSegment(lowerProfile1, seg, oldp, true);
					//mirror the position back to its correct side
					seg.setPosition(-seg.getPosition());
					//use the middle of the new and the previous position
					seg.setPosition((seg.position + oldp) * 0.5);
					//restore low/high values
					seg.setLow(l);
					seg.setHigh(h);
				}
			}

			for (int i = backwardSorted.length - 1; i >= 0; i--)
			{
				SolverSegment seg = backwardSorted[i];

				if (seg.isLocked())
				{
					double l = seg.getLow();
					double h = seg.getHigh();
					seg.setHigh(-l);
					seg.setLow(-h);

					double oldp = seg.getPosition();
					placeSegment(lowerProfile1, seg, oldp, true);
					//mirror the position back to its correct side
					seg.setPosition(-seg.getPosition());
					//use the middle of the new and the previous position
					seg.setPosition((seg.getPosition() + oldp) * 0.5);
					//restore low/high values
					seg.setLow(l);
					seg.setHigh(h);
				}
			}

			//now, merely compute the spread
			maxSpread = Math.max(maxSpread,
					computeSpread(upperProfile, lowerProfile1));
		}

		//utility method for cloning profiles
		private Chain cloneProfile(Chain c)
		{
			Chain nc = new Chain(c);

			for (ChainNode cn = nc.firstCell(); cn != null; cn = cn.next())
			{
				// Each Limit is cloned, so shift, which changes heights in place, does not reach
				// the other profile. Limit holds only primitive fields.
				cn.setElement(((SegmentSolver.Limit) cn.getInfo()).clone());
			}

			return nc;
		}

		/**
		 * Returns the height of the upper contour at the given position plus the
		 * spacing of the contour there.
		 * @param x the position to query the contour height for
		 * @see #upperBoundNear(double, double)
		 */
		public double getUpperBoundAt(double x)
		{
			return upperBoundNear(x, 0.0d);
		}

		/**
		 * Returns the height of the upper contour at the given position plus the
		 * larger of the contour's spacing there and the given gap.
		 * @param x the position to query the contour height for
		 * @param verticalGap the required minimum spacing
		 */
		public double upperBoundNear(double x, double verticalGap)
		{
			SegmentSolver.Limit l = findSegmentAt(upperProfile, x);

			return l.height + Math.max(l.spacing, verticalGap);
		}

		/**
		 * Returns the negated height of the lower contour at the given position plus the
		 * spacing of the contour there.
		 * @param x the position to query the contour height for
		 * @see #lowerBoundNear(double, double)
		 */
		public double lowerBoundAt(double x)
		{
			return lowerBoundNear(x, 0.0d);
		}

		/**
		 * Returns the negated height of the lower contour at the given position plus the
		 * larger of the contour's spacing there and the given gap.
		 * @param x the position to query the contour height for
		 * @param verticalGap the required minimum spacing
		 */
		public double lowerBoundNear(double x, double verticalGap)
		{
			SegmentSolver.Limit l = findSegmentAt(lowerProfile, x);

			return -(l.height + Math.max(l.spacing, verticalGap));
		}

		/**
		 * Returns the maximum height of the upper contour over the range from x to f,
		 * using l as minimum spacing, or NaN if x lies beyond the contour.
		 * @param x the start of the range
		 * @param f the end of the range
		 * @param l the minimum spacing
		 */
		public double upperRangeBound(double x, double f, double l)
		{
			return findRangeMax(upperProfile, x, f, l);
		}

		/**
		 * Returns the negated maximum height of the lower contour over the range from x to f,
		 * using l as minimum spacing.
		 * @param x the start of the range
		 * @param f the end of the range
		 * @param l the minimum spacing
		 */
		public double lowerRangeBound(double x, double f, double l)
		{
			return -findRangeMax(lowerProfile, x, f, l);
		}

		//returns the top value of the contour in the range [x, f]
		private double findRangeMax(Chain chain, double x, double f, double l)
		{
			//initialize
			Limit firstLimit = (Limit) chain.first();

			for (ChainNode c = chain.firstCell()
				.next();
				c != null;)
			{
				Limit tl = (Limit) c.getInfo();

				if (tl.position > x)
				{
					//initial bound is from the limit before x
					double top = firstLimit.height +
						Math.max(firstLimit.spacing, l);

					for (; c != null; c = c.next())
					{
						Limit limit = (Limit) c.getInfo();

						if (limit.position >= f)
						{
							break;
						}

						top = Math.max(top, limit.height +
								Math.max(tl.spacing, l));
					}

					return top;
				}

				firstLimit = tl;
				c = c.next();
			}

			// NaN when no limit lies beyond x.
			return Double.NaN;
		}

		//returns the limit of the profile whose range contains the given coordinate
		private Limit findSegmentAt(Chain chain, double x)
		{
			//initialize
			Limit firstLimit = (Limit) chain.first();

			for (ChainNode c = chain.firstCell()
				.next();
				c != null; c = c.next())
			{
				Limit tl = (Limit) c.getInfo();

				// Returns the limit whose range, from its position up to the next limit's
				// position, contains x. Returns null when x lies outside the contour.
				if ((firstLimit.position <= x) && (tl.position >= x))
				{
					return firstLimit;
				}

				firstLimit = tl;
			}

			return null;
		}

		/**
		 * Shifts the left bounds, the placed positions of the segments of the first list
		 * and the lower contour by the given amount.
		 * @param factor the amount to shift by
		 */
		public void shift(double factor)
		{
			if (factor == 0.0)
			{
				return;
			}

			if (leftBounds != null)
			{
				leftBounds.shift(factor);
			}

			for (int i = forwardSegments.size() - 1; i >= 0; --i)
			{
				final SolverSegment segment = (SolverSegment) forwardSegments.get(i);

				if (!Double.isNaN(segment.getPosition()))
				{
					segment.setPosition(segment.getPosition() + factor);
				}
			}

			// Only the left bounds, the first list's positions and the lower contour move. NaN
			// positions stay unplaced.
			for (ChainNode cn = lowerProfile.firstCell();
					cn != null; cn = cn.next())
			{
				((Limit) cn.getInfo()).height -= factor;
			}
		}

		/**
		 * Returns the maximum spread seen since the last reset.
		 */
		public double getMaxSpread()
		{
			return maxSpread;
		}

		private void buildGroupSegments()
		{
			for (int i = groups.size() - 1; i >= 0; --i)
			{
				//determine the bounds this group allows
				double start = Double.MAX_VALUE;
				double end = -Double.MAX_VALUE;
				double low = -Double.MAX_VALUE;
				double high = Double.MAX_VALUE;
				boolean startCornered = true;
				boolean endCornered = true;
				final Chain group = (Chain) groups.get(i);
				double maxSpacing = 0.0d;
				double maxWidth = 0.0d;

				for (ChainNode gn = group.firstCell();
						gn != null; gn = gn.next())
				{
					SolverSegment s = (SolverSegment) gn.getInfo();

					// The group may only move where every member may, so it takes the largest low
					// and the smallest high.
					low = Math.max(low, s.getLow());
					high = Math.min(high, s.getHigh());
					maxWidth = Math.max(maxWidth, s.halfWidth);
					maxSpacing = Math.max(maxSpacing, s.spacing);

					// Whether the group bends at an end is taken from the member reaching furthest
					// there.
					if (s.start < start)
					{
						start = s.start;
						byte t = s.getType();
						startCornered =
							((t == SolverSegment.BACKWARD) ||
							(t == SolverSegment.BOTH));
					}

					if (s.end > end)
					{
						end = s.end;
						byte t = s.getType();
						endCornered =
							((t == SolverSegment.FORWARD) ||
							(t == SolverSegment.BOTH));
					}

					// Member keys count as registered once their group is built.
					keys.add(s.getKey());
				}

				//create the combined segment and add it to the non-group collection
				SolverSegment sn =
					SolverSegment.createSegment(group, maxWidth * 2.0, maxSpacing, start,
						startCornered, end, endCornered);
				sn.setLow(low);
				sn.setHigh(high);
				nodesByKey.put(group, sn);

				if (sn.type == SolverSegment.NONE)
				{
					forwardSegments.add(sn);
				}
				else
				{
					backwardSegments.add(sn);
				}
			}
		}

		/**
		 * Returns whether a segment has been placed at a positive position since the
		 * last reset.
		 */
		public boolean hasExtent()
		{
			return extent > 0.0d;
		}

		/**
		 * Returns the placed position of the segment or group identified by the given key,
		 * or the value specified via {@link #setFallbackPosition(double)} if it has none.
		 * @param key the key of the segment
		 * @return the placed position of the segment
		 */
		public double getPosition(Object key)
		{
			final double p = getNode(key).getPosition();

			return (Double.isNaN(p)) ? fallbackPosition : p;
		}

		/**
		 * Returns the start coordinate of the segment identified by the given key.
		 * @param key the key that identifies a segment or segment group
		 */
		public double getStartOf(Object key)
		{
			SegmentSolver.SolverSegment sn = getNode(key);

			return sn.start;
		}

		/**
		 * Returns the end coordinate of the segment identified by the given key.
		 * @param key the key that identifies a segment or segment group
		 */
		public double getEndOf(Object key)
		{
			SegmentSolver.SolverSegment sn = getNode(key);

			return sn.end;
		}

		/**
		 * Returns the placed position of the segment group identified by the given key.
		 * @param key the key of the segment group
		 */
		public double getGroupPosition(Object key)
		{
			// The lookup goes through the group's Chain, which is the key buildGroupSegments used,
			// so it works only after sorting.
			Object groupId = groupsByKey.get(key);

			return getPosition(groupId);
		}

		/**
		 * Places the segment on the given contour above all limits it overlaps and
		 * inserts its start and end limits into the contour.
		 */
		private void placeSegment(Chain targetContour, SolverSegment sn,
															 double pos, boolean align)
		{
			//short segments are discarded
			if (skipShortSegments &&
					(Math.abs(sn.end - sn.start) < shortThreshold))
			{
				// getPosition turns this NaN into the fallback position.
				sn.setPosition(Double.NaN);

				return;
			}

			byte type = sn.getType();
			Limit newStartNode =
				new Limit(sn.start, 0.0, sn.halfWidth, sn.spacing,
					(type == SolverSegment.BACKWARD) ||
					(type == SolverSegment.BOTH));
			Limit newEndNode =
				new Limit(sn.end, 0.0, sn.halfWidth, sn.spacing,
					(type == SolverSegment.FORWARD) || (type == SolverSegment.BOTH));

			ChainNode node = targetContour.firstCell();
			Limit s1 = (Limit) node.getInfo();
			// A segment must reach a limit's height plus its width plus the larger of both
			// spacings. A limit at 30 with width 4 and spacing 10 against a segment spacing of 5
			// requires 44.
			double dx = s1.height + s1.width + Math.max(s1.spacing, sn.spacing);
			Limit last = s1;

			//skip the contour elements that end before the segment start
			while (sn.start - sn.halfWidth >
					 (s1.position + s1.width))
			{
				dx = s1.height + s1.width + Math.max(s1.spacing, sn.spacing);
				last = s1;
				node = node.next();
				s1 = (Limit) node.getInfo();
			}

			//find the overlapping elements up to the segment start
			//setting yNew to the maximum elevation for all of them
			double yNew = Math.max(dx, sn.getLow());

			while ((node != null) && (sn.start > s1.position))
			{
				last = s1;
				yNew = Math.max(yNew,
						s1.height + s1.width + Math.max(s1.spacing, sn.spacing));
				node = node.next();
				s1 = (Limit) node.getInfo();
			}

			//insert start node
			ChainNode newStart = targetContour.insertBefore(newStartNode, node);
			double openHeight = yNew;

			//remove the elements covered by the segment
			while (sn.end >= s1.position)
			{
				last = s1;
				yNew = Math.max(s1.height + s1.width +
						Math.max(s1.spacing, sn.spacing), yNew);
				targetContour.removeCell(node);
				node = node.next();

				if (node == null)
				{
					break;
				}

				s1 = (Limit) node.getInfo();
			}

			//regard the elements close to the segment end
			while ((node != null) && (sn.end + sn.halfWidth > s1.position -
					s1.width))
			{
				yNew = Math.max(s1.height + s1.width +
						Math.max(s1.spacing, sn.spacing), yNew);
				node = node.next();

				if (node == null)
				{
					break;
				}

				s1 = (Limit) node.getInfo();
			}

			//regard a neighbor before the start that touches it with the other flag
			if (newStart.prev() != null)
			{
				Limit cn1 = (Limit) newStart.prev()
					.getInfo();

				// A neighbor within touchTolerance before the start with the opposite bend flag
				// raises the segment to the limit in front of it.
				if (((cn1.position + touchTolerance) > sn.start) &&
						(cn1.flag != newStartNode.flag) &&
						(newStart.prev()
							.prev() != null))
				{
					Limit cn3 = (Limit) newStart.prev()
						.prev()
						.getInfo();
					yNew = Math.max(yNew, cn3.height + cn3.width +
							Math.max(cn3.spacing, sn.spacing));
				}
			}

			//same for the neighbor after the start
			if (newStart.next() != null)
			{
				Limit cn1 = (Limit) newStart.next()
					.getInfo();

				if (((cn1.position - touchTolerance) < sn.end) &&
						(cn1.flag != newEndNode.flag))
				{
					yNew = Math.max(yNew, cn1.height + cn1.width +
							Math.max(cn1.spacing, sn.spacing));
				}
			}

			if (gridStep > 0.0)
			{
				//attach the segment to the grid lines
				yNew = Math.ceil((yNew - gridOffset) / gridStep) * gridStep +
					gridOffset;

				// With align set, yNew moves one more step when the average of yNew and pos is off
				// the grid. With step 10, offset 0, yNew 30 and pos 15, the average is 22.5, so
				// the result is 40.
				if (align)
				{
					double oldPosOffset = (0.5 * (yNew + pos)) - gridOffset;

					//move on if the middle to the previous position is off the grid
					if (Math.abs((oldPosOffset % gridStep)) > 0)
					{
						yNew += gridStep;
					}
				}
			}

			// halfWidth is added after snapping, so segments with a width end up off the grid by
			// that amount.
			yNew += sn.halfWidth;

			//replace the start limit by one at the new height
			newStart.setElement(new Limit(sn.start, yNew,
					sn.halfWidth * 2.0, sn.spacing,
					(sn.type == SolverSegment.BACKWARD) ||
					(sn.type == SolverSegment.BOTH)));

			//create new limit node at end of our segment
			targetContour.insertAfter(new Limit(sn.end, last.height,
					last.width * 2.0, last.spacing,
					(sn.type == SolverSegment.BOTH) ||
					(sn.type == SolverSegment.FORWARD)), newStart);

			//assign the position to this segment
			sn.setPosition(yNew);

			//update the maximum distance if necessary
			if ((yNew - sn.getHigh()) > maxSpread)
			{
				// Spread records how far a segment had to go above its high. solveSegmentPositions
				// keeps lowering spacing or grid step while the spread exceeds EPSILON.
				maxSpread = Math.max(maxSpread, yNew - sn.getHigh());
			}

			//finally update our internal extent counter
			extent = Math.max(extent, yNew);
		}

		private SolverSegment getNode(Object key)
		{
			SolverSegment sn = (SolverSegment) nodesByKey.get(key);

			if (sn == null)
			{
				//try if it's in a group -> if it is return the segment of that group
				Object id = groupByNode.get(key);

				if (id != null)
				{
					sn = (SolverSegment) nodesByKey.get(id);
				}
				else
				{
					throw new IllegalArgumentException("No such key registered!");
				}
			}

			return sn;
		}

		/**
		 * Returns whether segments shorter than the short threshold are skipped.
		 * @see #setShortThreshold(double)
		 */
		public boolean getSkipShortSegments()
		{
			return skipShortSegments;
		}

		/**
		 * Specifies whether segments shorter than the short threshold are skipped.
		 * Default is <code>true</code>.
		 * @see #setShortThreshold(double)
		 */
		public void setSkipShortSegments(boolean skipShortSegments)
		{
			this.skipShortSegments = skipShortSegments;
		}

		/**
		 * Returns the minimum length a segment must have in order to be placed.
		 * Default is 0.5.
		 * @see #getSkipShortSegments()
		 */
		public double getShortThreshold()
		{
			return shortThreshold;
		}

		/**
		 * Sets the minimum length a segment must have in order to be placed.
		 * Default is 0.5.
		 * @see #setSkipShortSegments(boolean)
		 */
		public void setShortThreshold(double shortThreshold)
		{
			this.shortThreshold = shortThreshold;
		}

		public static class SolverSegment
		{
			//orientation of a segment towards the contours
			public final static byte BOTH = 0;
			public final static byte BACKWARD = 2;
			public final static byte FORWARD = 1;
			public final static byte NONE = 3;

			private final Object key;
			//start and end coordinate
			private final double start;
			private final double end;
			private double position;

			//half the width this segment needs
			final double halfWidth;
			//minimum spacing this segment requires
			private final double spacing;
			//lower and upper limit for the position
			private double low;
			private double high;
			private final byte type;
			private boolean locked;

			private SolverSegment(Object o, double halfWidth, double spacing, double start,
												double end, byte direction, double low, double high)
			{
				//assign upper and lower bound
				setLow(low);
				setHigh(high);
				// Stores half of the given width.
				this.halfWidth = halfWidth * 0.5;
				this.spacing = spacing;
				key = o;
				setPosition(Double.NaN);
				type = direction;
				this.start = start;
				this.end = end;

				// BOTH and NONE start unlocked, and FORWARD and BACKWARD start locked.
				// addLockedSegment can override this.
				switch (direction)
				{
					case BOTH:
					case NONE:
						setLocked(false);

						break;

					case FORWARD:
					case BACKWARD:
						setLocked(true);

						break;

					default:
						setLocked(true);
				}
			}

			public byte getType()
			{
				return type;
			}

			static SolverSegment createSegment(Object o, double halfWidth, double spacing, double start,
																	boolean startCornered, double end,
																	boolean endCornered)
			{
				return createBoundedSegment(o, halfWidth, spacing, 
					start, startCornered, end, endCornered,
					-Double.MAX_VALUE, Double.MAX_VALUE);
			}

			static SolverSegment createBoundedSegment(Object o, double halfWidth, double spacing, double start,
																					boolean startCornered, double end,
																					boolean endCornered,
																					double low, double high)
			{
				// The type follows which ends bend: both gives BOTH, start only gives BACKWARD,
				// end only gives FORWARD, neither gives NONE. When start > end, values and flags
				// swap first.
				if (start > end)
				{
					return new SolverSegment(o, halfWidth, spacing, end, start,
							endCornered ?
							(startCornered ? BOTH : BACKWARD) :
							(startCornered ? FORWARD : NONE), low, high);
				}
				else
				{
					return new SolverSegment(o, halfWidth, spacing, start, end,
							startCornered ? (endCornered ? BOTH : BACKWARD) :
							(endCornered ? FORWARD : NONE), low, high);
				}
			}

			public void setLockedFlag(boolean locked)
			{
				setLocked(locked);
			}

			public boolean isLocked()
			{
				return locked;
			}

			public Object getKey()
			{
				return key;
			}

			public double getPosition()
			{
				return position;
			}

			public void setPosition(double position)
			{
				this.position = position;
			}

			public double getLow()
			{
				return low;
			}

			public void setLow(double low)
			{
				this.low = low;
			}

			public double getHigh()
			{
				return high;
			}

			public void setHigh(double high)
			{
				this.high = high;
			}

			public void setLocked(boolean locked)
			{
				this.locked = locked;
			}
		}

		/**
		 * Orders {@link SolverSegment}s by their type and then by the nesting and
		 * position of their extents; ties are passed to the fallback comparator.
		 */
		static class SegmentOrder implements Comparator
		{
			private Comparator fallback;

			public SegmentOrder(Comparator fallback)
			{
				this.fallback = fallback;
			}

			public int compare(Object o1, Object o2)
			{
				SolverSegment s1 =
					(SolverSegment) o1;
				SolverSegment s2 =
					(SolverSegment) o2;

				byte w1 = s1.getType();
				byte w2 = s2.getType();

				// Types sort as BOTH, FORWARD, BACKWARD, NONE by their byte values, so each type
				// forms one run in the sorted array.
				if (w1 != w2)
				{
					return w1 - w2;
				}

				switch (w1)
				{
					case SolverSegment.BOTH:

						// For BOTH, a segment nested in another comes first; otherwise the earlier
						// start comes first.
						if ((s1.start == s2.start) && (s1.end == s2.end))
						{
							if (fallback != null)
							{
								return fallback.compare(s1.getKey(), s2.getKey());
							}
							else
							{
								return 0;
							}
						}
						else if ((s1.start >= s2.start) && (s1.end <= s2.end))
						{
							return -1;
						}
						else if ((s2.start >= s1.start) && (s2.end <= s1.end))
						{
							return 1;
						}
						else if (s1.start < s2.start)
						{
							return -1;
						}
						else if (s2.start < s1.start)
						{
							return 1;
						}
						else
						{
							return 0;
						}

					case SolverSegment.FORWARD:
						if ((s1.start == s2.start) && (s1.end == s2.end))
						{
							if (fallback != null)
							{
								return fallback.compare(s1.getKey(), s2.getKey());
							}
							else
							{
								return 0;
							}
						}
						else if ((s1.start > s2.start) && (s1.end < s2.end))
						{
							return 1;
						}
						else if ((s2.start > s1.start) && (s2.end < s1.end))
						{
							return -1;
						}
						else if (s2.start == s1.start)
						{
							return (s1.end < s2.end) ? -1 : 1;
						}
						else if (s2.end == s1.end)
						{
							return (s1.start < s2.start) ? -1 : 1;
						}
						else if (s1.start < s2.start)
						{
							return -1;
						}
						else if (s2.start < s1.start)
						{
							return 1;
						}
						else
						{
							return 0;
						}

					case SolverSegment.BACKWARD:
						if ((s1.start == s2.start) && (s1.end == s2.end))
						{
							if (fallback != null)
							{
								return fallback.compare(s1.getKey(), s2.getKey());
							}
							else
							{
								return 0;
							}
						}
						else if ((s1.start > s2.start) && (s1.end < s2.end))
						{
							return -1;
						}
						else if ((s2.start > s1.start) && (s2.end < s1.end))
						{
							return 1;
						}
						else if (s2.start == s1.start)
						{
							return (s1.end < s2.end) ? 1 : -1;
						}
						else if (s2.end == s1.end)
						{
							return (s1.start < s2.start) ? 1 : -1;
						}
						else if (s1.start < s2.start)
						{
							return 1;
						}
						else if (s2.start < s1.start)
						{
							return -1;
						}
						else
						{
							return 0;
						}

					case SolverSegment.NONE:

						if ((s1.start == s2.start) && (s1.end == s2.end))
						{
							if (fallback != null)
							{
								//compare the keys in reverse order
								return fallback.compare(s2.getKey(), s1.getKey());
							}
							else
							{
								return 0;
							}
						}
						else if ((s1.start >= s2.start) && (s1.end <= s2.end))
						{
							return -1;
						}
						else if ((s2.start >= s1.start) && (s2.end <= s1.end))
						{
							return 1;
						}
						else if (s1.start < s2.start)
						{
							return -1;
						}
						else if (s2.start < s1.start)
						{
							return 1;
						}
						else
						{
							return 0;
						}

					default:
						return 0;
				}
			}
		}

		private class Limit
			implements Cloneable
		{
			/**
			 * Marks whether the segment bends at this end, taken from its type. Touching limits
			 * with different flags raise placeSegment's height.
			 */
			final boolean flag;
			final double position;
			/**
			 * Height is the only mutable field, so that shift can move a profile.
			 */
			double height;
			final double width;
			//minimum spacing
			final double spacing;

			Limit(double position, double height)
			{
				this(position, height, 0, 0, true);
			}

			Limit(double position, double height, double width, double distance)
			{
				this(position, height, width, distance, true);
			}

			Limit(double position, double height, boolean f)
			{
				this(position, height, 0, 0, f);
			}

			Limit(double position, double height, double width, double spacing, boolean flag)
			{
				this.spacing = spacing;
				this.position = position;
				this.width = width;
				this.height = height;
				this.flag = flag;
			}

			public Object clone()
			{
				try
				{
					return super.clone();
				}
				catch (CloneNotSupportedException e)
				{
					throw new InternalError();
				}
			}
		}
	}

	private abstract static class SweepEvent implements Comparable
	{
		private byte type;
		private double coordinate;
		public final static byte SEGMENT = 0;
		public final static byte EAST = 1;
		public final static byte WEST = 2;
		public final static byte START = 3;
		public final static byte END = 4;

		protected SweepEvent(byte type, double coordinate)
		{
			this.type = type;
			this.coordinate = coordinate;
		}

		public void setCoordinate(double coordinate)
		{
			this.coordinate = coordinate;
		}

		public void setType(byte type)
		{
			this.type = type;
		}

		public int compareTo(Object o)
		{
			SweepEvent oxe = (SweepEvent) o;
			double obx = oxe.getCoordinate();
			double diff = coordinate - obx;

			if (diff > 0)
			{
				return 1;
			}
			else if (diff < 0)
			{
				return -1;
			}
			else
			{
				// At equal x the order is EAST, then SEGMENT, then WEST. A segment lying exactly
				// on a node border is swept after the node's right side has been entered and
				// before its left side ends the group.
				switch (getType())
				{
					case SEGMENT:

						switch (oxe.getType())
						{
							case SEGMENT:
								return 0;

							case EAST:
								return 1;

							case WEST:
								return -1;

							default:
								return 0;
						}

					case EAST:

						switch (oxe.getType())
						{
							case SEGMENT:
								return -1;

							case EAST:
								return 0;

							case WEST:
								return -1;

							default:
								return 0;
						}

					case WEST:

						switch (oxe.getType())
						{
							case SEGMENT:
								return 1;

							case EAST:
								return 1;

							case WEST:
								return 0;

							default:
								return 0;
						}

					default:
						return 0;
				}
			}
		}

		public double getCoordinate()
		{
			return coordinate;
		}

		public byte getType()
		{
			return type;
		}
	}

	private static class SegmentItem extends SegmentDistributor.SweepEvent
	{
		private LineSegment segment;
		private Edge edge;
		private boolean locked;
		private int index;
		private final boolean atStart;
		private final boolean atEnd;

		public SegmentItem(byte type, LineSegment segment, Edge edge, boolean locked,
								 int index, boolean atStart, boolean atEnd)
		{
			// The sweep coordinate is the segment's x. Only vertical segments become items, so
			// start and end share it.
			super(type, segment.getStart().getX());
			this.segment = segment;
			this.edge = edge;
			this.locked = locked;
			this.index = index;
			this.atStart = atStart;
			this.atEnd = atEnd;
		}

		public LineSegment getSegment()
		{
			return segment;
		}

		private boolean hasPrevious()
		{
			return getIndex() > 0;
		}

		/**
		 * 	Returns whether the previous point does not lie right of the segment.
		 */
		public boolean isBackwardPreferred()
		{
			Chain l =
				((LayoutGraph) getEdge().getGraph()).getPathList(edge);

			if (hasPrevious())
			{
				Corner previousX =
					(Corner) l.getCell(getIndex() - 1).getInfo();
				Corner axis =
					(Corner) l.getCell(getIndex()).getInfo();

				// Equal x counts as backward preferred.
				return previousX.getX() <= axis.getX();
			}
			else
			{
				// The two preference methods call each other only in branches where the other
				// returns directly, so they never recurse in a loop. Without a previous point the
				// next one decides, and vice versa.
				return !hasNext() || isForwardPreferred();
			}
		}

		private boolean hasNext()
		{
			Chain l =
				((LayoutGraph) getEdge().getGraph()).getPathList(edge);

			// The list has size - 1 segments; the last one, at index size - 2, has no next.
			return getIndex() < (l.size() - 2);
		}

		/**
		 * 	Returns whether the point after the segment's end lies left of it.
		 */
		public boolean isForwardPreferred()
		{
			Chain l =
				((LayoutGraph) getEdge().getGraph()).getPathList(edge);

			if (hasNext())
			{
				Corner nextX =
					(Corner) l.getCell(getIndex() + 1).getInfo();
				Corner furtherX =
					(Corner) l.getCell(getIndex() + 2).getInfo();

				// Compares the segment's end (index + 1) with the point after it (index + 2).
				return nextX.getX() > furtherX.getX();
			}
			else
			{
				return !hasPrevious() || isBackwardPreferred();
			}
		}

		/**
		 * A segment with points on both sides is pinned only when the two sides prefer opposite
		 * directions. A segment at either end of its path is always pinned.
		 */
		public boolean isPinned()
		{
			if (hasPrevious())
			{
				if (hasNext())
				{
					if (hasPrevious() && hasNext() &&
							isBackwardPreferred() != isForwardPreferred())
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				else
				{
					return true;
				}
			}

			return true;
		}

		public Edge getEdge()
		{
			return edge;
		}

		public boolean isLocked()
		{
			return locked;
		}

		public int getIndex()
		{
			return index;
		}

		public String toString()
		{
			return "Edge: " + edge.source() + " -> " + edge.target() + ", " +
				(isLocked() ? "locked" : "unlocked") + " segment " +
				getIndex() + ", " + segment.toString();
		}

		public boolean isAtStart()
		{
			return atStart;
		}

		public boolean isAtEnd()
		{
			return atEnd;
		}
	}

	private static class EndpointEvent extends SegmentDistributor.SweepEvent
	{
		private final SegmentDistributor.SegmentItem segment;

		EndpointEvent(byte type, double coordinate,
								 SegmentDistributor.SegmentItem segment)
		{
			super(type, coordinate);
			this.segment = segment;
		}

		public SegmentDistributor.SegmentItem getSegment()
		{
			return segment;
		}

		public int compareTo(Object o)
		{
			SweepEvent oxe = (SweepEvent) o;
			double diff = getCoordinate() - oxe.getCoordinate();

			if (diff > 0)
			{
				return 1;
			}
			else if (diff < 0)
			{
				return -1;
			}
			else
			{
				// At equal y an END sorts before a START. Segments that only touch at an endpoint,
				// like [0, 10] and [10, 20], therefore fall into separate clusters.
				switch (getType())
				{
					case START:

						switch (oxe.getType())
						{
							case START:
								return 0;

							case END:
								return 1;

							default:
								return 0;
						}

					case END:

						switch (oxe.getType())
						{
							case START:

								return -1;

							case END:
								return 0;

							default:
								return 0;
						}

					default:
						return 0;
				}
			}
		}

		public String toString()
		{
			return "x = " + getCoordinate() + ", type = " +
				((getType() == START) ? "Start" : "End");
		}
	}

	private static class NodeEvent extends SegmentDistributor.SweepEvent
	{
		public final static byte RIGHT = 0;
		public final static byte LEFT = 1;
		private Node node;
		private LineSegment segment;

		NodeEvent(Node n, byte orientation)
		{
			// The type and coordinate given here are overwritten below for RIGHT and LEFT.
			super(EAST, 0.0d);
			this.node = n;

			NodeBox nb =
				((LayoutGraph) n.getGraph()).getNodeLayout(n);
			Corner c1 = new Corner(nb.getX(), nb.getY());
			Corner c2 =
				new Corner(nb.getX() + nb.getWidth(), nb.getY());
			Corner c3 =
				new Corner(nb.getX(), nb.getY() + nb.getHeight());
			Corner c4 =
				new Corner(nb.getX() + nb.getWidth(),
					nb.getY() + nb.getHeight());

			// RIGHT yields an EAST event at the node's right side and LEFT a WEST event at its
			// left side. Both span the node's full height.
			if (orientation == RIGHT)
			{
				setType(EAST);
				segment = new LineSegment(c2, c4);
				setCoordinate(segment.getStart().getX());
			}
			else if (orientation == LEFT)
			{
				setType(WEST);
				segment = new LineSegment(c1, c3);
				setCoordinate(segment.getStart().getX());
			}
		}

		public Node getNode()
		{
			return node;
		}

		public LineSegment getSegment()
		{
			return segment;
		}

		public String toString()
		{
			return "Node: " + getNode().index() + ", Side: " +
				((getType() == EAST) ? "EAST" : "WEST");
		}
	}
}
