package dalrarel.layout;

import dalrarel.core.base.Chain;
import dalrarel.core.base.ChainNode;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.hull.Corner;
import dalrarel.hull.GeometryUtils;

/**
 * Eliminates superfluous bends, i.e. bends that lie on a line with their
 * neighbours, either exactly or after rounding the coordinates.
 */
public class BendSimplifier extends AbstractEdgeRouter {
	/**
	 * Number of decimal places used for the rounded collinearity test, passed to Math.pow(10,
	 * precision).
	 */
	private double precision;
	
	public BendSimplifier() {
		super();
		precision = 2d;
	}
	
	public boolean canLayout(LayoutGraph graph) {
		return true;
	}

	public double getPrecision() {
		return precision;
	}
	
	/**
	 * Defines the number of decimal places used when comparing bend coordinates
	 */
	public void setPrecision(double precision) {
		this.precision = precision;
	}

	public void doLayout(LayoutGraph graph) {
		doLayoutNext(graph);
		
		EdgeCursor edges = graph.edges();
		Edge edge;
		EdgeLayout edgeLayout;
		Chain chain;
		ChainNode cur, next;
		Corner current, next_, prev_;
		for (; edges.ok(); edges.next()) {
			edge = edges.edge();
			edgeLayout = graph.getEdgeLayout(edge);
			
			// An edge with no bends has nothing to drop.
			if (edgeLayout.pointCount() < 1) {
				continue;
			}
			
			// source point, bends and target point
			chain = new Chain();
			chain.add(graph.getSourcePointAbs(edge));
			for (int i = 0; i < edgeLayout.pointCount(); ++i)
				chain.add(edgeLayout.getPoint(i));
			chain.add(graph.getTargetPointAbs(edge));
			
			// Size before removal, compared later so that unchanged edges are not rewritten.
			int size = chain.size();
			
			cur = chain.firstCell();
			prev_ = (Corner) cur.getInfo();
			cur = cur.next();
			current = (Corner) cur.getInfo();
			next = cur.next();
			
			for (; next != null; next = next.next()) {
				next_ = (Corner) next.getInfo();
				
				// When the middle point is dropped, prev_ stays, so each next point is tested
				// against the last point kept. A run of points on one line shrinks to its two
				// ends.
				if (GeometryUtils.isCollinear(prev_, current, next_)) {
					chain.removeCell(cur);
					current = next_;
					cur = next;
					continue;
				}
				
				// With precision 2, a point at 1.004 rounds to 1.0, so nearly straight bends are
				// dropped too.
				if (GeometryUtils.isCollinear(roundPoint(prev_), roundPoint(current), roundPoint(next_))) {
					chain.removeCell(cur);
					current = next_;
					cur = next;
					continue;
				}
				
				prev_ = current;
				current = next_;
				cur = next;
			}
			
			if(size != chain.size()) {
				// drop source and target point, keep only the bends
				chain.pop();
				chain.popLast();
				graph.setPath(edge, chain);
			}
		}
	}

	/**
	 * @param p the point to be rounded
	 * @return rounded point of the input parameter
	 */
	private Corner roundPoint(Corner p) {
		double dec = Math.pow(10d, precision);
		double x = Math.rint(p.getX() * dec) / dec;
		double y = Math.rint(p.getY() * dec) / dec;
		return new Corner(x, y);
	}
}
