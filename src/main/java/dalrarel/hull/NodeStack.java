package dalrarel.hull;

/**
  *
  *  A stack of sweep nodes
  */
class NodeStack{

	/** Number of Nodes in the stack
	  */
	private int count = 0;

	/** Top node of the stack
	  */
	private StackNode top = null;

	public NodeStack(){}
	
	public void push(SweepNode thisNode)
	{
		StackNode oldTop = top;
		top = new StackNode(thisNode);
		top.next = oldTop;
		count++;
	}

	/**
	 * The stack must not be empty; popping with no top node throws a NullPointerException.
	 */
	public SweepNode pop()
	{
		StackNode oldTop = top;
		top = oldTop.next;
		count--;
		return oldTop.node;
	}

	/**
	 * Emptiness is judged by the count, which push and pop keep equal to the number of linked
	 * nodes.
	 */
	public boolean isEmpty() {
		if (count > 0){
			return false;
		}
		return true;

	}

}
