package dalrarel.hull;

/**
  *
  *  The node used by NodeStack
  */
class StackNode{
	protected StackNode next = null;
    protected SweepNode node;

	public StackNode(){
    // A node built this way holds no sweep node until one is assigned.
    this.node = null;
	}

	public StackNode(SweepNode node) {
    this.node = node;

	}


}
