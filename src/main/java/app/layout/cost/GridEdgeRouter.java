/*
 * Moves node and edge labels of a LayoutGraph to nearby grid positions where they overlap fewer
 * graph elements. Each routing call first rebuilds the shared items chain, with one RouteItem per
 * node, edge path segment and label, and marks only qualifying labels movable. routeAllEdges also
 * scores crossings and handles the most-crossed labels first. For each label, routeItem spans a
 * Corridor between the label centre and its anchor and rasterises the items touching it into an
 * OccupancyGrid. A second grid holding just the label then searches rings of offsets for a free
 * spot, and relocateNode turns the winning offset back into a label-model parameter.
 */
package app.layout.cost;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Cursor2;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.util.Stopwatch;
import dalrarel.hull.Corner;
import dalrarel.hull.EdgeInfo;
import dalrarel.hull.LineSegment;
import dalrarel.hull.Line;
import dalrarel.hull.Points;
import dalrarel.hull.PointCursorList;
import dalrarel.hull.Polyline;
import dalrarel.hull.PolylineCursor;
import dalrarel.hull.PathInfo;
import dalrarel.hull.Vector2D;
import dalrarel.layout.AngleLabelModel;
import dalrarel.layout.EdgeCalculator;
import dalrarel.layout.EdgeLabelLayout;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;
import dalrarel.layout.NodeLabelLayout;
import dalrarel.layout.OffsetLabelModel;
import dalrarel.layout.PayloadCarrier;
import dalrarel.layout.cost.RangeBitSet;

public class GridEdgeRouter {
	private LayoutGraph graph;
	/**
	 * Every RouteItem built by the last collectObstacles call: for each node, the node and then
	 * its labels; for each edge, one item per path segment and then its labels. findObstacles and
	 * the crossing count scan this whole chain, so it must be rebuilt whenever the graph changes.
	 */
	private Chain items;

	/**
	 * Edge length of one grid cell in layout units. Every grid coordinate is a layout coordinate
	 * divided by this and floored, so with 15 the value x = 44 lands in cell 2 and x = -1 in cell
	 * -1. It is also part of each label's clearance.
	 */
	private double gridSize = 15.0d;
	/**
	 * Half the corridor's cross extent, and, divided by gridSize and floored, the exclusive limit
	 * of ring radii tried; with 60 and 15 the radii 0 to 3 are tried when the step is 1.
	 */
	private double searchRadius = 60.0d;
	/**
	 * Turned into the ring step as ceil(portSpacing / gridSize), at least 1: with gridSize 15, a
	 * value of 5 gives step 1 and 40 gives step 3.
	 */
	private double portSpacing = 5.0d;
	/**
	 * Passed to tryPlaceArea as stopAtFirst. When true, offsets are scored by overlap count and
	 * the least-overlapping one inside the corridor is used as a fallback. When false, only an
	 * overlap-free offset is accepted.
	 */
	private boolean compactRouting = true;
	/**
	 * When true, routeAllEdges keeps only movable labels whose crossing score is above zero.
	 */
	private boolean onlyConnected = true;
	/**
	 * When true, buildCorridor returns null for labels that isFixedNode accepts, so they stay put.
	 * It also shortens the corridor for labels that hasFlexibleSide accepts and that lie closer to
	 * their anchor than searchRadius.
	 */
	private boolean avoidFixedNodes = true;
	
	public boolean getAvoidFixedNodes() {
		return avoidFixedNodes;
	}
	
	public void setAvoidFixedNodes(boolean avoidFixedNodes) {
		this.avoidFixedNodes = avoidFixedNodes;
	}

	public double getPortSpacing() {
		return portSpacing;
	}
	
	public void setPortSpacing(double portSpacing) {
		this.portSpacing = portSpacing;
	}
	
	public boolean getOnlyConnected() {
		return onlyConnected;
	}
	
	public void setOnlyConnected(boolean onlyConnected) {
		this.onlyConnected = onlyConnected;
	}
	
	public boolean getCompactRouting() {
		return compactRouting;
	}
	
	public void setCompactRouting(boolean compactRouting) {
		this.compactRouting = compactRouting;
	}
	
	public double getSearchRadius() {
		return searchRadius;
	}

	public void setSearchRadius(double searchRadius) {
		this.searchRadius = searchRadius;
	}

	public double getGridSize() {
		return gridSize;
	}

	public void setGridSize(double gridSize) {
		this.gridSize = gridSize;
	}

	/**
	 * <p>
	 * Collects the obstacles of <code>graph</code>, treating only labels
	 * contained in <code>edges</code> as movable, and then tries to relocate
	 * each item of <code>edges</code>.
	 * </p>
	 * 
	 * @param graph
	 *            the graph for finding obstacles.
	 * @param edges
	 *            the items to relocate.
	 */
	public void routeEdges(LayoutGraph graph, Chain edges) {
		// Stored first because collectObstacles, isCrossingNode, routingAnchor and
		// RouteItem.getBounds all read this field.
		this.graph = graph;
		collectObstacles(edges);
		// Only the labels of edges, which collectObstacles marked movable, are routed.
		Cursor2 ec = items.cursor();
		// routeItem's boolean result is ignored here, so a label that finds no place keeps its
		// current parameter.
		while( ec.ok() ) {
			RouteItem item = (RouteItem)ec.current();
			if (item.isLabel() && item.movable) {
				routeItem(item);
			}
			ec.next();
		}
	}

	public void routeAllEdges(LayoutGraph graph) {
		Stopwatch s = new Stopwatch();
		s.start();
		this.graph = graph;
		// With null, every label is selected, so only the label-model and placement tests in
		// collectObstacles decide which labels are movable.
		collectObstacles((Chain) null);
		// collectCandidates also fills each item's crossingScore, which the comparator below
		// reads.
		Chain c = collectCandidates(onlyConnected);
		// items with the most crossings come first
		c.sort(new Comparator() {
			public int compare(Object o1, Object o2) {
				RouteItem r1 = (RouteItem) o1;
				RouteItem r2 = (RouteItem) o2;
				// Higher scores sort first and equal scores compare as 0.
				if (r1.crossingScore > r2.crossingScore) {
					return -1;
				} else if (r1.crossingScore < r2.crossingScore) {
					return 1;
				} else {
					return 0;
				}
			}
		});
		// The items chain is not rebuilt between routeItem calls. Edge segments and crossing
		// scores stay as collected, while label items report their current getLayout() each time
		// they are tested.
		for (Cursor2 ic = c.cursor(); ic.ok(); ic.next()) {
			RouteItem item = (RouteItem) ic.current();
			routeItem(item);
		}
	}

	/**
	 * True when the label's layout rectangle does not intersect its owner node's frame, so a node
	 * label that already overlaps its node is never made movable.
	 */
	private boolean isCrossingNode(NodeLabelLayout label) {
		Node node = graph.getLabelOwner(label);
		return !EdgeInfo.intersects(graph.getFrame(node), label.getLayout());
	}

	/**
	 * A node label qualifies for moving only if it uses an OffsetLabelModel.
	 */
	private boolean isEdgeLabel(NodeLabelLayout label) {
		return (label.getModel() instanceof OffsetLabelModel);
	}

	/**
	 * An edge label qualifies for moving only if it uses an AngleLabelModel.
	 */
	private boolean isLabeledNode(EdgeLabelLayout label) {
		return (label.getModel() instanceof AngleLabelModel);
	}

