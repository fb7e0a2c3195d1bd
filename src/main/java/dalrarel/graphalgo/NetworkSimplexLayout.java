/*
 * Ranks the nodes of a directed graph with network simplex. Initial ranks come from a longest-path
 * pass or from the caller. A spanning tree, either of tight edges or given by the caller, is
 * stored as per-node child lists, and each tree edge gets a cut value. The main loop repeatedly
 * takes a tree edge with negative cut value, swaps it for the crossing non-tree edge of least
 * slack, patches cut values along the cycle, and renumbers only the affected subtree. Subtree
 * tests rely on the entryTime/exitTime numbering, so each tree change is renumbered before the
 * next test, and the final ranks are shifted to start at 0.
 */
package dalrarel.graphalgo;

import java.util.ArrayList;
import java.util.Stack;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.graph.util.queue.GraphNodeQueue;

/**
 * Assigns integer ranks to the nodes of a graph with the network simplex method,
 * minimising the weighted sum of edge lengths.
 */
class NetworkSimplexLayout {
   private Graph graph;
   /**
    * Weight per edge index; 1 for every edge when no weight map is given.
    */
   private int[] edgeWeight;
   private int[] edgeMinLength;
   private int[] nodeRank;
   private Node rootNode;
   /**
    * Running postorder number used while a subtree is renumbered.
    */
   private int orderCounter;
   /**
    * Postorder number of each node in the current tree; a child always finishes before its parent,
    * so it has the smaller value.
    */
   private int[] exitTime;
   /**
    * Smallest postorder number inside the node's subtree, so x is below v exactly when
    * entryTime[v] <= exitTime[x] <= exitTime[v].
    */
   private int[] entryTime;
   /**
    * Tree edge joining each node to its parent; the root has none.
    */
   private Edge[] parentEdge;
   private int[] depth;
   /**
    * Per node, the tree edges to its children; each entry's value is the child's node index.
    */
   private NetworkSimplexLayout.EntryList[] childLists;
   /**
    * Position in edgeQueue where pollCandidate resumes its round-robin scan.
    */
   private NetworkSimplexLayout.ListEntry cursor;
   private boolean[] treeEdgeMark;
   /**
    * All current tree edges, linked through the listEntries2 entries.
    */
   private NetworkSimplexLayout.EntryList edgeQueue;
   /**
    * Cut value per edge index, kept up to date only for tree edges.
    */
   private int[] cutValue;
   private int nodeCount;
   private int edgeCount;
   /**
    * Set by collectPath: true when an edge points against the direction in which the tree path is
    * walked.
    */
   private boolean[] flipped;
   /**
    * Explicit stack for the iterative renumbering; each node is pushed at most once per call, so
    * nodeCount slots suffice.
    */
   private int[] stack;
   /**
    * Rank offset each node inherits from its parent during renumbering.
    */
   private int[] parentSteps;
   /**
    * Counter whose parity tells whether a node on the stack is being entered or left.
    */
   private int[] balance;
   private Edge[] edges;
   private int[] edgeSource;
   private int[] edgeTarget;
   private ArrayList tmpPath;
   private ArrayList tmpPath2;
   private NetworkSimplexLayout.ListEntry[] listEntries;
   private NetworkSimplexLayout.ListEntry[] listEntries2;

   /**
    * Uses unit weights and unit minimum lengths, takes the first node as root, and computes both
    * the initial ranks and the initial tree.
    */
   public int layout(Graph graph, NodeMap rankMap, DataMap weights, DataMap minLengths) {
      return this.layout(graph, rankMap, weights, minLengths, null, null, false);
   }

   /**
    * Returns the number of rank levels: 0 for an empty graph, 1 for a single node, otherwise the
    * value from normalize. The rank map is read only when useGivenRanks is set, and it is always
    * written at the end. Given tree marks replace the tight-edge search; markTreeEdges follows
    * only marked edges from the root, so a node those edges do not reach gets no parent edge.
    */
   public int layout(Graph graph, NodeMap rankMap, DataMap weights, DataMap minLengths, DataMap treeEdges, Node root, boolean useGivenRanks) {
      if(graph.nodeCount() < 1) {
         return 0;
      } else if(graph.nodeCount() == 1) {
         rankMap.setInt(graph.firstNode(), 0);
         return 1;
      } else {
         this.graph = graph;
         this.initialize(rankMap, weights, minLengths, useGivenRanks, root, treeEdges);

         Edge leaving;
         // Each pass removes one tree edge with a negative cut value and adds the crossing edge of
         // least slack. The loop ends when one scan of pollCandidate finds no negative cut value.
         while((leaving = this.pollCandidate()) != null) {
            Edge entering = this.findMinSlackEdge(leaving);
            this.exchangeEdges(leaving, entering);
         }

         int height = this.normalize();
         NodeCursor nodes = graph.nodes();

         while(nodes.ok()) {
            rankMap.setInt(nodes.node(), this.nodeRank[nodes.node().index()]);
            nodes.next();
         }

         return height;
      }
   }

