package dalrarel.clipboard;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

import dalrarel.core.base.Node;
import graph.animation.RealizedGraph;

/**
 * The selection model of a {@link GraphTree}: the nodes of the hierarchy that are selected in the
 * tree are selected in their graphs too, and unselected there when they leave the tree selection.
 */
public class Edge extends DefaultTreeSelectionModel
{
	/**
	 * The hierarchy whose nodes this model mirrors; tree items from another hierarchy are left
	 * alone.
	 */
	private final HierarchyCopy hierarchy;

	public Edge( HierarchyCopy hierarchy )
	{
		this.hierarchy = hierarchy;
	}

	/**
	 * Passes each change of the tree selection on to the selection of the graphs.
	 */
	protected void fireValueChanged( javax.swing.event.TreeSelectionEvent e )
	{
		TreePath[] paths = e.getPaths();
		for ( int i = 0; i < paths.length; i++ )
		{
			Object item = paths[i].getLastPathComponent();
			// Only nodes whose graph is a RealizedGraph of this hierarchy are mirrored. The root
			// graph item, strings and nodes of other hierarchies only go to the tree listeners.
			if ( item instanceof Node && ( (Node) item ).getGraph() instanceof RealizedGraph
					&& HierarchyCopy.forGraph( ( (Node) item ).getGraph() ) == hierarchy )
			{
				RealizedGraph graph = (RealizedGraph) ( (Node) item ).getGraph();
				// isAddedPath(i) is true for a path that joined the selection and false for one
				// that left it, so the graph selection follows in both directions.
				graph.setNodeSelected( (Node) item, e.isAddedPath( i ) );
				graph.updateHandlers();
			}
		}
		// The tree listeners are told last, so they already see the graph selection matching the
		// tree.
		super.fireValueChanged( e );
	}
}