	/**
	 * reconsider is copied into a HashMap only for containsKey lookups. With null, m stays null,
	 * and the reconsider == null test short-circuits before m.containsKey is reached.
	 */
	private void collectObstacles(Chain reconsider) {
		Map m = null;
		if (reconsider != null) {
			m = new HashMap(reconsider.size());
			for (Cursor2 c = reconsider.cursor(); c.ok(); c.next()) {
				m.put(c.current(), c.current());
			}
		}
		items = new Chain();
		NodeCursor nc = graph.nodes();
		while (nc.ok()) {
			Node n = nc.node();
			// Nodes are never movable, and a node serves as its own anchor.
			items.add(new RouteItem(n, n, RouteItem.KIND_NODE, false)); // Node
			NodeLabelLayout[] lstack = graph.getNodeLabelsOf(n);
			for (int i = 0; i < lstack.length; i++) { // NodeLabels
				NodeLabelLayout l = lstack[i];
				// Node labels are stored with KIND_EDGE_LABEL and anchored to their node.
				// RouteItem.getBounds and routingAnchor rely on that pairing. Moving them requires
				// selection, an OffsetLabelModel and no overlap with the owner frame.
				boolean moveable = (reconsider == null || m.containsKey(l)) && isEdgeLabel(l) && isCrossingNode(l);
				items.add(new RouteItem(l, n, RouteItem.KIND_EDGE_LABEL, moveable));
			}
			nc.next();
		}
		EdgeCursor ec = graph.edges();
		while (ec.ok()) {
			Edge e = ec.edge();
			// Consecutive path points form one segment each, so a path of n points yields n - 1
			// KIND_EDGE items, each anchored to its edge.
			PointCursorList pc = graph.getPathVector(e).points();
			Corner pa = pc.current();
			pc.next();
			while (pc.ok()) { // Edge
				Corner pb = pc.current();
				LineSegment seg = new LineSegment(pa, pb);
				items.add(new RouteItem(seg, e, RouteItem.KIND_EDGE, false));
				pa = pb;
				pc.next();
			}
			EdgeLabelLayout[] lstack = graph.getEdgeLabelsOf(e);
			for (int i = 0; i < lstack.length; i++) { // EdgeLabels
				EdgeLabelLayout l = lstack[i];
				// Edge labels are stored with KIND_NODE_LABEL and anchored to their edge. Only
				// selection and an AngleLabelModel are needed to move them; there is no overlap
				// test.
				boolean moveable = (reconsider == null || m.containsKey(l)) && isLabeledNode(l);
				items.add(new RouteItem(l, e, RouteItem.KIND_NODE_LABEL, moveable));
			}
			ec.next();
		}
	}

	/**
	 * One grid cell plus the radius of the item's circumscribed circle: for a 30 by 40 label with
	 * gridSize 15, the diagonal is 50, so the clearance is 15 + 25 = 40.
	 */
	private double clearanceOf(PayloadCarrier item) {
		EdgeInfo info = item.getLayout();
		double outcircle_d = Math.sqrt(info.getWidth() * info.getWidth() + info.getHeight() * info.getHeight());
		return gridSize + outcircle_d * 0.5;
	}

	/**
	 * Linear scan of every collected item except the routed one, compared by identity so the label
	 * never blocks itself. Segments are tested with intersectsEdge. Nodes and labels are tested by
	 * their bounds with intersectsRect. Both tests are widened by the routed label's clearance and
	 * run while the corridor is still in layout units.
	 */
	private Chain findObstacles(Corridor corridor, RouteItem item) {
		Chain obstacles = new Chain();

		double clearance = clearanceOf((PayloadCarrier) item.item);
		for (Cursor2 c = items.cursor(); c.ok(); c.next()) {
			RouteItem ritem = (RouteItem) c.current();
			if (ritem != item) {
				if (ritem.kind == RouteItem.KIND_EDGE) {
					if (corridor.intersectsEdge((LineSegment) ritem.item, clearance)) {
						obstacles.add(ritem);
					}
				} else {
					if (corridor.intersectsRect(ritem.getBounds(), clearance)) {
						obstacles.add(ritem);
					}
				}
			}
		}
		return obstacles;
	}

	private Chain collectCandidates(boolean onlyConnected) {
		// Points.resolve gets the whole chain and the CrossingCounter, which raises crossingScore
		// on the pairs it receives. Scores are not reset here; the items are fresh from
		// collectObstacles and start at 0.
		Points.resolve(items, new CrossingCounter());

		Chain result = new Chain();
		for (Cursor2 ic = items.cursor(); ic.ok(); ic.next()) {
			RouteItem item = (RouteItem) ic.current();
			if (item.isLabel() && item.movable) {
				// With onlyConnected false, every movable label is returned, including those with
				// score 0.
				if (!onlyConnected || item.crossingScore > 0) {
					result.add(item);
				}
			}
		}
		return result;
	}

	/**
	 * EdgeLabelLayout labels anchor to the nearest point on their edge path, NodeLabelLayout labels to the node
	 * center, and any other item to its own center.
	 */
	private Corner routingAnchor(RouteItem item) {
		// key is the centre of the item's current bounds. It is the query point for an edge label
		// and the anchor for any other kind.
		EdgeInfo b = item.getBounds();
		Corner key = new Corner(b.getX() + b.getWidth() * 0.5,
				b.getY() + b.getHeight() * 0.5);

		if (item.kind == RouteItem.KIND_NODE_LABEL) {
			Edge edge = (Edge) item.anchor;
			// Requires the edge path to have at least one segment, because findNearestPoint
			// returns null otherwise; only the x and y of the nearest point are used.
			double[] pc = PathPointFinder.findNearestPoint(graph.getPathVector(edge), key);
			return new Corner(pc[0], pc[1]);
		} else if (item.kind == RouteItem.KIND_EDGE_LABEL) {
			Node node = (Node) item.anchor;
			return graph.getCenter(node);
		} else {
			return key;
		}
	}

	/**
	 * Returns a rectangle in layout units, or null for a fixed label. v is the unit vector between
	 * anchor and current, and the corner is offset by searchRadius across v from current. Example
	 * with searchRadius 60 and distance 20: extraD = 40, so the corridor is 100 long along v. It
	 * starts 40 behind current and reaches 60 beyond it, which covers the anchor 20 away.
	 */
	private Corridor buildCorridor(Corner current, Corner anchor, PayloadCarrier carrier) {
		double md = searchRadius;
		Corridor corridor = null;
		if (avoidFixedNodes && isFixedNode(carrier)) {
			return null;
		} else if (current.equals(anchor)) {
			// place it in top
			Corner corner = new Corner(current.getX() - md, current.getY() + md);
			// With direction (0, -1) the corridor is axis-aligned, spanning x from current.x - md
			// to current.x + md and y from current.y - md to current.y + md: a 120 by 120 square
			// for md 60.
			corridor = new Corridor(corner, 2.0 * md, 2.0 * md, new Vector2D(0.0d, -1.0d));
		} else {
			Vector2D v = new Vector2D(anchor, current);
			double dist = v.length();
			// Zero once the anchor is at least searchRadius away; then the corridor runs from
			// current for exactly searchRadius along v.
			double extraD = Math.max(md - dist, 0.0d);
			v.normalize();
			Vector2D n = Vector2D.perpendicular(v);
			Corner corner = Vector2D.translate(current, new Vector2D(-n.getX() * md, -n.getY()
					* md));
			if (extraD > 0.0d) {
				corner = Vector2D.translate(corner, new Vector2D(-v.getX() * extraD, -v.getY() * extraD));
			}
			corridor = new Corridor(corner, md + extraD, 2.0 * md, v);
			// shorten the corridor for labels with a flexible side
			if (avoidFixedNodes && md > dist && hasFlexibleSide(carrier)) {
				// The new length dist + extraD always equals md. In the example above it drops
				// from 100 to 60, so the corridor ends at the anchor's distance, 20 beyond
				// current.
				corridor = new Corridor(corner, dist + extraD, 2.0 * md, v);
			}
		}
		return corridor;
	}

