/*
 * Wraps another drawer, forwards every call to it, and after its node layout shifts the nodes of
 * each row vertically so that each node's center plus its per-node offset falls on one shared
 * line. The shift grows or shrinks each row, and that change is carried down to every later row in
 * the array. Four small providers compute per-node weights from half a node's width or height.
 */
package dalrarel.layout2;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;
import dalrarel.graph.util.DataProvider;

/**
 * Decorates another drawer: after the delegate has laid out the nodes, the
 * nodes of each row are moved vertically so that they line up on their
 * alignment points, read from the data map registered under
 * {@link #ALIGNMENT_POINT_KEY}.
 */
public class AlignmentDecorator implements HierarchicDrawerKeys {

	public static final Object ALIGNMENT_POINT_KEY = "y.layout.hierarchic.AlignmentDrawer.NODE_ALIGNMENT_POINT_DPKEY";

	private HierarchicDrawerKeys delegate;

	/**
	 * Rejected at construction so every forwarding method can call the delegate without a check.
	 */
	public AlignmentDecorator( final HierarchicDrawerKeys delegate ) {
		if( delegate == null )
			throw new NullPointerException();
		this.delegate = delegate;
	}
	
	
	/**
	 * Works on the positions the delegate already set, one row at a time in array order, so each
	 * row is moved by the total growth of the rows before it.
	 */
	protected void alignRows( LayoutGraph g, NodeQueue[] nq ) {
		// accumulated vertical shift caused by the rows above
		double y = 0;
		int i=0;
		for (; i < nq.length; i++){
		  NodeCursor nc = nq[i].nodes();
		  // oldY and newY start at opposite extremes so the first node sets the row's old top and
		  // bottom edges.
		  double top    = 0,
		         bottom = 0,
		         oldY   = Double.MAX_VALUE,
		         newY   = -Double.MAX_VALUE;
		  for (nc.toFirst(); nc.ok(); nc.next()){
		    Node node = nc.node();
		    NodeBox nb = g.getNodeLayout(node);

		    oldY = Math.min(oldY, nb.getY());
		    newY = Math.max(newY, nb.getY() + nb.getHeight());
		    double alignmentOffset = alignmentOffset(node);

		    // top is the largest reach above the shared line and bottom the largest below it.
		    // Example: heights 20 and 40 with offsets 0 and 10 give top 30 and bottom 10.
		    top     = Math.max(top,    nb.getHeight() * 0.5 + alignmentOffset);
		    bottom  = Math.max(bottom, nb.getHeight() * 0.5 - alignmentOffset);
		  }

		  double rowSpace = top + bottom;
		  // With the nodes above starting at 0, nodePos is 30, so the 40-high node gets center 20
		  // and spans 0 to 40.
		  double nodePos  = oldY + y + top;

		  for (nc.toFirst(); nc.ok(); nc.next()){
		    Node n = nc.node();
                    double alignmentOffset = alignmentOffset(n);
		    g.setCenter(n, g.getCenterX(n), nodePos - alignmentOffset);
		  }

		  // Adds this row's new height minus its old extent; in the example 40 - 40 adds nothing.
		  y += rowSpace - (newY - oldY);
		}
	}
		/**
		 * Without a map under the key every offset is 0, which centers the nodes on the shared
		 * line.
		 */
		private static final double alignmentOffset( Node n ) {
			final DataMap ap = n.getGraph().getDataMap( ALIGNMENT_POINT_KEY );
			if( ap != null )
				return ap.getDouble(n);
			else
				return 0;
		}

	/**
	 * The delegate runs first because alignRows reads the boxes it produces.
	 */
	public void layoutNodes(LayoutGraph graph, NodeQueue[] rows, DataMap layerInformation) {
		delegate.layoutNodes( graph, rows, layerInformation );
		alignRows( graph, rows );
	}

	public void applyLayoutSettings(NodeMap reversedEdges) {
		delegate.applyLayoutSettings(reversedEdges);
	}

	public void setRightBorder(double rightBorder) {
		delegate.setRightBorder(rightBorder);
	}

	public void setBottomBorder(double bottomBorder) {
		delegate.setBottomBorder(bottomBorder);
	}

	public void setTopBorder(double topBorder) {
		delegate.setTopBorder(topBorder);
	}

	public void setLeftBorder(double leftBorder) {
		delegate.setLeftBorder(leftBorder);
	}

	/**
	 * Each provider's get boxes the value from getDouble.
	 */
	public static final class NegHalfRowWeight extends DataProvider {
			public Object get( Object obj ) {
				return Double.valueOf( getDouble( obj ) );
			}
			public double getDouble( Object obj ) {
				Node n = (Node) obj;
				final LayoutGraph g = (LayoutGraph) n.getGraph();
				return -0.5 * g.getWidth2( n );
			}
	}
	
	public static final class NegHalfHeightWeight extends DataProvider {
			public Object get( Object obj ) {
				return Double.valueOf( getDouble( obj ) );
			}
			public double getDouble( Object obj ) {
				Node n = (Node) obj;
				final LayoutGraph g = (LayoutGraph) n.getGraph();
				return -0.5 * g.getHeight2( n );
			}
	}
	
	public static final class HalfYWeight extends DataProvider {
			public Object get( Object obj ) {
				return Double.valueOf( getDouble( obj ) );
			}
			public double getDouble( Object obj ) {
				Node n = (Node) obj;
				final LayoutGraph g = (LayoutGraph) n.getGraph();
				return 0.5 * g.getHeight2( n );
			}
	}
	public static final class NegHalfYWeight extends DataProvider {
			public Object get( Object obj ) {
				return Double.valueOf( getDouble( obj ) );
			}
			public double getDouble( Object obj ) {
				Node n = (Node) obj;
				final LayoutGraph g = (LayoutGraph) n.getGraph();
				return -0.5 * g.getHeight2( n );
			}
	}
}
