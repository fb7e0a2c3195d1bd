package dalrarel.layout2;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.hull.Corner;
import dalrarel.layout.LayoutGraph;
import dalrarel.graph.util.EdgeValuesFactory;

/**
 * An abstract base class for layout strategies that arrange nodes in rows.
 * It computes the vertical row offsets itself; subclasses place the nodes
 * within the rows.
 * 
 */
public abstract class AbstractRowLayouter implements HierarchicDrawerKeys
{
  /**
   * The distance (inter space) between two neighbouring nodes.
   */
  protected double nodeDistance = 20;
  /**
   * The distance between two neighbouring rows.
   */
  protected double rowDistance = 60;
  /**
   * the border around every cluster/node 
   */
  protected double borderDistance = 5;
  protected double extraSpacing = 0;
  
  /**
   * Nodes for which this map holds a value get no border margins.
   */
  protected NodeMap excludedNodes;

  /**
   * The key to the edge label heights that may widen the gap between rows.
   */
  protected Object labelKey;

  /**
   * the graph we are currently laying out 
   */
  protected LayoutGraph layoutGraph;
  
  /**
   * some cached values for coordinates to avoid multiple computation
   */
  protected NodeMap coordinates;
  

  /**
   * Sets the border distance.
   * 
   * @param border the border
   */
  public void setRightBorder(double border)
  {
    // Despite the name, this sets borderDistance, the upper offset for the computed gaps.
    borderDistance = border;
  }
  
  public void setTopBorder(double border){
	  // Despite the name, this sets extraSpacing.
	  extraSpacing = border; 
  }
  
  public double getBorderDistance(){
	  return borderDistance;
  }
  
  public double getExtraSpacing(){
	  return extraSpacing;
  }

  /**
   * Sets the minimum distance between two nodes in a row.
   * 
   * @param distance the minimum internode distance
   */
  public void setLeftBorder(double distance)
  {
    // Despite the name, this sets nodeDistance, the lower offset for the computed gaps.
    nodeDistance = distance;
  }

  /**
   * Sets the minimum distance between two neighbouring rows.
   * 
   * @param distance the minimum row distance
   */
  public void setBottomBorder(double distance)
  {
    // Despite the name, this sets rowDistance, the minimum gap used by computeRowOffsets.
    rowDistance = distance;
  }

  /**
   * Sets the map of nodes that get no border margins.
   * Any node for which the given map holds a value is laid out
   * without border margins.
   * 
   * @param excludedNodes the map of excluded nodes.
   */
  public void applyLayoutSettings(NodeMap excludedNodes)
  {
    this.excludedNodes = excludedNodes;
  }

  /**
   * @return the minimum distance between two nodes in a row
   */
  public double getNodeDistance()
  {
    return nodeDistance;
  }

  /**
   * @return the gap for the rows
   */
  public double getRowDistance()
  {
    return rowDistance;
  }

  /**
   * Sets the key of the edge label heights.
   * These heights are taken into account for the gap between rows.
   * 
   * @param labelKey the key to the labels to use.
   */
  public void setLabelKey(Object labelKey)
  {
    this.labelKey = labelKey;
  }

  /**
   * Assigns the given nodes to successive rows. Determines the vertical
   * position of any row.
   * 
   * @param rows the array of NodeQueues that define the rows.
   */
  public void layoutSequences(LayoutGraph graph, NodeQueue[] rows)
  {
    // Each queue's cursor stands for one row, so the array order is the top-to-bottom row order.
    NodeCursor[] cursors = new NodeCursor[rows.length];
    for (int i = 0; i < rows.length; i++)
    {
      cursors[i] = rows[i].nodes();
    }
    computeRowOffsets(graph, cursors);
  }