	/**
	 * <p>
	 * Returns true for an EdgeLabelLayout whose placement flags (mask 0x38) equal 8.
	 * </p>
	 */
	private boolean isFixedNode(PayloadCarrier item) {
		boolean result = false;
		if (item instanceof EdgeLabelLayout) {
			EdgeLabelLayout edgePort = (EdgeLabelLayout) item;
			// Bits outside the mask are ignored before comparing.
			int index = edgePort.getPlacement() & 0x38;
			if (index == 8) {
				result = true;
			}
		}
		return result;
	}
	/**
	 * <p>
	 * Returns true for an EdgeLabelLayout whose placement flags (mask 0x38) equal 16
	 * or 32.
	 * </p>
	 */
	private boolean hasFlexibleSide(PayloadCarrier carrier) {
		boolean result = false;
		if (carrier instanceof EdgeLabelLayout) {
			EdgeLabelLayout ep = (EdgeLabelLayout) carrier;
			// Exactly one of the two values must remain after masking, so a placement with both
			// bits set, giving 48, is not accepted.
			int index = ep.getPlacement() & 0x38;
			if (index == 16 || index == 32) {
				result = true;
			}
		}
		return result;
	}
	/**
	 * <p>
	 * Searches a free grid position for the label of <code>item</code> near
	 * its current location and moves it there.
	 * </p>
	 *
	 * @param item
	 * @return whether the label was moved
	 */
	private boolean routeItem(RouteItem item) {
		// item.item is a NodeLabelLayout or EdgeLabelLayout here; routeEdges and collectCandidates
		// pass only labels.
		PayloadCarrier carrier = ((PayloadCarrier) item.item);
		EdgeInfo carrierLayout = carrier.getLayout();
		Corner carrierKey = new Corner(
				carrierLayout.getX() + carrierLayout.getWidth() * 0.5,
				carrierLayout.getY() + carrierLayout.getHeight() * 0.5);
		// The anchor fixes the corridor's direction; when it equals the label centre, the corridor
		// is a square around the label instead.
		Corner anchorKey = routingAnchor(item);
		// create a corridor from anchor to current
		Corridor corridor = buildCorridor(carrierKey, anchorKey, carrier);
		// Null means buildCorridor judged the label fixed, so nothing is moved.
		if (corridor == null) {
			return false;
		}
		// find the obstacles in the corridor
		Chain obstacles = findObstacles(corridor, item);
		// Both grids use cell coordinates from the same gridSize, so their origins can be compared
		// directly.
		OccupancyGrid obstaclesgrid = buildGrid(obstacles);
		// build a grid for the carrier
		OccupancyGrid nodegrid = buildNodeGrid(carrier, carrierKey);

		// scale the corridor
		corridor.scale(gridSize);
		// x0 and y0 are the cell of the label centre: carrierKey.x = 100 with gridSize 15 gives 6.
		// The grid step comes from portSpacing and the radius limit from searchRadius, both
		// counted in cells.
		boolean successful = nodegrid.tryPlaceArea(obstaclesgrid,
				(int) Math.floor(carrierKey.x / gridSize), (int) Math.floor(carrierKey.y / gridSize),
				(int) Math.max(1.0, Math.ceil(portSpacing / gridSize)),
				(int) Math.floor(searchRadius / gridSize), corridor, compactRouting);

		// shiftX and shiftY include tryPlaceArea's pre-centring move as well as the chosen ring
		// offset. The new top-left corner is the old one plus that whole cell shift times
		// gridSize.
		if (successful) {
			relocateNode(carrier, carrierKey.getX() - 0.5 * carrier.getLayout().getWidth()
					+ nodegrid.getShiftX() * gridSize, carrierKey.getY() - 0.5 * carrier.getLayout().getHeight()
					+ nodegrid.getShiftY() * gridSize, item.anchor);
		}
		return successful;
	}

	/**
	 * <p>
	 * Moves <code>carrier</code> to (<code>locx</code>, <code>locy</code>)
	 * through its label model. <code>anchor</code> is the edge or node the
	 * label belongs to.
	 * </p>
	 *
	 * @param carrier
	 * @param locx
	 * @param locy
	 * @param anchor
	 */
	private void relocateNode(PayloadCarrier carrier, double locx, double locy, Object anchor) {
		// The new rectangle keeps the old size. The label model's computeState maps it, together
		// with the edge and both end node layouts, back to a parameter, so the final position is
		// whatever that parameter yields.
		if (carrier instanceof EdgeLabelLayout) {
			EdgeLabelLayout ep = (EdgeLabelLayout) carrier;
			EdgeInfo old = ep.getLayout();
			EdgeInfo ni = new EdgeInfo(locx, locy, old.getWidth(), old.getHeight());
			EdgeCalculator lm = ep.getModel();
			// anchor is an Edge here because collectObstacles pairs each EdgeLabelLayout with its
			// edge.
			Edge edge = (Edge) anchor;
			ep.setParameter(lm.computeState(ni, graph.getEdgeLayoutOf(edge),
					graph.getNodeLayout(edge.source()), graph.getNodeLayout(edge.target())));
		} else if (carrier instanceof NodeLabelLayout) {
			NodeLabelLayout np = (NodeLabelLayout) carrier;
			EdgeInfo old = np.getLayout();
			EdgeInfo b = new EdgeInfo(locx, locy, old.getWidth(), old.getHeight());
			// anchor is the owner node, whose layout the node label model needs.
			np.setParameter(np.getModel().computeState(b, graph.getNodeLayoutOf(anchor)));
		}
	}

