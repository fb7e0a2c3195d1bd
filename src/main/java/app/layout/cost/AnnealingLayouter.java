package app.layout.cost;

import java.util.Random;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Cursor2;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.layout.ModelResult;

/**
 * Conflict node placement algorithm that uses a simulated annealing approach.
 */
public class AnnealingLayouter extends ConflictLayouterBase
{
  /**
   * the candidate nodes of each group
   */ 
  private Node[][] groupNodes; // Node[][], Groups, Nodes

  /**
   * the currently selected node of each group
   */
  private Node[] chosen;

  /**
   * the conflict cost of the selected node of each group
   */
  private double[] groupCost;

  /**
   * the placement groups in the current layout graph
   */
  private PlacementTask[] groups;

  /**
   * marks the currently selected nodes
   */
  private NodeMap selection;

  /**
   * the overall cost of the current solution
   */
  private double totalCost;

  /**
   * the initial temperature
   */
  private double initialTemperature = 2.5;

  /**
   * minimum number of annealing rounds, run even when no time is left
   */
  private int minIterations = 3;

  /**
   * maximum number of annealing rounds
   */
  private int maxRounds = 20;

  /**
   * minimum number of trials in each round, run even when no time is left
   */
  private int minTrials = 6;

  /**
   * The number of trials per group in each round.
   */
  private int trialsPerNode = 50;


  /**
   * determines whether the random generator uses a fixed seed
   */
  private boolean seeded = false;

  /**
   * the random generator used during the layout process
   */
  private Random random;

  /**
   * the time at which the layout calculation is started
   */
  private long startTime;

  /**
   * how much time has been allotted for the layout calculation
   */
  private long timeLimit = 2147483647L;

  /**
   * calculated value for how much time should be spent on the current
   * component
   */
  private long deadline;

  /**
   * the number of nodes in the conflict graph after its creation
   */
  private int initialSize;

  private final static boolean TRACE_ENABLED = false;

  private final static boolean CHECK_ENABLED = false;

  private final static boolean DUMP_ENABLED = false;

  /**
   * Returns whether the random generator uses a fixed seed.
   */
  public boolean isSeeded()
  {
    return seeded;
  }

  public void setSeeded(boolean seeded)
  {
    this.seeded = seeded;
  }


  /**
   * Configure the maximum run time of this layout algorithm
   */
  public void setTimeLimit(long timeLimit)
  {
    this.timeLimit = timeLimit;
  }

  public long getTimeLimit()
  {
    return timeLimit;
  }

