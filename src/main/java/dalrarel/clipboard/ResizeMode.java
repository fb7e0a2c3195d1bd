/*
 * Resizes nodes interactively and keeps group margins in step with the new sizes. A left press
 * resets the layer of the collected nodes to 0. When autoBoundsMode is MODE_ON, the press also
 * records the bounding box of every group node of the graph's HierarchyCopy in savedBounds. Each
 * bounds change then passes through handleBoundsChanged, which clamps to size constraints, turns
 * the new bounds into margins for visible auto bounds features and refreshes ancestor margins
 * against the recorded boxes. Release clears the record, so handleBoundsChanged relies on a press
 * earlier in the same gesture.
 */
package dalrarel.clipboard;

import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import graph.animation.GraphHelper;
import graph.animation.ModeBase;
import graph.animation.NodeInfo;
import graph.animation.RealizedGraph;
import graph.animation.SizeConstraintProvider;
import graph.animation.ViewSettings;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.hull.Dimension2;

/**
 * Mode for resizing objects interactively.
 */
public class ResizeMode extends ModeBase
{
	RealizedGraph graph;
	double anchorX;
	double anchorY;
	byte mode;

	double offsetX;
	double offsetY;
	boolean dragging;
	boolean resizing;
	Node node;
	/**
	 * Compared only against MODE_ON; any other value skips both the snapshot on press and the
	 * ancestor margin update.
	 */
	byte autoBoundsMode = MODE_ON;
	
	/**
	 * Maps each group node to its bounding box at press time; filled only when MODE_ON and set to
	 * null on release.
	 */
	private Map savedBounds;
	
	public final static byte MODE_OFF = 0;
	public final static byte MODE_ON = 1;
	
	/**
	 * Creates a new instance of this mode for the given view.
	 */
	public ResizeMode( ViewSettings viewSettings )
	{
		super( viewSettings );
	}

	/**
	 * Default constructor.
	 */
	public ResizeMode()
	{
	}
	
	public void mousePressedLeft( double xPressed, double yPressed )
	{
		super.mousePressedLeft( xPressed, yPressed );
		
		RealizedGraph gr = getGraph2D();

		NodeQueue allNodes = new NodeQueue();
		GraphHelper.collectNodes( getGraph2D(), allNodes, allNodes, null );
		
		
		for ( NodeCursor nc = allNodes.cursor(); nc.ok(); nc.next() )
		{
			gr.realizerOf( nc.node() ).setLayer( (byte) 0 );
		}
		
		
		if ( autoBoundsMode == MODE_ON )
		{
			savedBounds = new HashMap();
		
			HierarchyCopy hierarchy = HierarchyCopy.forGraph( gr );
			if (hierarchy != null)
			{
				for (NodeCursor nc = gr.nodes();nc.ok();nc.next())
				{
					Node node = nc.node();
					if (hierarchy.isGroupNode(node))
					{
						NodeInfo nr = gr.realizerOf( node );
						savedBounds.put( node, nr.getBoundingBox() );
					}
				}
			}
		}
	}
	
	
	public void mouseReleased( MouseEvent e )
	{
		super.mouseReleased( e );
		savedBounds = null;
	}
	
	protected void handleBoundsChanged( NodeInfo nr, double x, double y, double width, double height )
	{
		if (nr.getSizeConstraintProvider() != null)
		{
			SizeConstraintProvider scp = nr.getSizeConstraintProvider();
			Dimension2 minimumSize = scp.getMinimumSize();

			// Dragging the left edge changes x, so the right edge is kept fixed: with x 100, width
			// 80 and a request of x 140, width 40 against a minimum of 50, width becomes 50 and x
			// becomes 130.
			if ( width < minimumSize.getWidth() )
			{
				width = minimumSize.getWidth();
				if ( x != nr.getX() )
				{
					x = nr.getX() + nr.getWidth() - width;
				}
			}
			if ( height < minimumSize.getHeight() )
			{
				height = minimumSize.getHeight();
				if ( y != nr.getY() )
				{
					y = nr.getY() + nr.getHeight() - height;
				}
			}

			Dimension2 maximumSize = scp.getMaximumSize();
			if ( width > maximumSize.getWidth() )
			{
				width = maximumSize.getWidth();
				if ( x != nr.getX() )
				{
					x = nr.getX() + nr.getWidth() - width;
				}
			}
			if ( height > maximumSize.getHeight() )
			{
				height = maximumSize.getHeight();
				if ( y != nr.getY() )
				{
					y = nr.getY() + nr.getHeight() - height;
				}
			}
		}
		
		
		if (nr.getAutoBoundsFeature() != null)
		{
			MarginBounds au = nr.getAutoBoundsFeature();
			if (au.isVisible())
			{
				// Each margin is how far the requested bounds reach past the feature bounds on
				// that side, clamped at 0 and rounded; in this branch the node bounds themselves
				// are not set.
				Rectangle2D mb = au.getBounds();
				
				double l = Math.max( 0.0d, mb.getX() - x );
				double t = Math.max( 0.0d, mb.getY() - y );
				double r = Math.max( 0.0d, x + width - mb.getMaxX() );
				double b = Math.max( 0.0d, y + height - mb.getMaxY() );
				
				au.setMargin( new Insets( (int)Math.rint(t),(int) Math.rint(l),(int)Math.rint(b),(int)Math.rint(r) ) );
			}
			else
			{
				super.handleBoundsChanged( nr, x, y, width, height );
			}
		}
		else
		{
			super.handleBoundsChanged( nr, x, y, width, height );
		}

	
		if ( autoBoundsMode == MODE_ON )
		{
			Node currentNode = nr.getNode();
			RealizedGraph gr = getGraph2D();
	
			HierarchyCopy hierarchy = HierarchyCopy.forGraph( gr );
			if ( hierarchy != null )
			{
				// Walks up the ancestor chain while each parent is still in the graph, setting
				// each auto bounds margin to the gap between its saved box and its current feature
				// bounds.
				while ( ( currentNode = hierarchy.getParentNode( currentNode ) ) != null && gr.contains( currentNode ) )
				{
					MarginBounds au = gr.realizerOf( currentNode ).getAutoBoundsFeature();
					if ( au != null )
					{
						Rectangle2D mb = (Rectangle2D) savedBounds.get( currentNode );
						Rectangle2D r = au.getBounds();
						
						double l = Math.max( 0.0d, r.getX() - mb.getX() );
						double t = Math.max( 0.0d, r.getY() - mb.getY() );
						double ri = Math.max( 0.0d, mb.getMaxX() - r.getMaxX() );
						double b = Math.max( 0.0d, mb.getMaxY() - r.getMaxY() );
	
						au.setMargin( new Insets( (int)Math.rint(t),(int) Math.rint(l),(int)Math.rint(b),(int)Math.rint(ri) ) );
					}
				}
			}
		}
	}
	
	
	public byte getAutoBoundsMode()
	{
		return autoBoundsMode;
	}
	
	public void setAutoBoundsMode(byte mode)
	{
		autoBoundsMode = mode;
	}
	
}
