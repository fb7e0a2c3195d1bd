/*
 * Builds a frame of helper nodes around a laid-out graph, and clear removes it again. layout takes
 * the convex hull of all node box corners and edge bend points, then the hull's bounding box. It
 * walks the hull once and gives each node reached a helper placed 50 units outside the nearest box
 * side, with an edge to that node. Four corner helpers close the frame, and each side's helpers
 * are chained by edges. Every helper is recorded in fakeNodes, so clear must follow layout.
 */
package dalrarel.layout.orthogonal;

import java.util.HashMap;

import dalrarel.core.base.Chain;
import dalrarel.core.base.ChainNode;
import dalrarel.core.base.Cursor2;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.hull.Corner;
import dalrarel.hull.GeometryUtils;
import dalrarel.hull.PointCursorList;
import dalrarel.layout.LayoutGraph;

/**
 * Surrounds the convex hull of the node corners and edge bends of a graph
 * with a frame of helper nodes placed on the sides of the enlarged bounding box.
 * The helper nodes of each side are chained by edges.
 */
public class GridLayouter  {

    /**
     * Helpers created by the latest layout call; null until layout first runs.
     */
    private NodeQueue /*Node*/ fakeNodes;

    public void layout(LayoutGraph graph) {

        // create a chain
        HashMap map = new HashMap<>();
        Chain chain = new Chain();

        fakeNodes = new NodeQueue();

        //make chain of nodes
        NodeCursor nc = graph.nodes();
        while (nc.ok()) {
            Node n = nc.node();

            // Each corner is mapped back to its node so that hull points can later be traced to
            // nodes.
            double minX = graph.getX(n);
            double maxX = graph.getX(n) + graph.getWidth2(n);
            double minY = graph.getY(n);
            double maxY = graph.getY(n) + graph.getHeight2(n);


            Corner c1 = new Corner(minX, minY);
            chain.add(c1);
            map.put(c1, n);

            Corner c2 = new Corner(minX, maxY);
            chain.add(c2);
            map.put(c2, n);

            Corner c3 = new Corner(maxX, minY);
            chain.add(c3);
            map.put(c3, n);

            Corner c4 = new Corner(maxX, maxY);
            chain.add(c4);
            map.put(c4, n);
            nc.next();
        }

        EdgeCursor ec = graph.edges();
        while (ec.ok()) {
            Edge rEdge = ec.edge();
            //connect bends into the hull
            PointCursorList pc = graph.getPath(rEdge).points();

            // Bends enter the chain without a map entry, which is how the hull walk tells them
            // apart from node corners.
            while (pc.ok()) {
                chain.add(pc.current());
                pc.next();
            }

            ec.next();

        }

        Chain hull = GeometryUtils.convexHull(chain);

        double dist = 50.0;
        double size = 1.0;

        //computing bounding box
        double minXB = Double.MAX_VALUE;
        double maxXB = -Double.MAX_VALUE;
        double minYB = Double.MAX_VALUE;
        double maxYB = -Double.MAX_VALUE;

        Cursor2 cc2 = hull.cursor();
        while (cc2.ok()) {
            Corner c = (Corner) cc2.current();
            if (c.getX() < minXB) minXB = c.getX();
            if (c.getX() > maxXB) maxXB = c.getX();

            if (c.getY() < minYB) minYB = c.getY();
            if (c.getY() > maxYB) maxYB = c.getY();

            cc2.next();
        }

        //name sides
        //0 = left (minimum x)
        //1 = maximum y
        //2 = right (maximum x)
        //3 = minimum y
        //there are 4 sides

        NodeQueue[] sides = new NodeQueue[4];
        for (int i = 0; i < 4; ++i)
            sides[i] = new NodeQueue();


        //retrieve the nodes on four sides
        boolean [] meet = new boolean[graph.nodeCount()];

        // state follows the walk's progress around the hull and only moves forward from 0 towards
        // 3; startPos is the side chosen for the current node.
        int state = 0;
        int startPos = 0;
        // Starting one unit below both minima makes the first corner's steps positive, so the walk
        // begins in state 0.
        double x = minXB - 1.0;
        double y = minYB - 1.0;

        //left top
        NodeQueue spec = new NodeQueue();


        for (ChainNode cn = hull.firstCell(); cn != null; cn = hull.next(cn)) {
            Corner c = (Corner) cn.getInfo();
            Node c_o = (Node) map.get(c);
            //ignore the bends
            if (c_o == null) {
                // A bend is dropped from the hull but still serves as the previous point for the
                // next direction test.
                hull.removeCell(cn);
                x = c.getX();
                y = c.getY();
                continue;
            }

            int ind = c_o.index();

            // The chained ifs let one step pass through more than one state, for example from 0 to
            // 2 to 3.
            if (state == 0) {
                if (c.getX() - x < 0.0) {
                    state = 2;
                }
            }
            if (state == 0) {
                if (c.getY() - y < 0.0)    {
                    state = 1;
                }
            }
            if (state == 1) {
                if (c.getY() - y > 0.0)    {
                    state = 3;
                }
            }
            if (state == 1) {
                if (c.getX() - x < 0.0)    {
                    state = 2;
                }
            }
            if (state == 2) {
                if (c.getY() - y > 0.0)    {
                    state = 3;
                }
            }

            // Each state allows two sides, and the closer one wins. Example: with minXB 0 and
            // maxYB 100, a state-0 corner at (10, 40) is 10 from the left and 60 from the top, so
            // startPos is 0 and the helper goes to (-50, 40).
            if (state == 0) {
                if (c.getX() - minXB < maxYB - c.getY()) {
                    startPos = 0;
                }
                else    {
                    startPos = 1;
                }
            }
            if (state == 1) {
                if (maxXB - c.getX() < maxYB - c.getY()) {
                    startPos = 2;
                }
                else {
                    startPos = 1;
                }
            }
            if (state == 2) {
                if (maxXB - c.getX() < c.getY() - minYB) {
                    startPos = 2;
                }
                else {
                    startPos = 3;
                }
            }
            if (state == 3) {
                if (c.getX() - minXB < c.getY() - minYB) {
                    startPos = 0;
                }
                else {
                    startPos = 3;
                }
            }

            // Only the first hull corner reached for a node creates its helper; later corners of
            // that node are removed from the hull.
            if (!meet[ind]) {
                meet[ind] = true;
                Node candidate =  graph.createNode();
                fakeNodes.add(candidate);
                graph.setSize(candidate, size, size);
                // Left-side helpers met in state 0 wait in spec and are placed after those met in
                // state 3.
                if (state == 0 && startPos == 0)  {
                    spec.add(candidate);
                }
                else {
                    sides[startPos].add(candidate);
                }
                if (startPos == 0) graph.setLocation(candidate, minXB - dist, c.getY());
                if (startPos == 1) graph.setLocation(candidate, c.getX(), maxYB + dist);
                if (startPos == 2) graph.setLocation(candidate, maxXB + dist, c.getY());
                if (startPos == 3) graph.setLocation(candidate, c.getX(), minYB - dist);

                // The edge runs from helper to node and ends at the reached corner.
                Edge tmp34 = graph.createEdge(candidate, c_o);
                graph.setTargetPoint(tmp34, c);
            }
            else    {
                //remove from hull
                hull.removeCell(cn);
            }
            // Kept and removed corners both update the previous point.
            x = c.getX();
            y = c.getY();
        }

        Cursor2 c2 = spec.cursor();
        while (c2.ok())    {
            sides[0].add(c2.current());
            c2.next();
        }

        // Corner helper i ends side i and starts side (i + 1) % 4, so the sides join into a closed
        // frame and no side queue is empty.
        for (int i = 0; i < 4; ++i)    {

            Node candidate =  graph.createNode();
            fakeNodes.add(candidate);
            graph.setSize(candidate, size, size);

            sides[i].add(candidate);

            sides[(i + 1) % 4].addFirst(candidate);

            if (i == 0) {
                graph.setLocation(candidate, minXB - dist, maxYB + dist);
            }
            if (i == 1) {
                graph.setLocation(candidate, maxXB + dist, maxYB + dist);
            }
            if (i == 2) {
                graph.setLocation(candidate, maxXB + dist, minYB - dist);
            }
            if (i == 3) {
                graph.setLocation(candidate, minXB - dist, minYB - dist);
            }
        }

        //interconnect them all
        for (int i = 0; i < 4; ++i)    {
            // Consecutive nodes are joined, so a side with k nodes gets k - 1 edges.
            NodeCursor tmp = sides[i].nodes();
            Node lastone = tmp.node();
            tmp.next();
            while (tmp.ok())    {
                Node curr = tmp.node();
                graph.createEdge(lastone, curr);
                lastone = curr;
                tmp.next();
            }
        }
    }

    /**
     * Deletes every helper recorded in fakeNodes by the latest layout, leaving the original nodes
     * in place.
     */
    public void clear(LayoutGraph graph)   {

        NodeCursor cc3 = fakeNodes.nodes();

        while (cc3.ok())    {
            Node n = cc3.node();

            graph.removeNode(n);

            cc3.next();
        }
    }

}
