package dalrarel.clipboard;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import dalrarel.core.base.Node;
import graph.animation.RealizedGraph;

/**
 * Shows the nodes of a hierarchy tree by their label text; the root graph is shown as "Graph".
 */
public class NodeCellRenderer extends DefaultTreeCellRenderer
{
	public Component getTreeCellRendererComponent( JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus )
	{
		Object text = value;
		if ( value instanceof Node )
		{
			Node node = (Node) value;
			if ( node.getGraph() instanceof RealizedGraph )
			{
				// Only nodes of a RealizedGraph show their label text. Other nodes keep the node
				// object itself, which the default renderer shows as text.
				text = ( (RealizedGraph) node.getGraph() ).getNodeLabelText( node );
			}
		}
		else if ( !( value instanceof String ) )
		{
			// Strings are shown as they are; any other value, such as the root graph item, is
			// shown as "Graph".
			text = "Graph";
		}
		return super.getTreeCellRendererComponent( tree, text, selected, expanded, leaf, row, hasFocus );
	}
}