   /**
    * Order matters here. Ranks must exist before tight edges are searched. Tree marks must exist
    * before markTreeEdges builds the child lists and edgeQueue. The endpoint arrays, stack and
    * edgeQueue cursor must be ready before computeCutValues numbers the tree.
    */
   private void initialize(NodeMap rankMap, DataMap weights, DataMap minLengths, boolean useGivenRanks, Node root, DataMap treeEdges) {
      this.nodeCount = this.graph.nodeCount();
      this.edgeCount = this.graph.edgeCount();
      this.edgeWeight = new int[this.edgeCount];
      EdgeCursor edgeCursor;
      Edge edge;
      if(weights != null) {
         edgeCursor = this.graph.edges();

         while(edgeCursor.ok()) {
            edge = edgeCursor.edge();
            this.edgeWeight[edge.index()] = weights.getInt(edge);
            edgeCursor.next();
         }
      } else {
         for(int i = 0; i < this.edgeWeight.length; ++i) {
            this.edgeWeight[i] = 1;
         }
      }

      this.edgeMinLength = new int[this.edgeCount];
      if(minLengths != null) {
         edgeCursor = this.graph.edges();

         while(edgeCursor.ok()) {
            edge = edgeCursor.edge();
            this.edgeMinLength[edge.index()] = minLengths.getInt(edge);
            edgeCursor.next();
         }
      } else {
         for(int i = 0; i < this.edgeWeight.length; ++i) {
            this.edgeMinLength[i] = 1;
         }
      }

      this.nodeRank = new int[this.nodeCount];
      NodeCursor nodes;
      if(useGivenRanks) {
         nodes = this.graph.nodes();

         while(nodes.ok()) {
            Node node = nodes.node();
            this.nodeRank[node.index()] = rankMap.getInt(node);
            nodes.next();
         }
      } else {
         this.computeInitialRanks();
      }

      this.exitTime = new int[this.nodeCount];
      this.entryTime = new int[this.nodeCount];
      this.depth = new int[this.nodeCount];
      this.parentEdge = new Edge[this.nodeCount];
      this.cutValue = new int[this.edgeCount];
      this.edgeQueue = new NetworkSimplexLayout.EntryList();
      // Without an explicit root, the node at the start of the node cursor becomes the root.
      if(root == null) {
         nodes = this.graph.nodes();
         this.rootNode = nodes.node();
      } else {
         this.rootNode = root;
      }

      // Each edge gets two entries because an entry has only one pair of links. A tree edge sits
      // in its parent's child list through listEntries and in edgeQueue through listEntries2 at
      // the same time.
      this.listEntries = new NetworkSimplexLayout.ListEntry[this.edgeCount];
      this.listEntries2 = new NetworkSimplexLayout.ListEntry[this.edgeCount];
      edgeCursor = this.graph.edges();

      while(edgeCursor.ok()) {
         edge = edgeCursor.edge();
         int index = edge.index();
         this.listEntries[index] = new NetworkSimplexLayout.ListEntry(index, edge);
         this.listEntries2[index] = new NetworkSimplexLayout.ListEntry(index, edge);
         edgeCursor.next();
      }

      this.childLists = new NetworkSimplexLayout.EntryList[this.nodeCount];

      for(int i = 0; i < this.childLists.length; ++i) {
         this.childLists[i] = new NetworkSimplexLayout.EntryList();
      }

      this.treeEdgeMark = new boolean[this.edgeCount];
      if(treeEdges != null) {
         edgeCursor = this.graph.edges();

         while(edgeCursor.ok()) {
            edge = edgeCursor.edge();
            if(treeEdges.getBool(edge)) {
               this.treeEdgeMark[edge.index()] = true;
            }

            edgeCursor.next();
         }
      } else {
         // With no tree given, a tree of tight edges is searched from the root.
         this.markCriticalEdges();
      }

      this.markTreeEdges();
      // The cursor is set only after markTreeEdges has filled edgeQueue, so it starts at the first
      // tree edge.
      this.cursor = this.edgeQueue.head;
      this.flipped = new boolean[this.edgeCount];
      this.balance = new int[this.nodeCount];
      this.parentSteps = new int[this.nodeCount];
      this.edgeSource = new int[this.edgeCount];
      this.edgeTarget = new int[this.edgeCount];
      this.edges = this.graph.getEdgeArray();

      // Endpoints are cached by array position; findMinSlackEdge uses these positions as edge
      // indices into edgeMinLength and edges.
      for(int i = 0; i < this.edgeCount; ++i) {
         edge = this.edges[i];
         this.edgeSource[i] = edge.source().index();
         this.edgeTarget[i] = edge.target().index();
      }

      this.tmpPath = new ArrayList(this.nodeCount);
      this.tmpPath2 = new ArrayList(this.nodeCount);
      this.stack = new int[this.nodeCount];
      this.computeCutValues();
   }

