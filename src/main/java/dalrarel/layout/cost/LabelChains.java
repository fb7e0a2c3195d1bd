package dalrarel.layout.cost;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;
import dalrarel.hull.Dimension2;
import dalrarel.hull.EdgeInfo;
import dalrarel.hull.LineSegment;
import dalrarel.hull.PolylineCursor;
import dalrarel.hull.Vector2D;
import dalrarel.layout.CandidatePosition;
import dalrarel.layout.EdgeCalculator;
import dalrarel.layout.EdgeLayout;
import dalrarel.layout.EdgeLayoutUtils;
import dalrarel.layout.EdgeLabelLayout;
import dalrarel.layout.EdgeRouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;
import dalrarel.layout.NodeLabelCandidate;
import dalrarel.layout.NodeLabelLayout;

/**
 * Builds the candidates of labels whose model takes any position (an offset from the node, an
 * angle and radius around the edge's source end). Such a model offers only the label's current
 * position as a candidate; here further boxes are laid around the owner, and the model gives the
 * parameter of each box. The first candidate is always the current position.
 */
class LabelChains
{
	/**
	 * The gap between a candidate box and the node or edge segment it is placed beside.
	 */
	private static final double DISTANCE = 4.0;

	/**
	 * The points along each path segment, as fractions of it, at which edge label boxes are
	 * placed, on both sides of the segment.
	 */
	private static final double[] SEGMENT_POSITIONS = {0.25, 0.5, 0.75};

	/**
	 * The number of angles, evenly spread, at which edge label boxes are placed around the source
	 * end.
	 */
	private static final int ANGLES = 8;

	private LabelChains()
	{
	}

	/**
	 * The current position of the node label, and the eight boxes around its node: beside the
	 * corners and the middles of the sides, DISTANCE away.
	 */
	static Chain build(NodeLabelLayout label, LayoutGraph graph)
	{
		Node node = graph.getLabelOwner(label);
		NodeBox box = graph.getNodeLayout(node);
		EdgeRouter model = label.getModel();
		Dimension2 size = label.getSize();
		Chain result = new Chain();

		// Falls back to the model's default, so the first candidate always exists, even for a
		// label never placed.
		Object current = label.getParameter() != null ? label.getParameter() : model.getDefaultState();
		result.add(new NodeLabelCandidate(model.computeEndpoint(size, box, current), size, current, label));

		// Three columns: left of the node, centered, and right of it. For a node at x 0, 50 wide,
		// and a label 20 wide, these are -24, 15 and 54.
		double[] xs = {
			box.getX() - size.width - DISTANCE,
			box.getX() + (box.getWidth() - size.width) * 0.5,
			box.getX() + box.getWidth() + DISTANCE};
		// Three rows above, centered on, and below the node, found the same way.
		double[] ys = {
			box.getY() - size.height - DISTANCE,
			box.getY() + (box.getHeight() - size.height) * 0.5,
			box.getY() + box.getHeight() + DISTANCE};
		for (int j = 0; j < ys.length; j++) {
			for (int i = 0; i < xs.length; i++) {
				// Skipping the center leaves 8 boxes, so 9 candidates in all.
				if (i == 1 && j == 1) {
					// the middle of the node itself
					continue;
				}
				EdgeInfo bounds = new EdgeInfo(xs[i], ys[j], size.width, size.height);
				// The model derives each box's parameter; the box stored is the one computed here.
				result.add(new NodeLabelCandidate(bounds.topLeft(), size, model.computeState(bounds, box), label));
			}
		}
		return result;
	}

	/**
	 * The current position of the edge label and further boxes: with preferAngles, boxes at the
	 * label's current distance from the source end of the edge, at ANGLES evenly spread angles;
	 * otherwise boxes beside each segment of the visible path, on both sides, DISTANCE away.
	 */
	static Chain build(EdgeLabelLayout label, LayoutGraph graph, boolean preferAngles)
	{
		Edge edge = graph.getLabelEdge(label);
		EdgeLayout path = graph.getEdgeLayout(edge);
		NodeBox source = graph.getNodeLayout(edge.source());
		NodeBox target = graph.getNodeLayout(edge.target());
		EdgeCalculator model = label.getModel();
		Dimension2 size = label.getSize();
		Chain result = new Chain();

		Object current = label.getParameter() != null ? label.getParameter() : model.getDefaultState();
		Corner location = model.computeEndpoint(size, path, source, target, current);
		// The current position always goes first.
		result.add(new CandidatePosition(location, size, current, label));

		if (preferAngles) {
			Corner sp = path.getSourcePoint();
			// The source end in absolute terms: the node center plus the source point's offset
			// from it.
			double cx = source.getX() + source.getWidth() * 0.5 + sp.x;
			double cy = source.getY() + source.getHeight() * 0.5 + sp.y;
			// Measured to the label's center, so the ring keeps the label's present distance.
			double radius = Corner.distance(cx, cy, location.x + size.width * 0.5, location.y + size.height * 0.5);
			for (int k = 0; k < ANGLES; k++) {
				// Steps of 45 degrees starting at +x. With radius 30, k = 2 gives (cx, cy + 30),
				// below the end since y grows downward.
				double angle = 2 * Math.PI * k / ANGLES;
				double x = cx + Math.cos(angle) * radius;
				double y = cy + Math.sin(angle) * radius;
				addEdgeCandidate(result, label, x, y, path, source, target);
			}
		} else {
			// Segments of the path as drawn between the two node boxes.
			PolylineCursor pc = EdgeLayoutUtils.buildPath(path, source, target).segments();
			for (; pc.ok(); pc.next()) {
				LineSegment segment = pc.segment();
				// A zero-length segment has no direction for a normal.
				if (segment.length() == 0) {
					continue;
				}
				Vector2D normal = Vector2D.perpendicular(new Vector2D(segment.getEnd(), segment.getStart()));
				// distance of the box centre from the segment
				double d = DISTANCE + 0.5 * (Math.abs(normal.getX()) * size.width + Math.abs(normal.getY()) * size.height);
				for (int i = 0; i < SEGMENT_POSITIONS.length; i++) {
					double t = SEGMENT_POSITIONS[i];
					double x = segment.getStart().x + t * (segment.getEnd().x - segment.getStart().x);
					double y = segment.getStart().y + t * (segment.getEnd().y - segment.getStart().y);
					addEdgeCandidate(result, label, x + normal.getX() * d, y + normal.getY() * d, path, source, target);
					// One box on each side at every position gives 6 candidates per segment.
					addEdgeCandidate(result, label, x - normal.getX() * d, y - normal.getY() * d, path, source, target);
				}
			}
		}
		return result;
	}

	/**
	 * Adds the candidate whose box is centred on (x, y).
	 */
	private static void addEdgeCandidate(Chain result, EdgeLabelLayout label, double x, double y, EdgeLayout path,
			NodeBox source, NodeBox target)
	{
		Dimension2 size = label.getSize();
		// Shifted by half the size so (x, y) is the box center, not its corner.
		EdgeInfo bounds = new EdgeInfo(x - size.width * 0.5, y - size.height * 0.5, size.width, size.height);
		Object state = label.getModel().computeState(bounds, path, source, target);
		result.add(new CandidatePosition(bounds.topLeft(), size, state, label));
	}
}
