/*
 * Chooses at most one node per placement task and returns the chosen nodes in the order they
 * should be processed. Outside mode 4, sequenceByCost seeds each node's score from its candidate's
 * label score and repeatedly takes the best-scored node from a ScoreQueue, lowering its neighbors'
 * scores by weighted edge costs. In mode 4, nodes are sorted with skipped tasks first and then by
 * slack score, and each is taken unless its task is done or it borders an already taken node. The
 * scores map is read by both paths, the queue and the comparators, so it must be set before they
 * run.
 */
package app.layout.cost;

import java.util.Comparator;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.layout.ModelResult;
import dalrarel.layout.cost.NodeSelector;
import dalrarel.graph.util.queue.HeapDistanceQueue;

/**
 * Selects one node per placement task and determines the order in which the
 * selected nodes are processed.
 */
public class PriorityOrderer extends ConflictLayouterBase {

    // Lower bound of node scores; nodes falling below it are discarded
    private static final double MIN_SCORE = -100.0;
    /**
     * Score per node; the greedy path creates this map and disposes it before returning, while
     * mode 4 keeps the map returned by computeSlack.
     */
    private NodeMap scores;

    /**
     * Greedily picks the node with the highest score; the scores of its
     * neighbors are lowered by the weighted edge costs.
     *
     * @param tasks the placement tasks
     * @return the selected nodes in processing order
     */
    private NodeQueue sequenceByCost(PlacementTask[] tasks) {
        scores = graph.createNodeMap();

        // Initialize scores with the cost of each node's candidate
        NodeCursor nc = graph.nodes();
        while (nc.ok()) {
            ModelResult mr = (ModelResult) nodeInfos.get(nc.node());
            scores.setDouble(nc.node(), labelScore(mr));
            nc.next();
        }

        NodeQueue ret = new NodeQueue();
        // done is indexed by task through groupIndex, so once one node of a task is taken, its
        // other nodes are passed over when they are polled.
        boolean[] done = new boolean[tasks.length];
        NodeSelector que = new ScoreQueue();
        que.addAll(new NodeQueue(graph.nodes()));
        // visited marks nodes already polled or dropped from the queue, so the score update below
        // only touches nodes that are still queued.
        boolean[] visited = new boolean[graph.nodeCount()];
        while (que.hasNext()) {
            Node subj = que.next();
            if (!done[groupIndex.getInt(subj)]) {
                ret.add(subj);
                done[groupIndex.getInt(subj)] = true;
                EdgeCursor edges = subj.edges();
                while (edges.ok()) {
                    Edge curRel = edges.edge();
                    Node neigh = curRel.opposite(subj);
                    if (!visited[neigh.index()] && !done[groupIndex.getInt(neigh)]) {
                        // lower the neighbor's score by the weighted edge cost
                        double newScore = scores.getDouble(neigh) - edgeCosts.getDouble(curRel) * getEdgeWeight();
                        // For example, a neighbor at score 3 across an edge of cost 40 with weight
                        // 2 falls to -77 and stays queued; with cost 60 it falls to -117, below
                        // MIN_SCORE, and is dropped for good.
                        if (newScore < MIN_SCORE) {
                            que.remove(neigh);
                            visited[neigh.index()] = true;
                        } else {
                            que.add(neigh, newScore);
                        }
                    }
                    edges.next();
                }
            }
            // Marked even when its task was already done, so the node is never rescored by a later
            // neighbor.
            visited[subj.index()] = true;
        }
        graph.disposeNodeMap(scores);
        return ret;
    }

    NodeQueue selectNodes(PlacementTask[] items) {
        NodeQueue list;
        if (getMode() != 4) {
            list = sequenceByCost(items);
        } else {
            // Mode 4 ranks nodes by slack rather than by label score.
            scores = computeSlack();
            list = new NodeQueue(graph.nodes());
            list.sort(new SkippedLast(items));
            // take the first node of each task, skipping neighbors of taken nodes
            NodeQueue nd = new NodeQueue();
            boolean[] done = new boolean[items.length];
            boolean[] visited = new boolean[graph.nodeCount()];
            for (NodeCursor nc = list.nodes(); nc.ok(); nc.next()) {
                Node n = nc.node();
                if (!visited[n.index()] && !done[groupIndex.getInt(n)]) {
                    nd.add(n);
                    done[groupIndex.getInt(n)] = true;
                    // Every neighbor of a taken node is blocked, so a task whose nodes all border
                    // taken nodes ends up with no node.
                    for (NodeCursor nc2 = n.neighbors(); nc2.ok(); nc2.next()) {
                        Node subj = nc2.node();
                        visited[subj.index()] = true;
                    }
                }
            }
            list = nd;
        }
        return list;
    }

    /**
     * Orders nodes of skipped tasks first, the others by descending score.
     */
    class SkippedLast implements Comparator {
        PlacementTask[] items;

        SkippedLast(PlacementTask[] items) {
            this.items = items;
        }

        /**
         * Returns -1 when only o1 belongs to a skipped task, so skipped nodes sort ahead; among
         * unskipped nodes the higher score sorts first, e.g. scores 5 and 2 give -1.
         */
        public int compare(Object o1, Object o2) {
            Node n1 = (Node) o1;
            Node n2 = (Node) o2;
            boolean s1 = items[groupIndex.getInt(n1)].isSkipped();
            boolean s2 = items[groupIndex.getInt(n2)].isSkipped();
            if (s1 && s2) {
                return 0;
            } else if (s1) {
                return -1;
            } else if (s2) {
                return 1;
            } else {
                if (scores.getDouble(n1) < scores.getDouble(n2)) {
                    return 1;
                } else if (scores.getDouble(n2) < scores.getDouble(n1)) {
                    return -1;
                } else {
                    return 0;
                }
            }
        }

        public boolean equals(Object o) {
            return false;
        }
    }

    class ScoreQueue implements NodeSelector {
        HeapDistanceQueue queue;

        public ScoreQueue() {
            queue = new HeapDistanceQueue(PriorityOrderer.this.graph);
        }

        public void addAll(NodeQueue nodes) {
            NodeCursor nc = nodes.nodes();
            while (nc.ok()) {
                add(nc.node());
                nc.next();
            }
        }

        public void add(Node subj) {
            // The key MIN_SCORE - score falls as the score rises, e.g. score 5 gives -105 and
            // score 2 gives -102, so polling the smallest key yields the highest score first.
            queue.insert(subj, MIN_SCORE - scores.getDouble(subj));
        }

        public void remove(Node subj) {
            queue.remove(subj);
        }

        public boolean hasNext() {
            return !queue.isEmpty();
        }

        public Node next() {
            return queue.poll();
        }

        /**
         * Writes the new score into the shared map first, then moves the node to the matching key;
         * the node must still be in the queue.
         */
        public void add(Node subj, double score) {
            scores.setDouble(subj, score);
            queue.update(subj, MIN_SCORE - score);
        }
    }

    /**
     * Orders nodes by descending score.
     */
    class DescendingScore implements Comparator {
        /**
         * Returns -1 when o1 has the higher score, so a sort with this comparator puts high scores
         * first.
         */
        public int compare(Object o1, Object o2) {
            Node n1 = (Node) o1;
            Node n2 = (Node) o2;
            double s1 = scores.getDouble(n1);
            double s2 = scores.getDouble(n2);
            if (s1 > s2) {
                return -1;
            } else if (s1 < s2) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