   // Numbers the spanning tree and computes the cut values from the deepest nodes upwards.
   private void computeCutValues() {
      // The root starts the postorder numbering at 1 with depth 0; no node is marked as changed,
      // so every offset is 0 and the ranks stay as they are.
      this.updateSubtreeInformation(this.rootNode, null, 1, 0);
      int count = this.graph.nodeCount();
      GraphNodeQueue buckets = new GraphNodeQueue(this.graph);
      NodeCursor nodes = this.graph.nodes();

      while(nodes.ok()) {
         Node node = nodes.node();
         // The key count minus depth makes deeper nodes come out first. Every child's tree edge
         // therefore has its cut value before the parent edge is computed from it.
         buckets.add(node, count - this.depth[node.index()]);
         nodes.next();
      }

      while(!buckets.isEmpty()) {
         this.updateCutValue(buckets.removeMin());
      }

      buckets.dispose();
   }

   /**
    * Longest-path ranking, starting from 0 for every node. Nodes are visited in topological order,
    * and each target is raised to at least its source's rank plus the edge's minimum length. For
    * a→b (length 1), b→c (length 2) and a→c (length 1): a stays 0, b becomes 1, and c becomes 1
    * and then 3.
    */
   private void computeInitialRanks() {
      NodeCursor nodes = GraphAlgorithms.topologicalOrder(this.graph).nodes();

      while(nodes.ok()) {
         Node node = nodes.node();
         int rank = this.nodeRank[node.index()];
         EdgeCursor edgeCursor = node.outEdges();

         while(edgeCursor.ok()) {
            Edge edge = edgeCursor.edge();
            int targetRank = this.nodeRank[edge.target().index()];
            int minRank = rank + this.edgeMinLength[edge.index()];
            if(minRank > targetRank) {
               this.nodeRank[edge.target().index()] = minRank;
            }

            edgeCursor.next();
         }

         nodes.next();
      }

   }

   // Marks a tree of tight edges (slack 0) reachable from the root by depth-first search.
   private void markCriticalEdges() {
      new InitialRanker().rank(this.graph, this.nodeRank, this.edgeMinLength);
      Stack pending = new Stack();
      pending.push(this.rootNode);
      boolean[] visited = new boolean[this.nodeCount];
      // One cursor per node keeps its scan position, so a node that returns to the top of the
      // stack resumes after the last edge it tried instead of starting over.
      EdgeCursor[] cursors = new EdgeCursor[this.nodeCount];
      NodeCursor nodes = this.graph.nodes();

      while(nodes.ok()) {
         cursors[nodes.node().index()] = nodes.node().edges();
         nodes.next();
      }

      while(!pending.isEmpty()) {
         Node node = (Node)pending.peek();
         visited[node.index()] = true;
         EdgeCursor edgeCursor = cursors[node.index()];

         while(edgeCursor.ok()) {
            Edge edge = edgeCursor.edge();
            Node other = edge.opposite(node);
            // Edges are followed in either direction, but slack is always target rank minus source
            // rank minus minimum length, so only tight edges join the tree.
            if(!visited[other.index()] && this.nodeRank[edge.target().index()] - this.nodeRank[edge.source().index()] - this.edgeMinLength[edge.index()] == 0) {
               this.treeEdgeMark[edge.index()] = true;
               pending.push(other);
               // The search descends into one new neighbour at a time; the current node stays on
               // the stack and continues its scan once that neighbour is finished.
               break;
            }

            edgeCursor.next();
         }

         // A node is popped only when its scan found no further usable edge to an unvisited node.
         if(pending.peek() == node) {
            pending.pop();
         }
      }

   }

