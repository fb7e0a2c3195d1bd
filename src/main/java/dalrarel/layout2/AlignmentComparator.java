package dalrarel.layout2;

import java.util.Comparator;

import dalrarel.core.base.Edge;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.PortConstraint;

/**
 * Orders edges, or in MODE_LEFT any objects the filter can weigh, by the keys the mode selects.
 * Equal keys compare as 0.
 */
class AlignmentComparator implements Comparator {

	public static final byte
			MODE_LAYER_LEFT = 0,
			MODE_LAYER_RIGHT = 1,
			MODE_LEFT = 2,
			MODE_RIGHT = 3,
			MODE_CENTER = 4;
				
	protected NodeMap filter;
	protected byte mode;

	public AlignmentComparator( NodeMap filter, byte mode ) {
		this.filter = filter;
		this.mode = mode;
	}
	
	/**
	 * Edge modes cast both arguments to Edge and take the graph from the first only, so both edges
	 * must lie in one LayoutGraph. An unknown mode fails here, not in the constructor.
	 */
	public int compare(Object o1, Object o2) {
		switch( mode ) {				
			case MODE_LEFT: {
				final double d1 = filter.getDouble(o1); 
				final double d2 = filter.getDouble(o2);				
				final double slope = d1-d2;			
				// The sign comes from comparisons because port weights are small fractions, and an
				// int cast would turn 0.08 into 0. A NaN difference yields 0.
				return (slope > 0 ? 1 : (slope < 0 ? -1 : 0));				
			}
			case MODE_RIGHT: {
				final Edge e1 = (Edge) o1;
				final Edge e2 = (Edge) o2;
				final LayoutGraph g = (LayoutGraph) e1.getGraph();
				final double d1 = lowerSideOffset(PortConstraint.getTargetConstraint(g,e1), g.getTargetPoint(e1));
				final double d2 = lowerSideOffset(PortConstraint.getTargetConstraint(g,e2), g.getTargetPoint(e2));
				final double slope = d1-d2;			
				return (slope > 0 ? 1 : (slope < 0 ? -1 : 0));				
			}
			case MODE_CENTER: {
				final Edge e1 = (Edge) o1;
				final Edge e2 = (Edge) o2;
				final LayoutGraph g = (LayoutGraph) e1.getGraph();
				final double d1 = upperSideOffset(PortConstraint.getSourceConstraint(g,e1), g.getSourcePoint(e1));
				final double d2 = upperSideOffset(PortConstraint.getSourceConstraint(g,e2), g.getSourcePoint(e2));
				final double slope = d1-d2;			
				return (slope > 0 ? 1 : (slope < 0 ? -1 : 0));				
			}
			// Keys in order are source node value, source port weight, target node value, then
			// target port weight. The result is 0 only if all four tie.
			case MODE_LAYER_LEFT: {
				final Edge e1 = (Edge) o1;
				final Edge e2 = (Edge) o2;
				final LayoutGraph g = (LayoutGraph) e1.getGraph();
				final Node n1 = e1.source();
				final Node n2 = e2.source();
				
				final double s1 = filter.getDouble(n1)-filter.getDouble(n2);
				if( s1 == 0 ) {
					final double s2 = (upperSideOffset(PortConstraint.getSourceConstraint(g,e1), g.getSourcePoint(e1)) - upperSideOffset(PortConstraint.getSourceConstraint(g,e2), g.getSourcePoint(e2)));
					if( s2 == 0 ) {
						final double s3 = filter.getDouble(e1.target())-filter.getDouble(e2.target());
						if( s3 == 0 ) {
							final double s4 = (lowerSideOffset(PortConstraint.getTargetConstraint(g,e1), g.getTargetPoint(e1)) - lowerSideOffset(PortConstraint.getTargetConstraint(g,e2), g.getTargetPoint(e2)));
							return (s4 > 0 ? 1 : (s4 < 0 ? -1 : 0));
						} else {
							return (s3 > 0 ? 1 : (s3 < 0 ? -1 : 0));
						}
					} else {
						return (s2 > 0 ? 1 : (s2 < 0 ? -1 : 0));
					}												  	
				} else {
					return (s1 > 0 ? 1 : (s1 < 0 ? -1 : 0));
				}
			}
			// Mirror of MODE_LAYER_LEFT, starting from the target end.
			case MODE_LAYER_RIGHT: {
				final Edge e1 = (Edge) o1;
				final Edge e2 = (Edge) o2;
				final LayoutGraph g = (LayoutGraph) e1.getGraph();				
				final Node n1 = e1.target();
				final Node n2 = e2.target();				
				final double s1 = filter.getDouble(n1)-filter.getDouble(n2);
				if( s1 == 0 ) {
					final double s2 = (lowerSideOffset(PortConstraint.getTargetConstraint(g,e1), g.getTargetPoint(e1)) - lowerSideOffset(PortConstraint.getTargetConstraint(g,e2), g.getTargetPoint(e2)));
					if( s2 == 0 ) {
						final double s3 = filter.getDouble(e1.source())-filter.getDouble(e2.source());
						if( s3 == 0 ) {
							final double s4 = (upperSideOffset(PortConstraint.getSourceConstraint(g,e1), g.getSourcePoint(e1)) - upperSideOffset(PortConstraint.getSourceConstraint(g,e2), g.getSourcePoint(e2)));
							return (s4 > 0 ? 1 : (s4 < 0 ? -1 : 0));
						} else {
							return (s3 > 0 ? 1 : (s3 < 0 ? -1 : 0));
						}
					} else {
						return (s2 > 0 ? 1 : (s2 < 0 ? -1 : 0));
					}												  	
				} else {
					return (s1 > 0 ? 1 : (s1 < 0 ? -1 : 0));
				}
			}
			default: throw new IllegalStateException( "Unknown mode "+mode );
		}
	}

