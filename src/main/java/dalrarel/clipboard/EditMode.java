package dalrarel.clipboard;

import java.awt.event.MouseEvent;

import graph.animation.NodeLabel;
import graph.animation.GraphViewBase;
import graph.animation.HitInfo;
import graph.animation.InputModeBase;
import graph.animation.NodeInfo;
import graph.animation.RealizedGraph;
import graph.animation.SelectInRectMode;
import dalrarel.core.base.Cursor2;

/**
 * Edit mode that restricts the edge creation gesture on grouped nodes
 * to the border area of the node and to its first label.
 */
public class EditMode extends InputModeBase
{
	private int edgeGestureDistance = 10;
	private boolean createEdgeEnabled = true;

	protected GraphViewBase createHotSpotMode()
	{
		return new ResizeMode();
	}

	protected GraphViewBase createCreateEdgeMode()
	{
		return new BendEditMode();
	}

	protected GraphViewBase createSelectionBoxMode()
	{
		return new SelectInRectMode();
	}

	protected GraphViewBase createMoveSelectionMode()
	{
		return new MoveSelectionMode();
	}

	/**
	 * On a grouped pressed node, the gesture survives only on the node's first label (if enabled)
	 * or within edgeGestureDistance of its border. A drag in the inner area is not an edge
	 * gesture. Other nodes, and graphs without a HierarchyCopy, keep the superclass result.
	 */
	protected boolean isCreateEdgeGesture( MouseEvent event, MouseEvent firstEventInSequence )
	{
		boolean res = super.isCreateEdgeGesture(event,firstEventInSequence);
		if (res)
		{
			final RealizedGraph graphElements = getGraph2D();
			final int edgeGestureDistance = getEdgeGestureDistance();
			final HierarchyCopy hierarchy = HierarchyCopy.forGraph( graphElements );
			if( hierarchy != null )
			{
				if( hierarchy.isGroupNode( pressedNode ) )
				{
					final NodeInfo nr = graphElements.realizerOf( pressedNode );

					// Mouse coordinates are converted so they compare with the realizer's x, y,
					// width and height.
					final double xTested = translateX( event.getX() );
					final double yTested = translateY( event.getY() );

					if ( isCreateEdgeEnabled() )
					{
						final HitInfo nodeHitInfo = hitTestNodes( xTested, yTested );
						for ( Cursor2 labels = nodeHitInfo.bendCursor(); labels.ok(); labels.next() )
						{
							final NodeLabel b = (NodeLabel) labels.current();
							if ( b.getNode() == pressedNode )
							{
								// Only the first label counts. Hits on any other label fall
								// through to the border test.
								if ( nr.getLabel( 0 ) == b )
								{
									return true;
								}
							}
						}
					}
					
					// Example: x 100, width 200, distance 10. Points with x below 110 or above 290
					// lie in the border band.
					if (xTested < nr.getX() + edgeGestureDistance || 
						xTested > nr.getX() + nr.getWidth() - edgeGestureDistance ||
						yTested < nr.getY() + edgeGestureDistance ||
						yTested > nr.getY() + nr.getHeight() - edgeGestureDistance)
					{
						return true;
					}
					// inside the inner area of a grouped node no edge is created
					res = false;
				}
			}
		}
		return res;
	}

	protected HitInfo hitTestNodes( double xTested, double yTested )
	{
		return new HitInfo( view, xTested, yTested, false, 5 );
	}

	/**
	 * Sets the distance from the node border within which a drag on a
	 * grouped node is still treated as an edge creation gesture.
	 */
	public void setEdgeGestureDistance( int edgeGestureDistance )
	{
		this.edgeGestureDistance = edgeGestureDistance;
	}

	/**
	 * Gets the distance from the node border within which a drag on a
	 * grouped node is still treated as an edge creation gesture.
	 */
	public int getEdgeGestureDistance()
	{
		return edgeGestureDistance;
	}

	/**
	 * Determines whether a drag on the first label of a grouped node
	 * is treated as an edge creation gesture.
	 */
	public boolean isCreateEdgeEnabled()
	{
		return createEdgeEnabled;
	}

	/**
	 * Specifies whether a drag on the first label of a grouped node
	 * is treated as an edge creation gesture.
	 */
	public void setCreateEdgeEnabled( boolean b )
	{
		createEdgeEnabled = b;
	}
}