   /**
    * Builds the tree structure from treeEdgeMark with the same resumable depth-first search. For
    * each marked edge that reaches an unvisited node, it records the edge as that node's
    * parentEdge, adds it to the current node's child list with the child index as value, and
    * appends it to edgeQueue. Marked edges that lead back to visited nodes are skipped.
    */
   private void markTreeEdges() {
      Stack pending = new Stack();
      pending.push(this.rootNode);
      boolean[] visited = new boolean[this.nodeCount];
      EdgeCursor[] cursors = new EdgeCursor[this.nodeCount];
      NodeCursor nodes = this.graph.nodes();

      while(nodes.ok()) {
         cursors[nodes.node().index()] = nodes.node().edges();
         nodes.next();
      }

      while(!pending.isEmpty()) {
         Node node = (Node)pending.peek();
         visited[node.index()] = true;
         EdgeCursor edgeCursor = cursors[node.index()];

         while(edgeCursor.ok()) {
            Edge edge = edgeCursor.edge();
            Node other = edge.opposite(node);
            if(!visited[other.index()] && this.treeEdgeMark[edge.index()]) {
               NetworkSimplexLayout.ListEntry entry = this.listEntries[edge.index()];
               entry.value = other.index();
               this.childLists[node.index()].append(entry);
               this.parentEdge[other.index()] = edge;
               this.edgeQueue.append(this.listEntries2[edge.index()]);
               pending.push(other);
               break;
            }

            edgeCursor.next();
         }

         if(pending.peek() == node) {
            pending.pop();
         }
      }

   }

   /**
    * Computes the cut value of the edge joining node to its parent from the node's incident edges
    * alone. This only works once the cut values of the tree edges to its children are known. The
    * root has no parent edge and is skipped. Example: at node v with parent edge u→v of weight 2,
    * a non-tree edge v→w of weight 3 counts as head-to-tail after the parent edge and gives 2 - 3
    * = -1. An edge w→v instead gives 2 + 3 = 5.
    */
   private void updateCutValue(Node node) {
      if(node != this.rootNode) {
         Edge parent = this.parentEdge[node.index()];
         int value = this.edgeWeight[parent.index()];
         EdgeCursor edgeCursor = node.edges();

         while(edgeCursor.ok()) {
            Edge edge = edgeCursor.edge();
            int index = edge.index();
            if(this.treeEdgeMark[index]) {
               if(edge != parent) {
                  if(this.isAdjacent(edge, parent)) {
                     value += this.cutValue[index] - this.edgeWeight[index];
                  } else {
                     value += this.edgeWeight[index] - this.cutValue[index];
                  }
               }
            } else if(this.isAdjacent(parent, edge)) {
               value -= this.edgeWeight[index];
            } else {
               value += this.edgeWeight[index];
            }

            edgeCursor.next();
         }

         this.cutValue[parent.index()] = value;
      }
   }

   // True if the two edges are joined head to tail.
   private boolean isAdjacent(Edge first, Edge second) {
      return first.source() == second.target() || first.target() == second.source();
   }

   /**
    * Renumbers the subtree of start, with postorder numbers from counterStart and depths from
    * startDepth. When changed is non-null, changed and everything below it move by the same rank
    * offset.
    */
   private void updateSubtreeInformation(Node start, Node changed, int counterStart, int startDepth) {
      this.updateSubtreeInformation2(start, changed, counterStart, startDepth);
   }

