package dalrarel.layout.cost;

import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;

/**
  Implements a selection strategy to select items from a list of nodes.
 */
public interface NodeSelector
{
	/**
	  Initializes the selector by adding all specified nodes.
	 */
	void addAll(NodeQueue nodes);
	
	/**
	  Removes the specified node from this selector.
	 */
	void remove(Node node);
	
	/**
	  Adds the specified node to this selector.
	 */
	void add(Node node);

	/**
	  Determines if there are more nodes to retrieve with method {@link #next()}
	 */
	boolean hasNext();
	
	/**
	  Returns the next node to process.
	 */
	Node next();

	/**
	  Adds the specified node to this selector with the specified preference.
	 */
	void add(Node node, double preference);
}