	/**
	 * Computes an ordering weight for an edge end at the target side from the
	 * side of its port constraint and the given point.
	 * @param c the port constraint of the edge end, may be null.
	 * @param cnr the point of the edge end.
	 * @return the weight, 0 if there is no constraint.
	 */
	public static final double lowerSideOffset( PortConstraint c, Corner cnr ) {
		// The side picks a band: east near 0.1, west near -0.1, south near -0.3, others near 0. A
		// null constraint ties with a port at x 0 in that last band. For example, east at y 200
		// gives 0.1 - 200/10000 = 0.08. Bands stay apart only while coordinates are under 1000 in
		// magnitude.
		if( c == null )
			return 0;
		final double min;
		final double max;
		min = cnr.x;
		max = cnr.y;
		if( c.isAtEast() ) {
			return  0.1 - max/10000; 
		} else {
			if( c.isAtWest() ) {
				return -0.1 + max/10000;
			} else {
				if( c.isAtSouth() ) {
					return -0.3 - min/10000;
				} else {
					return  min/10000;
				}
			}	
		}
	}

	/**
	 * Computes an ordering weight for an edge end at the source side from the
	 * side of its port constraint and the given point.
	 * @param c the port constraint of the edge end, may be null.
	 * @param cnr the point of the edge end.
	 * @return the weight, 0 if there is no constraint.
	 */
	public static final double upperSideOffset( PortConstraint c, Corner cnr ) {
		// Same bands as lowerSideOffset, but north takes the -0.3 band and the east and west terms
		// have their signs reversed.
		if( c == null )
			return 0;
		final double min;
		final double max;
		min = cnr.x;
		max = cnr.y;

		if( c.isAtEast() ) {
			return 0.1 + max/10000; 
		} else {
			if( c.isAtWest() ) {
				return -0.1 - max/10000; 
			} else {
				if( c.isAtNorth() ) {
					return -0.3 - min/10000;
				} else {
					return min/10000; 
				}
			}	
		}
	}

	/**
	 * Filters are matched by identity, not by equals.
	 */
	public boolean equals (Object obj) {
		if (!(obj instanceof AlignmentComparator))
			return false;
		else 
			return this==obj||(this.filter==((AlignmentComparator)obj).filter&&this.mode==((AlignmentComparator)obj).mode);
	}

}