   // Iterative depth-first renumbering of the subtree below start; the ranks below changed are shifted.
   private void updateSubtreeInformation2(Node start, Node changed, int counterStart, int startDepth) {
      // The counter restarts here so that numbers outside the renumbered subtree stay valid.
      this.orderCounter = counterStart;
      int top = 0;
      int changedIndex = changed == null?-1:changed.index();
      int startIndex = start.index();
      this.stack[0] = startIndex;
      this.parentSteps[startIndex] = 0;
      int currentDepth = startDepth;

      while(top >= 0) {
         int current = this.stack[top];
         // Each visit increments balance twice, once on entry and once on exit. Parity therefore
         // tells whether the node at the top is being entered or left, and the array never needs
         // resetting between calls.
         if(this.balance[current] % 2 == 0) {
            int offset = this.parentSteps[current];
            ++this.balance[current];
            // The counter is read without advancing, so entryTime equals the postorder number of
            // the first node finished below this one.
            this.entryTime[current] = this.orderCounter;
            this.depth[current] = currentDepth;
            // At the changed node, the offset makes its parent edge tight. As source, its new rank
            // is the target's rank minus the minimum length; as target, it is the source's rank
            // plus the minimum length. Example: parent edge p→c of length 1 with p at 4 and c at 7
            // gives offset 1 + 4 - 7 = -2, moving c to 5.
            if(current == changedIndex) {
               Edge edge = this.parentEdge[changedIndex];
               Node source = edge.source();
               if(source == changed) {
                  offset = -this.edgeMinLength[edge.index()] - this.nodeRank[source.index()] + this.nodeRank[edge.target().index()];
               } else {
                  offset = this.edgeMinLength[edge.index()] + this.nodeRank[source.index()] - this.nodeRank[edge.target().index()];
               }
            }

            this.nodeRank[current] += offset;
            ++currentDepth;

            // All children are pushed at once and inherit this node's offset; the node stays below
            // them on the stack until they are done.
            for(NetworkSimplexLayout.ListEntry child = this.childLists[current].head; child != null; child = child.next) {
               this.parentSteps[child.value] = offset;
               ++top;
               this.stack[top] = child.value;
            }
         } else {
            // On the second visit the node receives its postorder number and the depth steps back
            // up.
            ++this.balance[current];
            this.exitTime[current] = this.orderCounter++;
            --top;
            --currentDepth;
         }
      }

   }

   /**
    * Recursive form of the same renumbering; changed must be non-null here because its index is
    * read directly.
    */
   private void updateSubtreeInformation1(Node start, Node changed, int counterStart, int startDepth) {
      this.orderCounter = counterStart;
      this.visitSubtree(start.index(), changed.index(), startDepth, 0);
   }

   /**
    * Sets entry time, depth and rank offset on the way down, and assigns the postorder number on
    * the way back up. The changed node's offset is computed as in the iterative version and passed
    * on to its descendants.
    */
   private void visitSubtree(int nodeIndex, int changedIndex, int nodeDepth, int offset) {
      this.entryTime[nodeIndex] = this.orderCounter;
      this.depth[nodeIndex] = nodeDepth;
      if(nodeIndex == changedIndex) {
         Edge edge = this.parentEdge[changedIndex];
         Node source;
         if((source = edge.source()).index() == changedIndex) {
            offset = -this.edgeMinLength[edge.index()] - this.nodeRank[source.index()] + this.nodeRank[edge.target().index()];
         } else {
            offset = this.edgeMinLength[edge.index()] + this.nodeRank[source.index()] - this.nodeRank[edge.target().index()];
         }
      }

      this.nodeRank[nodeIndex] += offset;

      for(NetworkSimplexLayout.ListEntry child = this.childLists[nodeIndex].head; child != null; child = child.next) {
         this.visitSubtree(child.value, changedIndex, nodeDepth + 1, offset);
      }

      this.exitTime[nodeIndex] = this.orderCounter++;
   }

   /**
    * True when node lies on the same side of edge's cut as the root, that is, outside the subtree
    * below the tree edge.
    */
   private boolean findMinSlackEdgeHelper(Edge edge, Node node) {
      return !this.isOnTreePath(edge, node, this.rootNode);
   }

   private boolean isOnTreePath(Edge edge, Node first, Node second) {
      // The edge's endpoints are passed target first, which separates treats the same as source
      // first.
      return this.separates(edge.target().index(), edge.source().index(), first.index(), second.index());
   }

   // True if exactly one of the two nodes lies in the subtree cut off by the tree edge between a and b.
   private boolean separates(int a, int b, int first, int second) {
      int subtreeExit;
      int subtreeEntry;
      // The endpoint with the smaller exitTime is the child, so its range covers exactly the
      // subtree below the edge.
      if(this.exitTime[a] > this.exitTime[b]) {
         subtreeExit = this.exitTime[b];
         subtreeEntry = this.entryTime[b];
      } else {
         subtreeExit = this.exitTime[a];
         subtreeEntry = this.entryTime[a];
      }

      int firstExit = this.exitTime[first];
      int secondExit = this.exitTime[second];
      // False when both nodes are inside the range or both are outside it.
      if(subtreeEntry <= firstExit && subtreeEntry <= secondExit && subtreeExit >= firstExit && subtreeExit >= secondExit || (subtreeEntry > firstExit || subtreeExit < firstExit) && (subtreeEntry > secondExit || subtreeExit < secondExit)) {
         return false;
      }

      return true;
   }

