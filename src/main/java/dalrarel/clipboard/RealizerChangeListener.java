package dalrarel.clipboard;

import graph.animation.GraphElementVisitor;
import graph.animation.NodeInfo;
import graph.animation.NodeLabel;
import graph.animation.PropertyEvent;
import dalrarel.core.base.Node;

/**
 * Listens to label text changes and fires a label edit event for the affected node
 * through the {@link dalrarel.clipboard.HierarchyCopy} of the graph.
 */
public class RealizerChangeListener implements GraphElementVisitor
{

	/**
	 * Fires a label edit event when a label text or a node realizer
	 * with a different label text has been set.
	 */
	public void visit( PropertyEvent event )
	{
		HierarchyCopy hierarchy = HierarchyCopy.forGraph( event.getGraph() );
		if ( hierarchy != null )
		{
			Node n = null;
			final String property = event.getPropertyName();
			// A text change on a label is attributed to the node that owns the label. A realizer
			// swap is attributed to the node itself.
			if ( event.getSource() instanceof NodeLabel && "text".equals( property ) )
			{
				n = ( (NodeLabel) event.getSource() ).getNode();
			}
			else if ( event.getSource() instanceof Node && "realizer".equals( property ) )
			{
				 n= (Node) event.getSource();
				 NodeInfo oldRealizer = (NodeInfo) event.getOldValue();
				 NodeInfo newRealizer = (NodeInfo) event.getNewValue();
				 // A realizer swap with equal label texts fires nothing. If either realizer is
				 // null, the event is fired.
				 if (oldRealizer != null && newRealizer != null && oldRealizer.getLabelText().equals(newRealizer.getLabelText()))
				 {
				 	//label text unchanged
				 	return;
				 }
			}
			// Any other property leaves n null, so no event is fired.
			if ( n != null )
			{
				// event type 2: label edit
				hierarchy.fireEvent( new EditEvent( hierarchy, (byte) 2, n.index(), n ) );
			}
		}
	}

}