	/**
	 * Builds a grid in cell coordinates holding only the label's rectangle, with an empty 2-cell
	 * margin on every side. Example with gridSize 15 and a label spanning x 90 to 120: the cells
	 * run 6 to 8, the origin is 4 and the width is 8. markRect ends at 9, which stays inside the
	 * margin. Centring in tryPlaceArea then targets cell 7 (centre 105), translating by 7 - (4 +
	 * 4) = -1.
	 */
	private OccupancyGrid buildNodeGrid(PayloadCarrier carrier, Corner carrierKey) {
		int min_y = Integer.MAX_VALUE;
		int min_x = Integer.MAX_VALUE;
		int max_x = Integer.MIN_VALUE;
		int max_y = Integer.MIN_VALUE;

		OccupancyGrid og = null;

		EdgeInfo carrierLayout = carrier.getLayout();
		double w = carrierLayout.getWidth();
		double h = carrierLayout.getHeight();
		double x1 = carrierKey.getX() - 0.5 * w;
		double y1 = carrierKey.getY() - 0.5 * h;
		// collect total bounds
		min_x = Math.min((int) Math.floor(x1 / gridSize), min_x);
		min_y = Math.min((int) Math.floor(y1 / gridSize), min_y);
		max_x = Math.max((int) Math.floor((x1 + w) / gridSize), max_x);
		max_y = Math.max((int) Math.floor((y1 + h) / gridSize), max_y);

		// The margin keeps markRect's exclusive end, one past the last floored cell, inside
		// setCellRange's bounds check.
		min_x -= 2;
		min_y -= 2;
		max_x += 2;
		max_y += 2;

		og = new OccupancyGrid(min_x, min_y, max_x - min_x, max_y - min_y);
		og.markRect((int) Math.floor(x1 / gridSize), (int) Math.floor(y1 / gridSize),
				1 + (int) Math.floor((x1 + w) / gridSize), 1 + (int) Math.floor((y1 + h) / gridSize));
		return og;
	}
	/**
	 * <p>
	 * Transforms the set of obstacles to a grid, which represent each obstacle
	 * in grid coordinates instead.
	 * </p>
	 */
	private OccupancyGrid buildGrid(Chain obstacles) {
		int min_y = Integer.MAX_VALUE;
		int min_x = Integer.MAX_VALUE;
		int max_x = Integer.MIN_VALUE;
		int max_y = Integer.MIN_VALUE;

		OccupancyGrid og = null;

		Rectangle2D.Double r = new Rectangle2D.Double();
		for (Cursor2 c = obstacles.cursor(); c.ok(); c.next()) {
			RouteItem item = (RouteItem) c.current();
			// A segment stays inside the box spanned by its ends, so its two end cells are enough
			// to bound every cell markSegment will set.
			if (item.kind == RouteItem.KIND_EDGE) {
				LineSegment seg = (LineSegment) item.item;
				// collect total bounds
				min_x = Math.min(min_x, (int) Math.floor(seg.getStart().x / gridSize));
				max_x = Math.max(max_x, (int) Math.floor(seg.getStart().x / gridSize));
				min_y = Math.min(min_y, (int) Math.floor(seg.getStart().y / gridSize));
				max_y = Math.max(max_y, (int) Math.floor(seg.getStart().y / gridSize));

				min_x = Math.min(min_x, (int) Math.floor(seg.getEnd().x / gridSize));
				max_x = Math.max(max_x, (int) Math.floor(seg.getEnd().x / gridSize));
				min_y = Math.min(min_y, (int) Math.floor(seg.getEnd().y / gridSize));
				max_y = Math.max(max_y, (int) Math.floor(seg.getEnd().y / gridSize));
			} else {
				EdgeInfo rect = item.getBounds();
				r.setFrame(rect.getX(), rect.getY(), rect.getWidth(),
						rect.getHeight());
				// collect total bounds
				min_x = Math.min((int) Math.floor(r.x / gridSize), min_x);
				min_y = Math.min((int) Math.floor(r.y / gridSize), min_y);
				max_x = Math.max((int) Math.floor((r.x + r.width) / gridSize), max_x);
				max_y = Math.max((int) Math.floor((r.y + r.height) / gridSize), max_y);
			}
		}

		// The same 2-cell margin as in buildNodeGrid keeps markRect's +1 end within the grid.
		min_x -= 2;
		min_y -= 2;
		max_x += 2;
		max_y += 2;

		og = new OccupancyGrid(min_x, min_y, max_x - min_x, max_y - min_y);
		for (Cursor2 c = obstacles.cursor(); c.ok(); c.next()) {
			RouteItem item = (RouteItem) c.current();
			if (item.kind == RouteItem.KIND_EDGE) {
				LineSegment seg = (LineSegment) item.item;
				// mark over the segment
				markSegment(og, seg.getStart().x, seg.getStart().y, seg.getEnd().x, seg.getEnd()
						.y, gridSize);
			} else {
				EdgeInfo rect = item.getBounds();
				r.setFrame(rect.getX(), rect.getY(), rect.getWidth(),
						rect.getHeight());
				// Rows from the top cell up to one past the bottom cell are marked, so a rectangle
				// ending exactly on a cell boundary also marks the cell below.
				og.markRect((int) Math.floor(r.x / gridSize), (int) Math.floor(r.y
						/ gridSize),
						1 + (int) Math.floor((r.x + r.width) / gridSize),
						1 + (int) Math.floor((r.y + r.height) / gridSize));
			}
		}
		return og;
	}
	/**
	 * <p>
	 * Marks the grid squares intersected by the line (x1,y1) (x2, y2).
	 * </p>
	 */
	static void markSegment(OccupancyGrid og,
			double x1, double y1, double x2, double y2, double gridSize) {

		// dx and dy are in layout units and decide the slope; gdx and gdy count cells and pick the
		// branch.
		double dx = x2 - x1;
		double dy = y2 - y1;

		double eps = .1;

		// shrink eps with the number of digits of the grid size
		if (gridSize > 1.0) {
			for (int d = 1 + (int)Math.rint(gridSize); d > 0; d = d / 10) {
				eps = eps / 10;
			}
		}
		// For gridSize 15, d takes the values 16 and 1, so eps drops from .1 to .001; the min then
		// caps eps at 0.00001 for any gridSize.
		eps = Math.min(eps, 0.00001D);

		int gx1 = (int) Math.floor(x1 / gridSize);
		int gy1 = (int) Math.floor(y1 / gridSize);
		int gx2 = (int) Math.floor(x2 / gridSize);
		int gy2 = (int) Math.floor(y2 / gridSize);

		int gdx = gx2 - gx1;
		int gdy = gy2 - gy1;

		// vertical segment
		if (gdx == 0 || Math.abs(dx) < eps) {
			// Marks the single column from the lower to the higher row, both included.
			og.markRect(gx1, Math.min(gy1, gy2), gx1 + 1,
					Math.max(gy1, gy2) + 1);
		// horizontal segment
		} else if (gdy == 0 || Math.abs(dy) < eps) {
			// Marks the single row from the left to the right column, both included.
			og.markRect(Math.min(gx1, gx2), gy1,
					Math.max(gx1, gx2) + 1, gy1 + 1);
		} else {
			// Otherwise the segment is walked one cell at a time along the axis with more cells.
			// Each branch starts from the endpoint with the smaller cell coordinate on that axis,
			// so the loop counts upward.
			if (Math.abs(gdx) > Math.abs(gdy)) {
				if (gx1 > gx2) {
					double m = dy / dx;
					double cy = y2;
					double ncx = Math.floor(x2 / gridSize) + 1;
					double ncy = cy + (ncx - gx2) * m;
					double inc = gridSize * m;
					// Each column before the last marks the row of the tracked y. When the tracked
					// y crosses a row boundary before the next step, it also marks the next row,
					// so diagonal steps leave no gap.
					for (int x = gx2; x < gx1; x++) {
						int cyg = (int) Math.floor(cy / gridSize);
						int ncyg = (int) Math.floor(ncy / gridSize);
						og.setCell(x, cyg, true);
						if (cyg != ncyg && x < gx1) {
							og.setCell(x, ncyg, true);
						}
						cy = ncy;
						ncy += inc;
					}
					int cyg = (int) Math.floor(cy / gridSize);
					og.setCell(gx1, cyg, true);
					// Both endpoints' cells are always set: the loop begins in the start
					// endpoint's cell, and this check adds the other one if the tracked row missed
					// it.
					if (cyg != gy1) {
						og.setCell(gx1, gy1, true);
					}
				} else {
					double m = dy / dx;
					double cy = y1;
					double ncx = Math.floor(x1 / gridSize) + 1;
					double ncy = cy + (ncx - gx1) * m;
					double inc = gridSize * m;
					for (int x = gx1; x < gx2; x++) {
						int cyg = (int) Math.floor(cy / gridSize);
						int ncyg = (int) Math.floor(ncy / gridSize);
						og.setCell(x, cyg, true);
						if (cyg != ncyg) {
							og.setCell(x, ncyg, true);
						}
						cy = ncy;
						ncy += inc;
					}
					int cyg = (int) Math.floor(cy / gridSize);
					og.setCell(gx2, cyg, true);
					if (cyg != gy2) {
						og.setCell(gx2, gy2, true);
					}
				}
			} else {
				// The steep case mirrors the shallow one with x and y swapped, stepping one row at
				// a time.
				if (gy1 > gy2) {
					double m = dx / dy;
					double cx = x2;
					double ncy = Math.floor(y2 / gridSize) + 1;
					double ncx = cx + (ncy - gy2) * m;
					double inc = gridSize * m;
					for (int y = gy2; y < gy1; y++) {
						int cxg = (int) Math.floor(cx / gridSize);
						int ncxg = (int) Math.floor(ncx / gridSize);
						og.setCell(cxg, y, true);
						if (cxg != ncxg) {
							og.setCell(ncxg, y, true);
						}
						cx = ncx;
						ncx += inc;
					}
					int cxg = (int) Math.floor(cx / gridSize);
					og.setCell(cxg, gy1, true);
					if (cxg != gx1) {
						og.setCell(gx1, gy1, true);
					}
				} else {
					double m = dx / dy;
					double cx = x1;
					double ncy = Math.floor(y1 / gridSize) + 1;
					double ncx = cx + (ncy - gy1) * m;
					double inc = gridSize * m;
					for (int y = gy1; y < gy2; y++) {
						int cxg = (int) Math.floor(cx / gridSize);
						int ncxg = (int) Math.floor(ncx / gridSize);
						og.setCell(cxg, y, true);
						if (cxg != ncxg) {
							og.setCell(ncxg, y, true);
						}
						cx = ncx;
						ncx += inc;
					}
					int cxg = (int) Math.floor(cx / gridSize);
					og.setCell(cxg, gy2, true);
					if (cxg != gx2) {
						og.setCell(gx2, gy2, true);
					}
				}
			}
		}
	}