   // Collects the tree path from first to second through their common ancestor and records each edge's direction.
   private Node collectPath(Node first, Node second, ArrayList path, boolean[] flags) {
      int firstIndex = first.index();
      int secondIndex = second.index();
      // The caller must clear path; only the helper list for second's side is cleared here.
      this.tmpPath2.clear();

      // Climbs from second while it is deeper, keeping those edges for the tail of the path. The
      // flag is true when the edge points away from second, against the walk from first to second.
      for(; this.depth[firstIndex] < this.depth[secondIndex]; secondIndex = second.index()) {
         Edge edge = this.parentEdge[secondIndex];
         this.tmpPath2.add(edge);
         flags[edge.index()] = edge.target() != second;
         second = edge.opposite(second);
      }

      // Climbs from first while it is deeper; the flag is true when the edge points into first,
      // again against the direction of travel.
      for(; this.depth[firstIndex] > this.depth[secondIndex]; firstIndex = first.index()) {
         Edge edge = this.parentEdge[firstIndex];
         path.add(edge);
         flags[edge.index()] = edge.source() != first;
         first = edge.opposite(first);
      }

      // Once both sides are at equal depth, they climb in step until they meet at the lowest
      // common ancestor, which is returned.
      while(first != second) {
         Edge firstEdge = this.parentEdge[firstIndex];
         path.add(firstEdge);
         flags[firstEdge.index()] = firstEdge.source() != first;
         first = firstEdge.opposite(first);
         firstIndex = first.index();
         Edge secondEdge = this.parentEdge[secondIndex];
         this.tmpPath2.add(secondEdge);
         flags[secondEdge.index()] = secondEdge.target() != second;
         second = secondEdge.opposite(second);
         secondIndex = second.index();
      }

      // Second's edges were gathered bottom-up, so appending them in reverse orders the whole path
      // from first to second.
      for(int i = this.tmpPath2.size() - 1; i >= 0; --i) {
         path.add(this.tmpPath2.get(i));
      }

      return first;
   }

   /**
    * Round-robin scan of the tree edges: it resumes at cursor, wraps to the head at the end, and
    * checks at most nodeCount entries. Returns the first tree edge with a negative cut value and
    * leaves cursor just after it, or returns null when that scan finds none.
    */
   private Edge pollCandidate() {
      for(int i = 0; i < this.nodeCount; ++i) {
         if(this.cursor == null) {
            this.cursor = this.edgeQueue.head;
         }

         Edge edge = this.cursor.edge;
         int index = this.cursor.index;
         this.cursor = this.cursor.next;
         if(this.cutValue[index] < 0) {
            return edge;
         }
      }

      return null;
   }

   /**
    * Scans every edge for one that crosses the cut made by removing leaving and whose target lies
    * on the same side as leaving's source. In range terms, exactly one of the candidate's
    * endpoints is inside the subtree, and exactly one of leaving's target and the candidate's
    * target is inside it. Tree edges other than leaving never cross the cut, and leaving fails the
    * target test, so only non-tree edges qualify. Among them the least slack wins, and ties go to
    * the highest index, because the scan runs downward and replaces only on strictly smaller
    * slack.
    */
   private Edge findMinSlackEdge(Edge leaving) {
      int best = -1;
      int minSlack = Integer.MAX_VALUE;
      Node target = leaving.target();
      int sourceIndex = leaving.source().index();
      int targetIndex = target.index();
      int targetExit = this.exitTime[targetIndex];
      int subtreeExit;
      int subtreeEntry;
      // The endpoint with the smaller exitTime is the child; its range describes the subtree cut
      // off by leaving.
      if(this.exitTime[sourceIndex] > this.exitTime[targetIndex]) {
         subtreeExit = this.exitTime[targetIndex];
         subtreeEntry = this.entryTime[targetIndex];
      } else {
         subtreeExit = this.exitTime[sourceIndex];
         subtreeEntry = this.entryTime[sourceIndex];
      }

      for(int i = this.edgeCount - 1; i >= 0; --i) {
         int source = this.edgeSource[i];
         int edgeEnd = this.edgeTarget[i];
         int sourceExit = this.exitTime[source];
         int endExit = this.exitTime[edgeEnd];
         if((subtreeEntry > sourceExit || subtreeEntry > endExit || subtreeExit < sourceExit || subtreeExit < endExit) && (subtreeEntry <= sourceExit && subtreeExit >= sourceExit || subtreeEntry <= endExit && subtreeExit >= endExit) && (subtreeEntry > targetExit || subtreeEntry > endExit || subtreeExit < targetExit || subtreeExit < endExit) && (subtreeEntry <= targetExit && subtreeExit >= targetExit || subtreeEntry <= endExit && subtreeExit >= endExit)) {
            int slack = this.nodeRank[edgeEnd] - this.nodeRank[source] - this.edgeMinLength[i];
            if(minSlack > slack) {
               minSlack = slack;
               best = i;
            }
         }
      }

      return this.edges[best];
   }

