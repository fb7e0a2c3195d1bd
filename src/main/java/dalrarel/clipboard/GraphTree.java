/*
 * Swing tree over a HierarchyCopy that uses a HierarchyTreeModel unless a model is given, an Edge
 * selection model bound to the same hierarchy and a NodeCellRenderer.
 */
package dalrarel.clipboard;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;

import graph.animation.RealizedGraph;

public class GraphTree extends JTree
{
	public GraphTree( HierarchyCopy hierarchy )
	{
		this( hierarchy, new HierarchyTreeModel( hierarchy ) );
	}

	public GraphTree( HierarchyCopy hierarchy, TreeModel model)
	{
		super( model );
		setLargeModel(true);	
		setSelectionModel( new Edge( hierarchy ) );
		setCellRenderer(new NodeCellRenderer());
		
		// Cells become editable only when the hierarchy's root graph is a RealizedGraph.
		if (hierarchy.getRootGraph() instanceof RealizedGraph)
		{
			setEditable( true );
			setCellEditor(new DefaultTreeCellEditor(this,new DefaultTreeCellRenderer()));
		}
		setLargeModel(true);	
	}

}