    /**
     * Stateless helper; the private constructor prevents instances.
     */
    static class PathPointFinder {
        private PathPointFinder() {
        }
		/**
		 * <p>
		 * Find the point on a polyline which is closest to the specified point.
		 * </p>
		 * <p>
		 * The following array is returned: <br>
		 * indices 0 & 1: x & y of the closest point; <br>
		 * index 2: Euclidian distance from the specified point to the closest point; <br>
		 * index 3: index (from 0) of the closest segment in the path; <br>
		 * index 4: parametric distance (0 = segment start; 1 = segment end) along the closest segment.
		 * index 5: absolute parametric distance along the edge path (0 = edge source; 1 = edge target).
		 * </p>
		 * <p>
		 * If no point could be found, this function returns <code>null</code>.
		 * </p>
		 * @param path the polyline
		 * @param point (x,y) position of the point to search the nearest point
		 * @return the array described above
		 */
		static double[] findNearestPoint(Polyline path, Corner point) {
			double result[] = new double[6];

			PolylineCursor lc = path.segments();
			if (!lc.ok()) return null;

			Corner firstra = lc.segment().getStart();
			// The first path point is the initial best. Because later candidates must be strictly
			// closer, ties keep the earliest segment.
			double maxd = Corner.distance(point.getX(), point.getY(), firstra.getX(), firstra.getY());
			result[0] = firstra.getX();
			result[1] = firstra.getY();
			result[2] = maxd;   // Distance to point
			result[3] = 0;      // Segment index
			result[4] = 0;      // Segment parameter
			result[5] = 0;
			double path_d = 0;
			double pathd_a = 0;
			int i = 0;
			while (lc.ok()) {
				LineSegment seg = lc.segment();
				Corner aa = seg.getStart();
				Corner ab = seg.getEnd();
				Vector2D segment = new Vector2D(ab, aa);
				double segment_d = segment.length();
				path_d += segment_d;
				segment.normalize();
				Vector2D ortho = Vector2D.perpendicular(segment);

				// The segment's line is intersected with the perpendicular through the query
				// point, which gives the projection of that point.
				Corner intersection = Line.crossingPoint(new Line(aa, segment),
										new Line(point, ortho));

				Vector2D pointDiff = new Vector2D(intersection, aa);

				// segmentParameter is the segment length along its own unit direction.
				// intersectionParameter is the projection's signed distance from the start, so
				// comparing the two clamps the foot to the nearer endpoint outside the segment.
				double segmentParameter = Vector2D.dot(new Vector2D(ab, aa), segment);
				double intersectionParameter = Vector2D.dot(pointDiff, segment);

				double distance;
				Corner foot;
				double alpha;

				// We're outside of the segment to the left
				if (intersectionParameter <= 0) {
					distance = Corner.distanceBetween(point, aa);
					foot = aa;
					alpha = 0;
				// We're outside the segment to the right:
				} else if (intersectionParameter >= segmentParameter) {
					distance = Corner.distanceBetween(point, ab);
					foot = ab;
					alpha = 1;
				} else {
					distance = Corner.distanceBetween(point, intersection);
					foot = intersection;
					alpha = intersectionParameter / segmentParameter;
				}

				if (distance < maxd) {
					maxd = distance;
					result[0] = foot.getX();
					result[1] = foot.getY();
					result[2] = maxd;
					result[3] = i;
					result[4] = alpha;
					// Example: path (0,0)-(10,0)-(10,10) and point (12,4). The second segment
					// gives foot (10,4), distance 2 and alpha 0.4, so this stores 10 * 0.4 + 10 =
					// 14; after division by 20 the result is 0.7.
					result[5] = segment_d * alpha + pathd_a;
				}
				i++;
				pathd_a = path_d;
				lc.next();
			}
			// Dividing by the total length normalises result[5] to the range 0 to 1; a zero-length
			// path gives 0.
			if (path_d > 0) {
				result[5] /= path_d;
			} else {
				result[5] = 0;
			}
			return result;
		}
	}

	/**
	 * Bitmap of cells in absolute grid coordinates, stored row-major from (originX, originY) with
	 * width by height bits. Moving the grid changes the origin; shiftX and shiftY add up those
	 * moves so routeItem can convert the final position back to layout units. bestCost, bestDx and
	 * bestDy hold the least-overlapping offset seen during one tryPlaceArea call.
	 */
	final static class OccupancyGrid {
		int width;
		int height;

		int originX;
		int originY;

		int shiftX;
		int shiftY;

		private RangeBitSet cells;
		private int bestCost;
		private int bestDx;
		private int bestDy;