   /**
    * Swaps tree edge leaving for non-tree edge entering. It walks the tree path between entering's
    * endpoints, starting at the endpoint inside the subtree below leaving, and adjusts each cut
    * value on that cycle. It then reverses parent links from that endpoint up to leaving, detaches
    * leaving, and hooks entering under its outer endpoint. Finally it renumbers and reranks from
    * the path's common ancestor.
    */
   private void exchangeEdges(Edge leaving, Edge entering) {
      this.tmpPath.clear();
      int leavingIndex = leaving.index();
      int enteringIndex = entering.index();
      Node source = entering.source();
      Node target = entering.target();
      Node current;
      Node ancestor;
      // True when entering's target is on the root side, so the walk begins at its source.
      // Entering's flag records its orientation relative to that walk.
      if(this.findMinSlackEdgeHelper(leaving, target)) {
         current = source;
         this.flipped[enteringIndex] = true;
         ancestor = this.collectPath(source, target, this.tmpPath, this.flipped);
      } else {
         current = target;
         this.flipped[enteringIndex] = false;
         ancestor = this.collectPath(target, source, this.tmpPath, this.flipped);
      }

      Edge parent = entering;
      boolean relinking = true;
      int leavingCut = this.cutValue[leavingIndex];
      boolean leavingFlipped = this.flipped[leavingIndex];
      int currentIndex = current.index();

      for(int i = 0; i < this.tmpPath.size(); ++i) {
         Edge edge = (Edge)this.tmpPath.get(i);
         int edgeIndex = edge.index();
         // Edges oriented like leaving along the cycle lose leaving's cut value and the others
         // gain it; leaving itself matches and drops to 0.
         if(this.flipped[edgeIndex] == leavingFlipped) {
            this.cutValue[edgeIndex] -= leavingCut;
         } else {
            this.cutValue[edgeIndex] += leavingCut;
         }

         // Reverse the parent links along the path until the leaving edge is reached.
         if(relinking) {
            // Each step makes the previous edge, starting with entering, the parent edge of
            // current. It then moves the path edge's entry from the next node up into current's
            // child list, so that node becomes current's child.
            this.parentEdge[currentIndex] = parent;
            int previousIndex = currentIndex;
            current = edge.opposite(current);
            currentIndex = current.index();
            NetworkSimplexLayout.ListEntry entry = this.listEntries[edgeIndex];
            this.childLists[currentIndex].remove(entry);
            if(edge != leaving) {
               this.childLists[previousIndex].append(entry);
               entry.value = currentIndex;
               parent = edge;
            } else {
               // Leaving's entry is removed from its old parent's list but not re-added, which
               // cuts it from the tree. Path edges after it lie above the subtree and keep their
               // links.
               relinking = false;
            }
         }
      }

      // Entering's cut value is leaving's value negated when both have the same orientation along
      // the cycle, and copied otherwise.
      if(this.flipped[leavingIndex] == this.flipped[enteringIndex]) {
         this.cutValue[enteringIndex] = -leavingCut;
      } else {
         this.cutValue[enteringIndex] = leavingCut;
      }

      this.treeEdgeMark[leavingIndex] = false;
      this.treeEdgeMark[enteringIndex] = true;
      this.edgeQueue.remove(this.listEntries2[leavingIndex]);
      this.edgeQueue.append(this.listEntries2[enteringIndex]);
      int ancestorIndex = ancestor.index();
      NetworkSimplexLayout.ListEntry entry = this.listEntries[enteringIndex];
      // Entering's entry goes into the child list of its endpoint on the root side, with the inner
      // endpoint as the child. That inner endpoint is the changed node whose subtree shifts to
      // make entering tight. Renumbering restarts at the ancestor's old entryTime and depth.
      if(this.findMinSlackEdgeHelper(leaving, source)) {
         entry.value = target.index();
         this.childLists[source.index()].append(entry);
         this.updateSubtreeInformation(ancestor, target, this.entryTime[ancestorIndex], this.depth[ancestorIndex]);
      } else {
         entry.value = source.index();
         this.childLists[target.index()].append(entry);
         this.updateSubtreeInformation(ancestor, source, this.entryTime[ancestorIndex], this.depth[ancestorIndex]);
      }

   }