  /**
   * Assigns the given nodes to successive rows.
   *
   * @param cursors the NodeCursors that define the rows.
   */
  public void computeRowOffsets(LayoutGraph graph, NodeCursor[] cursors)
  {
    double[] offsets = new double[cursors.length];
    double offset = 0;

    for (int i = 0; i < cursors.length; i++)
    {
      //determine the vertical extent of cursors[i]
      double height = 0;
      NodeCursor nc = cursors[i];
      for (nc.toFirst(); nc.ok(); nc.next())
      {
        // A row's height is its tallest node. An empty row keeps height 0 but still advances the
        // offset by the row gap.
        height = Math.max(height, graph.getHeight2(nc.node()));
      }

      offsets[i] = height;
      //center the nodes in row[i] vertically within the row
      for (nc.toFirst(); nc.ok(); nc.next())
      {
        // Centers a shorter node in its row. A node of height 20 in a row of height 30 gets a
        // yOffset of 5.
        double yOffset = (offsets[i] - graph.getHeight2(nc.node())) / 2;

        graph.setLocation(nc.node(),
                              new Corner(graph.getX(nc.node()), offset + yOffset));
      }

      // rowDistance is the minimum gap between rows, and edge labels can only widen it.
      double rowgap = getRowDistance();
      //find any labeled edge and adjust the vertical gap to the maximum edge label height.
      if (this.labelKey != null)
      {
        DataMap labels = graph.getDataMap(this.labelKey);
        if (labels != null)
        {
          for (nc.toFirst(); nc.ok(); nc.next())
          {
            EdgeCursor ec = nc.node().edges();
            // Every edge of a row's nodes counts, incoming and outgoing. An edge between two rows
            // can therefore widen the gap below each of them.
            for (; ec.ok(); ec.next())
            {
              rowgap = Math.max(rowgap, labels.getDouble(ec.edge()));
            }
          }
        }
      }
      // With rows of height 30 and 50 and a row gap of 60, the rows start at 0 and 90.
      offset += offsets[i] + rowgap;

      // Rewinds the cursor so the caller can read the row again.
      nc.toFirst();
    }

  } 

  /**
   * Lays out the nodes of the given rows.
   * 
   * Prepares the cached coordinates, places the nodes and frees the cache afterwards.
   * 
   * @param rows the rows of nodes, in proper order.
   */
  public void layoutNodes(LayoutGraph graph, NodeQueue[] rows, DataMap borders){
	  
	  // Must be set first, because prepareCoordinates, placeNodes and the margin getters all read
	  // layoutGraph.
	  this.layoutGraph = graph;
	  //we need correct numbers first
	  prepareCoordinates(rows);
	  //at first we place all nodes
	  placeNodes(rows, borders);
	  //free memory
	  clearCoordinates();
  }  
  
  /**
   * Places the nodes of the given rows.
   * 
   * @param rows the rows of nodes, in proper order.
   */
  protected abstract void placeNodes(NodeQueue[] rows, DataMap prefLengths);
  
  public double getTopBound(Node node){
	  return layoutGraph.getX(node) - getLeftMargin(node);
  }
  
  public double getBottomBound(Node node){
	  return layoutGraph.getX(node) + layoutGraph.getWidth2(node) + getRightMargin(node);
  }
  
  public double getLeftBound(Node node){
	  return layoutGraph.getY(node) - getTopMargin(node);
  }
  
  public double getRightBound(Node node){
	  return layoutGraph.getY(node)  + layoutGraph.getHeight2(node) + getBottomMargin(node);
  }
  
  public double getExtentX(Node node){
	  // Width plus both margins, for example 40 + 5 + 3 = 48. For an excluded node this is just
	  // the width.
	  return layoutGraph.getWidth2(node) + getLeftMargin(node) + getRightMargin(node);
  }
  
  public double getExtentY(Node node){
	  return layoutGraph.getHeight2(node) + getTopMargin(node) + getBottomMargin(node);
  }
  
  
  public double getLeftMargin(Node node){
		  // The exclusion is checked before the border data, so an excluded node gets 0 even when
		  // a border value exists. excludedNodes must be set through applyLayoutSettings before
		  // any margin is asked for.
		  if(excludedNodes.get(node)!=null) return 0;
		  else {
			  DataMap borderData = layoutGraph.getDataMap(borderLeftKey);
			  if(borderData!=null) return borderData.getDouble(node);
		  }
		  // A node also gets 0 when the graph has no provider for this key.
		  return 0;
  }
  
  public double getRightMargin(Node node){
      if(excludedNodes.get(node)!=null) return 0;
      else {
		  DataMap  borderData = layoutGraph.getDataMap(borderRightKey);
		  if(borderData!=null) return borderData.getDouble(node);
      }
      return 0;
  }
  