		OccupancyGrid(int originX, int originY, int width, int height) {
			this.width = width;
			this.height = height;
			this.originX = originX;
			this.shiftX = 0;
			this.originY = originY;
			this.shiftY = 0;
			// The index of cell (x, y) is always (y - originY) * width + (x - originX).
			cells = new RangeBitSet(width * height);
		}
		int getShiftX() {
			return shiftX;
		}
		int getShiftY() {
			return shiftY;
		}
		/**
		 * Rows y1 up to y2 exclusive are filled through setCellRange, which throws if x2 reaches
		 * originX + width.
		 */
		void markRect(int x1, int y1, int x2, int y2) {
			for (int y = y1; y < y2; y++) {
				setCellRange(x1, x2, y, true);
			}
		}
		/**
		 * <p>
		 * Moves this grid near (x0, y0) so that it does not overlap the given
		 * grid and then merges it into that grid.
		 * </p>
		 *
		 * @param that
		 */
		void placeNear(OccupancyGrid that, int x0, int y0, double preserveratio, boolean moveAlways) {
			// pre-center the grid
			translate(x0 - (originX + width / 2), y0 - (originY + height / 2));
			// Offsets in tryPlaceAt are relative to the current origin, so radius 0 tests the
			// pre-centred position itself.
			if (moveAlways) {
				int d = 0;
				while (!tryPlaceAt(that, 0, 0, d))
					d += 1;
			} else {
				int dx = 0;
				int dy = 0;
				if (tryShift(that, 0, 0)) {
					that.merge(this);
					return;
				}
				while (true) {
					// Each candidate aspect dx:dy, after growing dx or dy, is divided by
					// preserveratio and folded to at least 1, and the growth closer to
					// preserveratio wins. With preserveratio 1 and dx = dy = 0, both ratios become
					// Infinity, so dy grows first; at dy = 1, ratio1 is 1 and ratio2 is Infinity,
					// so dx grows next.
					double ratio1 = (dx + 1) / ((double) dy) / preserveratio;
					double ratio2 = dx / ((double) (dy + 1)) / preserveratio;
					if (ratio1 < 1.0) {
						ratio1 = 1.0 / ratio1;
					}
					if (ratio2 < 1.0) {
						ratio2 = 1.0 / ratio2;
					}
					if (ratio1 < ratio2) {
						dx++;
						// horizontal shift
						if (tryShift(that, -dx, 0) || tryShift(that, dx, 0)) {
							break;
						}
						for (int i = 1; i <= dy; i++) {
							if (tryShift(that, -dx, -i) || tryShift(that, -dx, i)
									|| tryShift(that, dx, -i) || tryShift(that, dx, i)) {
								that.merge(this);
								return;
							}
						}
					} else {
						dy++;
						// vertical shift
						if (tryShift(that, 0, -dy) || tryShift(that, 0, dy)) {
							break;
						}
						for (int i = 1; i <= dx; i++) {
							if (tryShift(that, i, -dy) || tryShift(that, i, dy)
									|| tryShift(that, -i, -dy) || tryShift(that, -i, dy)) {
								that.merge(this);
								return;
							}
						}
					}
				}
			}
			that.merge(this);
		}
		boolean tryPlaceArea(OccupancyGrid that, int x0, int y0, int gridStep,
				int stepLimit, Corridor corridor, boolean stopAtFirst) {
			// The best offset is reset so a previous call's result cannot leak into the fallback.
			bestCost = Integer.MAX_VALUE;
			bestDx  = 0;
			bestDy  = 0;
			// pre-center the grid
			translate(x0 - (originX + width / 2), y0 - (originY + height / 2));
			// Tries radii 0, gridStep, 2 * gridStep and so on below stepLimit: with stepLimit 4
			// and step 1 that is 0 to 3. With stepLimit 0 no radius is tried and only the fallback
			// remains.
			for (int dist = 0; dist < stepLimit; dist  += gridStep) {
				if (tryPlaceSquare(that, 0, 0, dist, corridor, stopAtFirst)) {
					// Success at radius 0 reports false, so a label that already fits is not
					// relocated.
					return dist != 0;
				}
			}
			// fall back to the placement with the least overlap
			if (stopAtFirst && (bestDx != 0 || bestDy != 0)) {
				originX += bestDx;
				originY += bestDy;
				shiftX += bestDx;
				shiftY += bestDy;
				return true;
			}
			return false;
		}
		boolean tryPlaceAt(OccupancyGrid that, int x0, int y0, int dist) {
			return tryPlaceRing(that, x0, y0, dist, false);
		}
		boolean tryPlaceRing(OccupancyGrid that, int x0, int y0, int dist,
				boolean stopAtFirst) {
			return tryPlaceSquare(that, x0, y0, dist, null, stopAtFirst);
		}
		boolean tryPlaceSquare(OccupancyGrid that, int x0, int y0, int dist,
				Corridor corridor, boolean stopAtFirst) {
			if (dist == 0) {
				return tryPlaceChecked(that, x0, y0, corridor, stopAtFirst);
			}
			// walk the ring of radius dist in all eight octants
			int x = dist;
			int y = 0;
			int distSquare = dist * dist;
			int radiusError = distSquare;
			while (x >= y) {
				if (tryPlaceChecked(that, x0 + x, y0 + y, corridor, stopAtFirst))
					return true;
				if (tryPlaceChecked(that, x0 + x, y0 - y, corridor, stopAtFirst))
					return true;
				if (tryPlaceChecked(that, x0 - x, y0 + y, corridor, stopAtFirst))
					return true;
				if (tryPlaceChecked(that, x0 - x, y0 - y, corridor, stopAtFirst))
					return true;
				if (tryPlaceChecked(that, x0 + y, y0 + x, corridor, stopAtFirst))
					return true;
				if (tryPlaceChecked(that, x0 + y, y0 - x, corridor, stopAtFirst))
					return true;
				if (tryPlaceChecked(that, x0 - y, y0 + x, corridor, stopAtFirst))
					return true;
				if (tryPlaceChecked(that, x0 - y, y0 - x, corridor, stopAtFirst))
					return true;
				if (radiusError < distSquare) {
					radiusError += (1 + 2 * y);
					y++;
				} else {
					radiusError += (2 - 2 * x + 2 * y);
					x--;
					y++;
				}
			}
			return false;
		}
		private final boolean tryPlaceOffset(OccupancyGrid that, int dx, int dy,
				boolean stopAtFirst) {
			return tryPlaceChecked(that, dx, dy, null, stopAtFirst);
		}
		private final boolean tryPlaceChecked(OccupancyGrid that, int dx, int dy,
				Corridor corridor, boolean insideOnly) {
			// The grid centre uses width * 0.5 rather than integer halving, so it may fall on a
			// half cell; the corridor test uses a clearance of 1 cell.
			Corner locationx = new Corner(dx + originX + width * 0.5d,
					dy + originY + height * 0.5d);
			if (corridor == null || corridor.containsPoint(locationx, 1)) {
				// plain placement: either it does not overlap or it does
				if (!insideOnly) {
					return tryShift(that, dx, dy);
				}
				// logic to schedule possible placements for
				// optimization decision
				originX += dx;
				originY += dy;
				// The origin is moved temporarily so countOverlap sees the candidate position; it
				// is undone below unless the overlap is zero.
				int overlapcount = countOverlap(that);
				if (overlapcount < bestCost) {
					bestCost = overlapcount;
					bestDx = dx;
					bestDy = dy;
				}
				if (overlapcount == 0) {
					shiftX += dx;
					shiftY += dy;
					return true;
				}
				originX -= dx;
				originY -= dy;
				return false;
			} else {
				return false;
			}
		}
		/**
		 * <p>
		 * Returns true if the grid can be shifted without overlapping the given
		 * grid.
		 * </p>
		 *
		 * @param that
		 * @param dx
		 * @param dy
		 */
		private final boolean tryShift(OccupancyGrid that, int dx, int dy) {
			originX += dx;
			originY += dy;
			// A failed try restores the origin and leaves the grid unchanged; only success adds to
			// shiftX and shiftY.
			if (overlaps(that)) {
				originX -= dx;
				originY -= dy;
				return false;
			} else {
				shiftX += dx;
				shiftY += dy;
				return true;
			}
		}
		/**
		 * Counts cells set in both grids over this grid's extent. Cells outside that grid's extent
		 * make isSet throw, and the catch skips them.
		 */
		private int countOverlap(OccupancyGrid that) {
			int count = 0;
			for (int x = this.originX; x < this.originX + this.width; x++) {
				for (int y = this.originY; y < this.originY + this.height; y++) {
					try {
						if (this.isSet(x, y) && that.isSet(x, y))
							count++;
					} catch (IndexOutOfBoundsException e) {
					} // ignore
				}
			}
			return count;
		}
		/**
		 * Coordinates are absolute cells; anything outside the current extent throws instead of
		 * reading a wrong bit.
		 */
		public boolean isSet(int x, int y) {
			if (x < originX || x >= originX + width || y < originY || y >= originY + height) {
				throw new IndexOutOfBoundsException();
			}
			int index = (((y - originY) * width) + (x - originX));
			return cells.get(index);
		}
		public void setCell(int x, int y, boolean b) {
			if (x < originX || x >= originX + width || y < originY || y >= originY + height) {
				throw new IndexOutOfBoundsException();
			}
			int index = (((y - originY) * width) + (x - originX));
			if (b)
				cells.set(index);
			else
				cells.clear(index);
		}
		/**
		 * Both ends are checked against this grid's columns. The bits between index1 and index2
		 * follow RangeBitSet's interval rules for set and clear.
		 */
		public void setCellRange(int x1, int x2, int y, boolean b) {
			if (x1 < originX || x2 >= originX + width || y < originY || y >= originY + height) {
				throw new IndexOutOfBoundsException();
			}
			int index1 = (((y - originY) * width) + (x1 - originX));
			int index2 = (((y - originY) * width) + (x2 - originX));
			if (b)
				cells.set(index1, index2);
			else
				cells.clear(index1, index2);
		}
		/**
		 * Moves the grid and records the move in the shift. tryShift and tryPlaceChecked change
		 * origin and shift separately so that failed tries can be undone.
		 */
		public void translate(int dx, int dy) {
			this.originX += dx;
			this.originY += dy;
			this.shiftX += dx;
			this.shiftY += dy;
		}
		/**
		 * Grows this grid to the union of both extents when that grid does not fit inside it, then
		 * copies each set cell of that grid by absolute coordinates. Cleared cells are not copied,
		 * so merging only adds occupancy.
		 */
		public void merge(OccupancyGrid that) {
			if (that.originX < this.originX || that.originX >= this.originX + this.width
					|| that.originY < this.originY || that.originY >= this.originY + this.height
					|| that.originX + that.width > this.originX + this.width
					|| that.originY + that.height > this.originY + this.height) {
				int newOx = Math.min(that.originX, this.originX);
				int newOy = Math.min(that.originY, this.originY);
				int newMx = Math.max(that.originX + that.width, this.originX + this.width);
				int newMy = Math.max(that.originY + that.height, this.originY + this.height);
				resize(newOx, newOy, newMx, newMy);
			}
			for (int oldindex = that.cells.nextSetBit(0); oldindex >= 0; oldindex = that.cells
					.nextSetBit(oldindex + 1)) {
				// Converts the row-major index back to absolute cells: with width 8 and origin
				// (4,3), index 19 is column 3, row 2, which is cell (7,5).
				int x = oldindex % that.width + that.originX;
				int y = oldindex / that.width + that.originY;
				int index = (x - this.originX) + ((y - this.originY) * this.width);
				cells.set(index);
			}
		}
		/**
		 * <p>
		 * Leaves the set coordinates unmodified.
		 * </p>
		 */
		void resize(int neworiginx, int neworiginy, int newx2, int newy2) {
			int newwidth = newx2 - neworiginx;
			RangeBitSet gridnu = new RangeBitSet(newwidth * (newy2 - neworiginy));
			int index = cells.nextSetBit(0);
			while (index >= 0) {
				// Each set bit is re-indexed so its absolute cell is unchanged. With width 8 and
				// origin (4,3) moved to origin (2,3) with width 12, index 19 at (7,5) becomes 2 *
				// 12 + 5 = 29. The new extent must contain the old one, as merge's union ensures.
				gridnu.set(index % width + originX - neworiginx + (index / width + originY - neworiginy)
						* newwidth);
				index = cells.nextSetBit(index + 1);
			}
			cells = gridnu;
			originX = neworiginx;
			originY = neworiginy;
			width = newwidth;
			height = newy2 - neworiginy;
		}
		public boolean overlaps(OccupancyGrid that) {
			// Cheap reject when the two extents do not touch at all.
			if (that.originX >= this.originX + this.width || that.originY >= this.originY + this.height
					|| that.originX + that.width <= this.originX || that.originY + that.height <= this.originY) {
				return false;
			}
			OccupancyGrid a = this;
			OccupancyGrid b = that;
			int ix1 = Math.max(a.originX, b.originX);
			int ix2 = Math.min(a.originX + a.width, b.originX + b.width);
			int iy1 = Math.max(a.originY, b.originY);
			int iy2 = Math.max(a.originY + a.height, b.originY + b.height);
			if (ix1 >= ix2 || iy1 >= iy2) {
				return false;
			}

			// walk the set cells of both grids row by row
			int oldindex = a.findNextCellInRect(ix1, iy1, ix1, iy1, ix2, iy2);
			int newindex = b.findNextCellInRect(ix1, iy1, ix1, iy1, ix2, iy2);
			while (oldindex >= 0 && newindex >= 0) {
				int oldx = oldindex % width + originX;
				int newx = newindex % that.width + that.originX;
				int oldy = oldindex / width + originY;
				int newy = newindex / that.width + that.originY;
				// On the same row, equal columns mean a cell set in both grids. Otherwise the grid
				// that is behind jumps to the other's cell.
				if (oldy == newy) {
					if (oldx == newx) {
						return true;
					}
					if (oldx < newx) {
						oldindex = a.findNextCellInRect(newx, newy, ix1, iy1, ix2, iy2);
					} else {
						newindex = b.findNextCellInRect(oldx, oldy, ix1, iy1, ix2, iy2);
					}
				} else if (oldy < newy) {
					oldindex = a.findNextCellInRect(newx, newy, ix1, iy1, ix2, iy2);
				} else {
					newindex = b.findNextCellInRect(oldx, oldy, ix1, iy1, ix2, iy2);
				}
			}
			return false;
		}
		/**
		 * Same search as findNextCellInRect, applied to og: returns the index of the next set cell
		 * of og at or after (startx, starty) inside columns x1 to x2 and rows y1 to y2 (ends
		 * exclusive), or -1.
		 */
		static final int findNextFreeCell(OccupancyGrid og, int startx, int starty,
				int x1, int y1, int x2, int y2) {
			int index = (startx - og.originX) + ((starty - og.originY) * og.width);
			x1 -= og.originX;
			x2 -= og.originX;
			y1 -= og.originY;
			y2 -= og.originY;
			boolean gridok = index >= 0 && index % og.width >= x1 && index
					% og.width < x2 && index / og.width >= y1
					&& index / og.width < y2;
			do {
				if (!gridok) {
					if (index % og.width < x1) {
						index += x1 - index % og.width;
					} else {
						index += og.width - index % og.width;
					}
				}
				index = og.cells.nextSetBit(index);
				if (index < 0) {
					return -1;
				}
				gridok = index % og.width >= x1 && index % og.width < x2
						&& index / og.width >= y1 && index / og.width < y2;
			} while (!gridok);
			return index;
		}
		/**
		 * Returns the row-major index of the first set cell at or after (startx, starty) whose
		 * column lies in [x1, x2) and row in [y1, y2), or -1. All coordinates are absolute cells.
		 * An index left of x1 jumps to x1 on its row; any other out-of-range index jumps to the
		 * start of the next row before nextSetBit is asked again.
		 */
		public final int findNextCellInRect(int startx, int starty, int x1, int y1,
				int x2, int y2) {
			int index = (startx - originX) + ((starty - originY) * width);
			x1 -= originX;
			x2 -= originX;
			y1 -= originY;
			y2 -= originY;
			boolean gridok = index >= 0 && index % width >= x1 && index % width < x2 && index
					/ width >= y1 && index / width < y2;
			do {
				if (!gridok) {
					if (index % width < x1) {
						index += x1 - index % width;
					} else {
						index += width - index % width;
					}
				}
				index = cells.nextSetBit(index);
				if (index < 0) {
					return -1;
				}
				gridok = index % width >= x1 && index % width < x2 && index / width
						>= y1 && index / width < y2;
			} while (!gridok);
			return index;
		}
		/**
		 * Rows are rendered top to bottom, with '#' for set cells and '.' for clear ones, after a
		 * header giving the origin.
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer(width * height + height
					+ 1);
			int index = 0;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (cells.get(index)) {
						sb.append('#');
					} else {
						sb.append('.');
					}
					index++;
				}
				sb.append('\n');
			}
			return "x: " + originX + " y: " + originY + "\n" + sb.toString();
		}
	}
	/**
	 * Called for item pairs from Points.resolve, and every counted pair adds one to both
	 * items' crossingScore. Two segments count when they intersect, and a segment with any other
	 * item when it meets that item's bounds. Two other items count unless one is the other's
	 * anchor, such as a label and its own node.
	 */
	class CrossingCounter implements Points.Handler {
		public void handle(Object o1, Object o2) {
			RouteItem item1 = (RouteItem)o1;
			RouteItem item2 = (RouteItem)o2;

			// Segment pairs score only when LineSegment.intersection finds a crossing point.
			if (item1.kind == RouteItem.KIND_EDGE && item2.kind == RouteItem.KIND_EDGE) {
				LineSegment seg1 = (LineSegment)item1.item;
				LineSegment seg2 = (LineSegment)item2.item;
				if (LineSegment.intersection(seg1, seg2) != null) {
					item1.crossingScore++;
					item2.crossingScore++;
				}
			} else if (item1.kind == RouteItem.KIND_EDGE || item2.kind == RouteItem.KIND_EDGE) {
				LineSegment seg = (LineSegment)(
							item1.kind == RouteItem.KIND_EDGE
							? item1.item : item2.item);
				if (seg.intersects(item1.kind != RouteItem.KIND_EDGE ? item1.getBounds() : item2.getBounds())) {
					item1.crossingScore++;
					item2.crossingScore++;
				}
			} else if (item1.anchor != item2.item && item2.anchor != item1.item) {
				item1.crossingScore++;
				item2.crossingScore++;
			}
		}
	}
	/**
	 * Wraps one graph element for routing. item is the node, LineSegment or label, and anchor is
	 * the owning node or edge; a node is its own anchor. kind selects how getBounds reads item,
	 * crossingScore is filled by CrossingCounter, and movable is set by collectObstacles.
	 */
	class RouteItem implements PathInfo {
		static final byte KIND_NODE = 0;
		static final byte KIND_EDGE = 1;
		static final byte KIND_EDGE_LABEL = 2;
		static final byte KIND_NODE_LABEL = 3;
		Object item;
		Object anchor;
		byte kind;
		int crossingScore = 0;
		boolean movable = false;