   /**
    * Shifts all ranks so the smallest is 0 and returns the number of levels. Example: ranks -2, 0,
    * 3 become 0, 2, 5 and the result is 6.
    */
   private int normalize() {
      int min = Integer.MAX_VALUE;
      int max = -2147483647;

      for(int i = 0; i < this.nodeRank.length; ++i) {
         int rank = this.nodeRank[i];
         if(rank < min) {
            min = rank;
         }

         if(rank > max) {
            max = rank;
         }
      }

      if(min != 0) {
         for(int i = 0; i < this.nodeRank.length; ++i) {
            this.nodeRank[i] -= min;
         }

         max -= min;
      }

      return max + 1;
   }

   /**
    * Diagnostic walk over the child lists from the root. It prints a message for each broken rule:
    * a child whose parentEdge differs from the listed edge, an unmarked edge in a child list, a
    * node reached twice, a tree edge with nonzero slack, any graph edge with negative slack, and
    * any node not reached. It ends by printing the overall result.
    */
   private void checkConsistency() {
      NodeQueue queue = new NodeQueue();
      queue.add(this.rootNode);
      boolean consistent = true;
      boolean[] visited = new boolean[this.nodeCount];

      while(!queue.isEmpty()) {
         Node node = queue.pop();
         visited[node.index()] = true;

         for(NetworkSimplexLayout.ListEntry entry = this.childLists[node.index()].head; entry != null; entry = entry.next) {
            Edge edge = this.edges[entry.index];
            queue.add(edge.opposite(node));
            if(this.parentEdge[edge.opposite(node).index()] != edge) {
               consistent = false;
               System.out.println("Parent inconsistent");
            }

            if(!this.treeEdgeMark[entry.index]) {
               consistent = false;
               System.out.println("treeEdge mark inconsistent");
            }

            if(visited[edge.opposite(node).index()]) {
               consistent = false;
               System.out.println("Loop !");
            }

            if(this.nodeRank[edge.target().index()] - this.nodeRank[edge.source().index()] - this.edgeMinLength[edge.index()] != 0) {
               consistent = false;
               System.out.println("Slack int Tree != 0");
            }
         }
      }

      EdgeCursor edgeCursor = this.graph.edges();

      while(edgeCursor.ok()) {
         Edge edge = edgeCursor.edge();
         if(this.nodeRank[edge.target().index()] - this.nodeRank[edge.source().index()] - this.edgeMinLength[edge.index()] < 0) {
            consistent = false;
            System.out.println("Slack < 0");
         }

         edgeCursor.next();
      }

      for(int i = 0; i < this.nodeCount; ++i) {
         if(!visited[i]) {
            consistent = false;
            System.out.println("Node not visited !");
         }
      }

      System.out.println("Conistent:" + consistent);
   }

   /**
    * Doubly linked list threaded through the entries' own links, so append and remove take
    * constant time and allocate nothing; an entry can be in one list at a time.
    */
   static final class EntryList {
      public NetworkSimplexLayout.ListEntry head;
      public NetworkSimplexLayout.ListEntry tail;

      public void append(NetworkSimplexLayout.ListEntry entry) {
         // Links are cleared first, so an entry just removed from another list can be appended
         // directly.
         entry.prev = null;
         entry.next = null;
         if(this.tail == null) {
            this.tail = entry;
            this.head = entry;
         } else {
            this.tail.next = entry;
            entry.prev = this.tail;
            this.tail = entry;
         }

      }

      /**
       * The entry must currently belong to this list; the head and tail checks decide whether a
       * neighbour's link or a list end is updated. The entry's own links are left unchanged.
       */
      public void remove(NetworkSimplexLayout.ListEntry entry) {
         if(entry != this.head) {
            entry.prev.next = entry.next;
         } else {
            this.head = entry.next;
         }

         if(entry != this.tail) {
            entry.next.prev = entry.prev;
         } else {
            this.tail = entry.prev;
         }

      }

      public void clear() {
         this.tail = null;
         this.head = null;
      }
   }

   /**
    * index is the edge's index; value holds the child node's index while the entry sits in a child
    * list.
    */
   static final class ListEntry {
      NetworkSimplexLayout.ListEntry next;
      NetworkSimplexLayout.ListEntry prev;
      final int index;
      int value;
      final Edge edge;

      ListEntry(int index, Edge edge) {
         this.index = index;
         this.edge = edge;
      }
   }
}