  public double getTopMargin(Node node){
      if(excludedNodes.get(node)!=null) return 0;
      else {
		  DataMap borderData  = layoutGraph.getDataMap(borderTopKey);
		  if(borderData!=null) return borderData.getDouble(node);
      }
      return 0;
  }
  
  public double getBottomMargin(Node node){
      if(excludedNodes.get(node)!=null) return 0;
      else {
		  DataMap borderData  = layoutGraph.getDataMap(borderBottomKey);
		  if(borderData!=null) return borderData.getDouble(node);
      }
      return 0;
  }
  
  /**
   * gets the horizontal distance from the left bound to the center of a node 
   * 
   * @param node
   * @return half the width of the node plus its left margin 
   */
  public double getCenterX(Node node){
	  // A width of 40 and a left margin of 5 give 25.
	  return layoutGraph.getWidth2(node)/2 + getLeftMargin(node);
  }
  
  /**
   * gets the horizontal distance from the center to the right bound of a node 
   * 
   * @param node
   * @return half the width of the node plus its right margin 
   */
  public double getCenterY(Node node){
	  return layoutGraph.getWidth2(node)/2 + getRightMargin(node);
  }
  
  /**
   * gets the vertical distance from the top bound to the center of a node 
   * 
   * @param node
   * @return half the height of the node plus its top margin 
   */
  public double getLeftCenter(Node node){
	  return layoutGraph.getHeight2(node)/2 + getTopMargin(node);
  }
  
  /**
 * gets the vertical distance from the center to the bottom bound of a node 
 * 
 * @param node
 * @return half the height of the node plus its bottom margin 
 */
public double getRightCenter(Node node){
	  return layoutGraph.getHeight2(node)/2 + getBottomMargin(node);
  }
  
  /**
   * Fills the coordinate cache with the distances of the nodes,
   * including the borders between neighbouring nodes of a row.
   * 
   * @param rows the rows of nodes
   */
  protected void prepareCoordinates(NodeQueue[] rows){
	  DataMap borderRightData;
	  DataMap borderLeftData;
      borderRightData   = layoutGraph.getDataMap(borderRightKey);
	  borderLeftData    = layoutGraph.getDataMap(borderLeftKey);
	  
	  DataMap distanceData = layoutGraph.getDataMap(distanceKey);
	  //now build values
	  coordinates = EdgeValuesFactory.create(new double[layoutGraph.nodeCount()]);
	  
	  // Without a distanceKey provider, the gaps are computed with borderDistance as the upper
	  // offset and nodeDistance as the lower offset.
	  if(distanceData==null){
		    //lets compute this by itself -
			EdgeGap edgeGapComputer = new EdgeGap();
			edgeGapComputer.setUpperOffset(getBorderDistance());
			edgeGapComputer.setLowerOffset(getNodeDistance());
			edgeGapComputer.adjustSpacingWithLimits(layoutGraph, rows, excludedNodes, coordinates);
	  } else {
		  //simply copy the data
		  NodeCursor nc = layoutGraph.nodes();
		  for(;nc.ok();nc.next()){
			  Node node = nc.node();
			  coordinates.setDouble(node,distanceData.getDouble(node));
		  } 
	  }
	  
	  //add the borders between neighbouring nodes 
	  for(int j =0; j< rows.length;j++){
		 
	     NodeQueue nq = rows[j];
		 NodeCursor nc = nq.nodes();
		  
		 // An empty row is skipped, and a single node keeps its value unchanged.
		 if(nc.ok()){
			Node n2 = nc.node();
			nc.next();
		 
			while(nc.ok()) {
				Node n1 = n2;
				n2 = nc.node();
				// Each node's gap grows by its own right border and its right neighbour's left
				// border. For example, 20 + 5 + 3 = 28. The last node of a row gets no border
				// added.
				double value = coordinates.getDouble(n1);
				if(borderRightData!=null) value += borderRightData.getDouble(n1);
				if(borderLeftData!=null)   value += borderLeftData.getDouble(n2);
				coordinates.setDouble(n1,value);
				nc.next();
			} 
		 }
	  }
  }
  
  protected double getCoordinate(Node node){
	  return coordinates.getDouble(node);
  }
  protected void clearCoordinates(){
	  coordinates = null;
  }
}