		/**
		 * dim is stored as the kind, one of the four KIND_ constants.
		 */
		RouteItem(Object e, Object anchor, byte dim, boolean movable) {
			this.item = e;
			this.anchor = anchor;
			this.kind = dim;
			this.movable = movable;
		}
		public boolean isLabel() {
			return kind == KIND_EDGE_LABEL || kind == KIND_NODE_LABEL;
		}
		/**
		 * The kind decides the cast: KIND_NODE_LABEL items are EdgeLabelLayouts and
		 * KIND_EDGE_LABEL items are NodeLabelLayouts, matching how collectObstacles creates them.
		 * Node bounds are copied into a new EdgeInfo on every call.
		 */
		public EdgeInfo getBounds() {
			if (kind == KIND_EDGE) {
				return ((LineSegment) item).getBounds();
			} else if (kind == KIND_NODE_LABEL) {
				return ((EdgeLabelLayout) item).getLayout();
			} else if (kind == KIND_EDGE_LABEL) {
				return ((NodeLabelLayout) item).getLayout();
			} else {
				NodeBox nb = graph.getNodeLayoutOf(item);
				return new EdgeInfo(nb.getX(), nb.getY(), nb
						.getWidth(), nb.getHeight());
			}
		}
	}
	/**
	 * Rotated rectangle: from corner a0, width runs along the unit vector direction and depth
	 * along (-direction.y, direction.x). The direction (0, -1) is handled everywhere as an
	 * axis-aligned rectangle. It is built in layout units and later scaled into grid units by
	 * routeItem.
	 */
	class Corridor {
		private Corner a0;
		private double width;
		private double depth;
		private Vector2D direction;