  /**
   * check whether there is time left to run the simulation
   */
  private boolean hasTimeLeft()
  {
    long currentTime = System.currentTimeMillis();
    long timePassed = currentTime - startTime;
    if(timePassed > deadline)
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  /**
   * Builds the conflict graph and records its size.
   */
  void initGroups(PlacementTask[] layouts)
  {
    // Records the full size before any split, so each component's time share can be measured
    // against it.
    super.initGroups(layouts);

    initialSize = graph.nodeCount();
  }


  /**
   * Select node placements using the simulated annealing method
   */
  NodeQueue selectNodes(PlacementTask[] groups_)
  {
    // share the time limit according to the size of the current component
    if(timeLimit != 2147483647L)
    {
      // The time limit is shared by node count. Example: 150 of 600 nodes with a 2000 ms limit
      // gives 500 ms. The clock restarts for each component.
      double sizeRatio = (double)graph.nodeCount() / (double)initialSize;
      deadline = (long) (timeLimit *  sizeRatio );
    }
    else
    {
      // A limit of Integer.MAX_VALUE means no deadline.
      deadline = 2147483647L;
    }
    startTime = System.currentTimeMillis();

    // hold for communication with other methods for annealing
    groups = groups_;

    // build the group nodes,
    // a table from group number to a table of all nodes in that group
    buildGroupNodes();

    // the currently selected nodes from each group, indexed by group location
    chosen = new Node[groups.length];

    // a table from the nodes selection
    selection = graph.createNodeMap();

    // the random generator
    if(isSeeded())
      random = new Random(11L);
    else
      random = new Random();

    // determine first node of each conflict group, hold for next iteration
    if(pickRandomNodes(chosen))
    { // empty graph
      return new NodeQueue();
    }

    // accumulate total cost of solution
    totalCost = 0;
    // Must exist before computeTotalCost, which fills it.
    groupCost = new double[groups.length];
    totalCost = computeTotalCost();

    runAnnealing(chosen);

    // collect the selected nodes
    NodeQueue nodes = new NodeQueue();
    // Groups without candidates keep null and are left out of the result.
    for(int i = 0; i < chosen.length; i++)
    {
      if(chosen[i] != null)
        nodes.add(chosen[i]);
    }

    // dispose the selection table
    graph.disposeNodeMap(selection);
    return nodes;
  }

  /**
   * allocate a table of all nodes in each group
   */
  private void buildGroupNodes()
  {
    // Rows follow groups; columns follow the order of each task's result. Every placement must be
    // in nodeMap.
    groupNodes = new Node[groups.length][];
    for(int i = 0; i < groups.length; i++)
    {
      Chain result = groups[i].getResult();
      groupNodes[i] = new Node[result.size()];
      int count = 0;
      // adds all nodes in this group
      Cursor2 cursor = result.cursor();
      while(cursor.ok())
      {
        ModelResult placement = (ModelResult) cursor.current();
        Node node = (Node)nodeMap.get(placement);
        groupNodes[i][count++] = node;
        cursor.next();
      }
    }
  }

  /**
   * Marks one random candidate per non-empty group in selection. Returns true only when every
   * group is empty.
   */
  private boolean pickRandomNodes(Node[] chosen)
  {
    boolean isEmpty = true;
    for(int i = 0; i < groups.length; i++) // for all groups
    {
      // empty group?
      if(groupNodes[i].length == 0)
        continue;
      isEmpty = false;
      // choose random node within group
      int random_idx = (int) (random.nextInt(groupNodes[i].length));
      chosen[i] = groupNodes[i][random_idx];
      // update selection
      selection.setBool(chosen[i], true);
    }
    return isEmpty;
  }

  /**
   * Return the cost for a single node selection
   */
  private double nodeCost(Node node)
  {
    // Cost is 1 - score, plus 1 in fixed mode when the slack is positive. Example: score 0.8 with
    // slack 0.2 in fixed mode gives 0.2 + 1 = 1.2.
    double nodecost = 0;
    ModelResult placement = (ModelResult)nodeInfos.get(node);
    // in fixed mode a placement with slack costs one extra unit
    if ((placement.getSlack() > 0) && (getMode() == PHASE_FIXED)) {
       nodecost =1.0; 
    }
    double cost = (1.0 - labelScore(placement))+ nodecost;
    return cost;
  }


  /**
   * Compute the total cost of a set of node selections
   */
  private double computeTotalCost()
  {

    // Outside fixed mode, each conflict edge between two selected nodes is counted from both ends,
    // so the total holds twice its weighted cost; annealSwaps keeps the same doubling. In fixed
    // mode, groupCost counts conflicting selected neighbors, and the total adds one unit per
    // conflicting group.
    double total = 0;
    // for each group selection
    for(int i = 0; i < groups.length; i++)
    {
      groupCost[i] = 0;

      // holds node selection  Node or null
      Node node = chosen[i];
      if(node == null)
        continue;

      // add cost of all conflict edges
      boolean nodedge;
      if (getMode() != PHASE_FIXED)
        nodedge = true;
      else 
        nodedge = false;

      // edges of conflict graph from node
      EdgeCursor edgeCursor = node.edges();
      while(edgeCursor.ok()) // for each edge
      {
        Edge edge = edgeCursor.edge();
        Node other = edge.opposite(node);
        // add cost
        if(selection.getBool(other)) // other node is selected
        {
          if (nodedge) {
            double cost = edgeCosts.getDouble(edge) * getEdgeWeight();
            groupCost[i] += cost;
            total += cost;
          } else
            groupCost[i] ++;
        }
        edgeCursor.next();
      }

      if ((groupCost[i] > 0) && (!nodedge))
        total ++;  // a conflicting group counts one unit


      // compute node cost only once
      double cost = nodeCost(node);
      total += cost;
    }
    return total;
  }

  /**
   * Simulated annealing algorithm
   * Experiment with in-block permutations while the cost decreases
   */
  private void runAnnealing(Node[] chosen)
  {
    // The temperature is quartered each round: 2.5, 0.625, 0.156. Rounds stop after one with no
    // improvement, once time is out and minIterations rounds are done, or once count exceeds
    // maxRounds (at most 21 rounds).
    double currTemperature = initialTemperature;
    int count = 0;
    boolean gotCheaper = true;

    while(gotCheaper && (hasTimeLeft() || count < minIterations))
    {
      // check all groups for alternatives
      gotCheaper = annealByDegree(chosen, currTemperature, groups.length);
      currTemperature = currTemperature * 0.25;
      count++;
      // the number of rounds is limited
      if(count > maxRounds)
      {
        gotCheaper = false;
      }
    }
  }

  /**
   * return whether the total cost was lowered by a trial
   * in a number of random trials.
   * <p/>
   * A trial consists of selecting a random group, and a random alternate
   * representative in that group.
   */
  private boolean annealSwaps(Node[] currNodes, double currTemperature, int numGroups)
  {
    int numTrials = 0;
    boolean cheaperNeighbour = false;
    while (true)
    {
      // The budget is trialsPerNode times the group count, for example 50 x 8 = 400 trials. The
      // time is checked per trial, but at least minTrials run.
      if (numTrials < trialsPerNode * numGroups)
      {
        if (hasTimeLeft() || ( numTrials < minTrials))
        { // continue
        } else
        {
          break;
        }
      } else
      {
        break;
      }

      // random trial: choose group
      int group = (int) (random.nextInt(numGroups));
      // A single-candidate group uses up a trial without any change.
      if (groupNodes[group].length <= 1)
      {
        // no reselection possible in this group
        numTrials++;
        continue;
      }
      // Gets a new node for the group
      int node = (int) (random.nextInt(groupNodes[group].length));
      // The new index may pick the current node. The removals and additions below then cancel, and
      // the delta is 0.
      Node oldNode = currNodes[group];
      Node newNode = groupNodes[group][node];
      currNodes[group] = newNode;
      selection.setBool(oldNode, false);
      selection.setBool(newNode, true);

      // store previous cost for restore
      double oldTotalCost = totalCost;
      double oldGroupCost = groupCost[group];

      // calculate node's cost delta
      totalCost -= nodeCost(oldNode);
      totalCost += nodeCost(newNode);

      // remove the conflict edge costs of the old node
      EdgeCursor edgeCursor = oldNode.edges();
      while (edgeCursor.ok()) // for each edge
      {

        Edge edge = edgeCursor.edge();
        Node other = edge.opposite(oldNode);
        if (selection.getBool(other)) // other node is selected
        {
          int group2 = groupIndex.getInt(other);

          // skip placements of the same group
          if (group2 != group)
          {
            double cost = edgeCosts.getDouble(edge) * getEdgeWeight();
            groupCost[group2] -= cost;
            groupCost[group] -= cost;
            totalCost -= 2 * cost;
          }
        }
        edgeCursor.next();
      }

      // add the conflict edge costs of the new node
      edgeCursor = newNode.edges();
      while (edgeCursor.ok()) // for each edge
      {
        Edge edge = edgeCursor.edge();
        Node other = edge.opposite(newNode);
        if (selection.getBool(other)) // other node is selected
        {
          int group2 = groupIndex.getInt(other);

          // skip placements of the same group
          if (group2 != group)
          {
            double cost = edgeCosts.getDouble(edge) * getEdgeWeight();
            groupCost[group2] += cost;
            groupCost[group] += cost;
            totalCost += 2 * cost;
          }
        }
        edgeCursor.next();
      }

      // Anneal ---------------------------------------------------------------
      double costDelta = totalCost - oldTotalCost;
      // Worse moves are kept with probability exp(-delta / T); improvements and ties are always
      // kept. Example: delta 1 keeps about 0.67 at T 2.5 and about 0.0017 at T 0.156.
      if (costDelta > 0) 
      {
        // reject the worse solution with a probability depending on the temperature
        double probability = 1 - Math.exp(-costDelta / currTemperature);
        if (random.nextDouble() < probability)
        {
          // restore the previous cost
          totalCost = oldTotalCost;
          // restore the previous selection
          selection.setBool(oldNode, true);
          selection.setBool(newNode, false);
          currNodes[group] = oldNode;
          groupCost[group] = oldGroupCost;

          // restore the costs of the other groups
          EdgeCursor cursor = oldNode.edges();
          while (cursor.ok()) // for each edge
          {
            Edge edge = cursor.edge();
            Node other = edge.opposite(oldNode);
            if (selection.getBool(other)) // other node is selected
            {
              int group2 = groupIndex.getInt(other);

              // skip placements of the same group
              if (group2 != group)
              {
                double cost = edgeCosts.getDouble(edge) * getEdgeWeight();
                groupCost[group2] += cost;
              }
            }
            cursor.next();
          }


          cursor = newNode.edges();
          while (cursor.ok()) // for each edge
          {
            Edge edge = cursor.edge();
            Node other = edge.opposite(newNode);
            if (selection.getBool(other)) // other node is selected
            {
              int group2 = groupIndex.getInt(other);

              // skip placements of the same group
              if (group2 != group)
              {
                double cost = edgeCosts.getDouble(edge) * getEdgeWeight();
                groupCost[group2] -= cost;
              }
            }
            cursor.next();
          }
        }
      }

      // A rejected trial restores oldTotalCost, so only kept cheaper moves set this.
      if (oldTotalCost > totalCost)
        cheaperNeighbour = true;
      numTrials++;
    }
    return cheaperNeighbour;
  }

  /**
   * return whether the total cost was lowered by a trial. In fixed mode the
   * cost counts conflicting groups, otherwise annealSwaps is used.
   */
  boolean annealByDegree(Node[] currNodes, double currTemperature, int numGroups)
  {
    // Fixed mode counts conflicts instead of weighing them. groupCost[g] is the number of
    // conflicting selected neighbors, and the total adds one unit per group with at least one
    // conflict.
    if (getMode() != PHASE_FIXED) {
      return annealSwaps(currNodes, currTemperature, numGroups);
    }

    int numTrials = 0;
    boolean cheaperNeighbour = false;
    while (true)
    {
      if (numTrials < trialsPerNode * numGroups)
      {
        if (hasTimeLeft() || (numTrials < minTrials))
        { // continue
        } else
        {
          break;
        }
      } else
      {
        break;
      }

      // random trial: choose group
      int group = (int) (random.nextInt(numGroups));
      if (groupNodes[group].length == 0)
        continue;

      // random alternative
      int node = (int) (random.nextInt(groupNodes[group].length));
      if (groupNodes[group].length == 1)
      {
        // no reselection possible in this group
        numTrials++;
        continue;
      }
      Node oldNode = currNodes[group];
      Node newNode = groupNodes[group][node];

      currNodes[group] = newNode;
      selection.setBool(oldNode, false);
      selection.setBool(newNode, true);

      // store previous cost for restore
      double oldTotalCost = totalCost;

      double oldGroupCost = groupCost[group];

      // calculate node's cost delta
      totalCost -= nodeCost(oldNode);
      totalCost += nodeCost(newNode);


    NodeCursor oldEdges = oldNode.neighbors(); // get all neighbors of the node
      while (oldEdges.ok())
      {
        Node conflictNode = oldEdges.node();
        if (selection.getBool(conflictNode) && (conflictNode != oldNode)) {
          int group2 = groupIndex.getInt(conflictNode);
          if (group2 != group) {
             // A neighbor loses a conflict; when it reaches 0, its unit leaves the total.
             groupCost[group2] --; 
             // the other group has no conflicts left
             if (groupCost[group2] == 0)
                 totalCost--;
          } 
        }
        oldEdges.next();
      }

      double newEdgeCost = 0;
      NodeCursor newEdges = newNode.neighbors(); // get all neighbors of the node
      while (newEdges.ok())
      {
        Node conflictNode = newEdges.node();
        if (selection.getBool(conflictNode) && (conflictNode != newNode)) {
          int group2 = groupIndex.getInt(conflictNode);
          if (group2 != group) {
             // A neighbor gains a conflict; going from 0 to 1 adds its unit.
             groupCost[group2] ++; 
             newEdgeCost ++;
             // the other group becomes conflicting
             if (groupCost[group2] == 1)
                 totalCost++;
          }
        }
        newEdges.next();
      }

     // conflict count of the changed group
     groupCost[group] = newEdgeCost;

     // the group becomes conflicting
     if (oldGroupCost == 0) {
       // The moved group's own unit follows its change between no conflicts and some.
       if (newEdgeCost > 0) 
           totalCost ++;
     }

    // the group becomes conflict-free
    if (oldGroupCost > 0) {
       if (newEdgeCost == 0) 
          totalCost --;
    }   
      // Anneal ---------------------------------------------------------------
      double costDelta = totalCost - oldTotalCost;
      // Same rule as annealSwaps: worse moves are kept with probability exp(-delta / T).
      if (costDelta > 0)
      {
        // reject the worse solution with a probability depending on the temperature
        double probability = 1 - Math.exp(-costDelta / currTemperature);

        if (random.nextDouble() < probability)
        {
          // restore the previous cost
          totalCost = oldTotalCost;
          // restore the previous selection
          selection.setBool(oldNode, true);
          selection.setBool(newNode, false);
          currNodes[group] = oldNode;

          groupCost[group] = oldGroupCost;

    // Reverses the per-neighbor count changes made for this trial.
    NodeCursor oldEdgescompla = oldNode.neighbors(); // get all neighbors of the node
      while (oldEdgescompla.ok())
      {
        Node conflictNode = oldEdgescompla.node();
        int group2 = groupIndex.getInt(conflictNode);
        if (group2 != group) 
        if (selection.getBool(conflictNode)) {
           groupCost[group2] ++; 
        }
        oldEdgescompla.next();
      }


    NodeCursor newEdgescompla = newNode.neighbors(); // get all neighbors of the node
      while (newEdgescompla.ok()) 
      {
        Node conflictNode = newEdgescompla.node();
        int group2 = groupIndex.getInt(conflictNode);
        if (group2 != group) 
        if (selection.getBool(conflictNode)) {
             groupCost[group2] --; 
        }
        newEdgescompla.next();
      }
        }
      }

      if (oldTotalCost > totalCost)
        cheaperNeighbour = true;
      numTrials++;
    }
    return cheaperNeighbour;
  }
}