		Corridor(Corner a0, double width,
				double depth, Vector2D direction) {
			this.a0 = a0;
			this.width = width;
			this.depth = depth;
			this.direction = direction;
		}
		/**
		 * Divides position and extents by factor, while the unit direction stays; with factor 15,
		 * a0 (90, 30) becomes (6, 2).
		 */
		public void scale(double factor) {
			a0 = new Corner(a0.x / factor,
					a0.y / factor);
			width /= factor;
			depth /= factor;
		}
		/**
		 * A zero-length segment or a negative extent never intersects. Otherwise the segment hits
		 * if either endpoint lies in the corridor widened by clearance, or if it crosses one of
		 * the four sides, which are tested without clearance.
		 */
		boolean intersectsEdge(LineSegment l, double clearance) {
			if (l.length() == 0.d) {
				return false;
			} else if (depth < 0.0d || width < 0.0d) {
				return false;
			}
			double dir_x = direction.getX();
			double dir_y = direction.getY();
			double x1 = a0.x;
			double y1 = a0.y;
			if (dir_x == 0.0d && dir_y == -1.0d) {
				// we have an axis aligned rectangle
				EdgeInfo r = new EdgeInfo(x1, y1 - width, depth, width);
				return l.intersects(r);
			}
			if (containsPoint(l.getStart(), clearance)
					|| containsPoint(l.getEnd(), clearance)) {
				return true;
			}
			// check header
			if (LineSegment.intersection(l, segment(x1, y1, x1
							+ direction.getX() * width, y1 + direction.getY() * width)) != null) {
				return true;
			}
			// check left side
			if (LineSegment.intersection(l, segment(x1, y1, x1
							- direction.getY() * depth, y1 + direction.getX() * depth)) != null) {
				return true;
			}
			// check bottom side
			if (LineSegment.intersection(l, segment(
							x1 + direction.getX() * width
							- direction.getY() * depth, y1
							+ direction.getY() * width + direction.getX() * depth, x1
							- direction.getY() * depth, y1 + direction.getX() * depth)) != null) {
				return true;
			}
			// check right side
			if (LineSegment
					.intersection(l, segment(x1 + direction.getX() * width
								- direction.getY() * depth, y1 + direction.getY() * width
								+ direction.getX() * depth, x1 + direction.getX() * width, y1
								+ direction.getY() * width)) != null) {
				return true;
			}
			return false;
		}
		private LineSegment segment(double x1, double y1, double x2, double y2) {
			return new LineSegment(new Corner(x1, y1),
						new Corner(x2, y2));
		}
		public String toString() {
			Corner a0_left = new Corner(a0.x - this.direction.getY()
						* this.depth, a0.y + this.direction.getX()
						* this.depth);
			Corner a1_left = new Corner(a0.x + this.direction.getX()
						* this.width - this.direction.getY() * this.depth, a0.y
						+ this.direction.getY() * this.width + this.direction.getX()
						* this.depth);
			Corner a1_right = new Corner(a0.x + this.direction.getX()
						* this.width, a0.y + this.direction.getY() * this.width);
			return a0 + "; " + a0_left + "; " + a1_left + "; " + a1_right;
		}
		/**
		 * Centre of the rectangle: a0 plus half the width along direction and half the depth
		 * across it.
		 */
		Corner midpoint() {
			double dx = this.direction.getX();
			double dy = this.direction.getY();
			double w = width * 0.5;
			double d = depth * 0.5;
			double mx = a0.getX() + dx * w - dy * d;
			double my = a0.getY() + dy * w + dx * d;
			return new Corner(mx, my);
		}
		/**
		 * Checks whether r comes within clearance of the corridor. The tests run in order: a0
		 * inside r widened by clearance; for a rotated corridor, r's top-left corner inside the
		 * widened corridor; then each corridor side against r widened by clearance.
		 */
		boolean intersectsRect(EdgeInfo r, double clearance) {
			double w = r.width;
			double h = r.height;
			if (w < 0.d || h < 0.d) {
				return false;
			} else if (depth < 0.0d || width < 0.0d) {
				return false;
			}
			// first check for containment
			if (rectContainsPointMargin(r, a0, clearance)) {
				return true;
			}
			double dir_x = direction.getX();
			double dir_y = direction.getY();
			double x1 = a0.x;
			double y1 = a0.y;
			if (dir_x == 0.0d && dir_y == -1.0d) {
				// we have an axis aligned rectangle
				EdgeInfo s = new EdgeInfo(x1, y1 - width, depth, width);
				return EdgeInfo.intersects(s, r);
			}
			// a rectangle lying inside the corridor has its corner inside it
			if (containsPoint(new Corner(r.x, r.y), clearance)) {
				return true;
			}
			// check header
			if (segmentHitsRect(x1, y1, x1 + dir_x * width, y1 + dir_y
					* width, r, clearance)) {
				return true;
			}
			// check left side
			if (segmentHitsRect(x1, y1, x1
							- dir_y * depth, y1 + dir_x * depth, r, clearance)) {
				return true;
			}
			// check bottom side
			if (segmentHitsRect(x1 + dir_x * width - dir_y * depth, y1 + dir_y
					* width + dir_x * depth, x1 - dir_y * depth, y1 + dir_x
					* depth, r, clearance)) {
				return true;
			}
			// check right side
			if (segmentHitsRect(x1 + dir_x * width - dir_y * depth, y1 + dir_y
					* width + dir_x * depth, x1 + dir_x * width, y1 + dir_y
					* width, r, clearance)) {
				return true;
			}
			return false;
		}
		/**
		 * The offset from a0 is rotated into corridor coordinates, where the first axis runs
		 * across (depth) and the second along direction (width), and then tested against depth by
		 * width grown by clearance. Example: direction (1,0), a0 (0,0), width 10, depth 4 and
		 * point (5,2) give local (2,5), which is inside.
		 */
		boolean containsPoint(Corner locationx, double clearance) {
			double dir_x = direction.getX();
			double dir_y = direction.getY();
			if (dir_x == 0.0D && dir_y == -1.0D) {
				// we have an axis aligned rectangle, use specialized code
				EdgeInfo r = new EdgeInfo(a0.getX() - clearance, a0.getY()
							- width - clearance, depth + 2 * clearance, width + 2
							* clearance);
				return r.contains(locationx);
			}
			double x = locationx.getX();
			double y = locationx.getY();
			if (depth < 0.0 || width < 0.0) {
				return false;
			}
			x -= a0.getX();
			y -= a0.getY();
			// No point inside the widened rectangle lies farther than this from a0 on either axis,
			// so this reject never drops a real hit.
			double max = depth + width + 2 * clearance;
			if (x < -max || x > max || y < -max || y > max) {
				return false;
			}
			// translate into rectangle coordinates
			return rectContainsPointMargin(new EdgeInfo(0, 0, depth, width),
					new Corner(x * -dir_y + y * dir_x, x * dir_x + y * dir_y), clearance);
		}
		// outcode based segment clipping test
		private boolean clipSegment(EdgeInfo rect, double x1, double y1,
				double x2, double y2) {
			double xmin = rect.x;
			double xmax = xmin + rect.width;
			double ymin = rect.y;
			double ymax = ymin + rect.height;

			int oc1 = outcode(xmin, ymin, xmax, ymax, x1, y1);
			if (oc1 == 0)
				return true;

			int oc2 = outcode(xmin, ymin, xmax, ymax, x2, y2);
			if (oc2 == 0)
				return true;

			while (oc1 != 0) {
				if ((oc1 & oc2) != 0)
					return false;
				// Bits 1 and 2 are the x sides, so x is clipped first. A segment with x1 == x2 and
				// an x bit already shares that bit with oc2 and returned above, so the division
				// never has a zero denominator.
				if ((oc1 & 3) != 0)
				{
					// Moving along x to intersection
					double xi = (oc1 & 2) != 0 ? xmax : xmin;
					y1 += (xi - x1) * (y2 - y1) / (x2 - x1);
					x1 = xi;
				}
				else
				{
					// Moving along y to intersection
					double yi = (oc1 & 8) != 0 ? ymax : ymin;
					x1 += (yi - y1) * (x2 - x1) / (y2 - y1);
					y1 = yi;
				}
				oc1 = outcode(xmin, ymin, xmax, ymax, x1, y1);
			}
			return true;
		}
		private int outcode(double xmin, double ymin, double xmax,
					double ymax, double x1, double y1) {
			// Bit 1 means left of xmin, 2 right of xmax, 4 below ymin and 8 above ymax; points on
			// an edge get no bit.
			int oc = 0;
			// Determine x outcode
			if (x1 < xmin)
				oc |= 1;
			else if (x1 > xmax)
				oc |= 2;
			// Determine y outcode
			if (y1 < ymin)
				oc |= 4;
			else if (y1 > ymax)
				oc |= 8;
			return oc;
		}
		private boolean segmentHitsRect(double x1, double y1, double x2,
					double y2, EdgeInfo r, double clearance) {
			// The rectangle is grown by clearance on every side before clipping, so a side passing
			// within clearance of r counts as a hit.
			if (clipSegment(new EdgeInfo(r.x - clearance,
						r.y - clearance, r.width + clearance * 2, r.height
						+ clearance * 2), x1, y1, x2, y2)) {
				return true;
			}
			return false;
		}
		/**
		 * Edges count as inside, and a negative-size rectangle contains nothing.
		 */
		private boolean rectContainsPoint(EdgeInfo r, Corner a) {
			if (r.getWidth() < 0.d || r.getHeight() < 0.d) {
				return false;
			}
			return a.x >= r.x && a.y >= r.y
						&& a.x <= r.x + r.width && a.y <= r.y
						+ r.height;
		}
		/**
		 * Grows r by clearance on all four sides before the inclusive containment test.
		 */
		private boolean rectContainsPointMargin(EdgeInfo r, Corner a, double clearance) {
			if (r.width < 0.d || r.height < 0.d) {
				return false;
			}
			return rectContainsPoint(new EdgeInfo(r.x - clearance, r.y
					- clearance, r.width + clearance * 2, r.height + clearance * 2), a);
		}
	}
}
