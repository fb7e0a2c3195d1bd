package dalrarel.router.ortho;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import dalrarel.core.base.Cursor2;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.base.Chain;
import dalrarel.graph.util.DataProvider;
import dalrarel.graph.util.EdgeValuesFactory;
import dalrarel.graph.util.GraphTransaction;
import dalrarel.graph.util.Logger;
import dalrarel.graph.util.PartitionManager;
import dalrarel.hull.Corner;
import dalrarel.layout.AbstractEdgeRouter;
import dalrarel.layout.EdgeLayoutUtils;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.LayoutModule;
import dalrarel.layout.NodeBox;

/**
 * Edge router wrapper for large graphs. In mode 0 it cuts the nodes into kd-style tiles and routes
 * only the edges between tiles, around placeholder nodes that stand for the tiles. It then routes
 * the edges inside each tile in mode 2, one tile at a time, with the edges between tiles that pass
 * near it as obstacles. Otherwise the graph goes to the next layouter unchanged.
 */
public class TiledOrthogonalLayouter extends AbstractEdgeRouter {

    private static boolean debug = false;
    /**
     * Compared against nodeCount() + edgeCount() in isApplicable, and used to derive the starting
     * leaf block size in doLayout.
     */
    private int problemSizeLimit = 1000; // default value

    public TiledOrthogonalLayouter(final EdgeLayouter next) {
        super();
        setNext(next);
    }

    public boolean canLayout(final LayoutGraph graph) {
        return getNext().canLayout(graph);
    }

    public void setProblemSizeLimit(final int limit) {
        this.problemSizeLimit = limit;
    }

    public int getProblemSizeLimit() {
        return problemSizeLimit;
    }

    public void doLayout(final LayoutGraph graph) {
        OrthogonalEdgeRouter router = findOrthogonalRouter();
        if (router == null) {
            throw new IllegalStateException("No OrthogonalEdgeRouter in coreLayouter");
        }

        if (!isApplicable(graph, router)) {
            getNext().doLayout(graph);
            return;
        }

        // compute tiles
        NodeMap tileFilter = graph.createNodeMap();
        /**
         * Use problemSizeLimit and graph topology to compute a close to optimal tile size.
         */
        int problemSize, resultSize;
        int minResultSize = Integer.MAX_VALUE;
        int tileCount;
        Set tiles = null;
        // Example: a limit of 1000 gives 200, and the loop then tries block sizes 200, 400, 800
        // and 1600; 3200 exceeds 2000.
        int startSize = Math.min(this.getProblemSizeLimit() / 4, 200);

        resultSize = startSize;
        for (problemSize = startSize; problemSize <= Math.max(startSize, 2000); problemSize *= 2) {
            if (debug)
                Logger.log(this, "problemSize = " + problemSize);
            tileCount = this.assignTileIndices(graph, tileFilter, problemSize);
            int meanNodeCount = graph.nodeCount() / tileCount;
            tiles = this.computeTiles(graph, tileFilter);
            // The first candidate is always taken because minResultSize starts at
            // Integer.MAX_VALUE. Later ones need strictly fewer tiles, so ties keep the smaller
            // block size.
            if (tiles.size() < minResultSize && meanNodeCount < minResultSize) {
                minResultSize = tiles.size();
                resultSize = problemSize;
            }
        }
        problemSize = resultSize;

        // Recomputed because tileFilter and tiles still hold the last candidate tried, not the
        // chosen one.
        tileCount = this.assignTileIndices(graph, tileFilter, problemSize);
        tiles = this.computeTiles(graph, tileFilter);

        // compute boundary nodes and edges originally crossing tile boundaries
        // call this patch edges because they straddle a subgraph patch
        NodeMap boundaryNodeFilter = graph.createNodeMap();
        EdgeMap patchEdgeMap = graph.createEdgeMap();

        EdgeList patchEdgeList = new EdgeList();

        NodeQueue patchNodeList = new NodeQueue();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            // Endpoints in different tiles make this a patch edge, and both of its ends become
            // boundary nodes.
            if (tileFilter.getInt(edge.source()) != tileFilter.getInt(edge.target())) {
                patchEdgeMap.set(edge, true);
                patchEdgeList.add(edge); // don't remove this edge, I'm going to
                // use it again
                boundaryNodeFilter.set(edge.source(), true);
                boundaryNodeFilter.set(edge.target(), true);
            }
        }

        // Everything except patch edges and boundary nodes is recorded, so the undo after the
        // coarse pass brings it back. Edges are recorded before nodes.
        GraphTransaction patchEdgeTA = new GraphTransaction(graph);
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (!patchEdgeMap.getBool(ec.edge()))
                patchEdgeTA.hide(ec.edge());
        }

        // record all nodes that are not boundary nodes
        GraphTransaction patchNodeTA = new GraphTransaction(graph);
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (!boundaryNodeFilter.getBool(nc.node()))
                patchNodeTA.hide(nc.node());
        }

        // modify graph, substituting tiles for subgraphs

        // make a placeholder node for each tile
        List tileNodes = new ArrayList(tiles.size()); // placeholders
        for (Iterator it = tiles.iterator(); it.hasNext();) {
            Rectangle2D tile = (Rectangle2D) it.next();
            Node n = graph.createNode();
            tileNodes.add(n);
            // Each placeholder covers its tile rectangle, so the first pass routes the patch edges
            // around the tile.
            graph.setSize(n, tile.getWidth(), tile.getHeight());
            graph.setLocation(n, tile.getX(), tile.getY());
        }
        if (debug)
            Logger.log(this, "long edge graph: N=" + graph.nodeCount() + "  E=" + graph.edgeCount());
        getNext().doLayout(graph);
        // Placeholders are removed before the undo, so the restored graph holds only the original
        // elements.
        for (Iterator it = tileNodes.iterator(); it.hasNext();) {
            Node n = (Node) it.next();
            graph.removeNode(n);
        }
        // Undone in the reverse of recording order, nodes before edges.
        patchNodeTA.restore();
        patchEdgeTA.restore();

        byte routerMode = router.getMode();
        // The current provider and mode are saved here and reinstated after the tile loop.
        DataMap savedPatchProvider = graph.getDataMap(EdgeLayouter.SELECTED_EDGES);

        // route only the edges inside the shown tile: the patch edges put back around it keep
        // their paths and are obstacles
        router.setMode((byte) 2);
        graph.setProvider(EdgeLayouter.SELECTED_EDGES, new DataProvider() {
            public boolean getBool(final Object edge) {
                return !patchEdgeMap.getBool(edge);
            }
        });

        // Tile indices in tileFilter serve as partition keys. All partitions start hidden, and one
        // is shown per iteration.
        PartitionManager mer = new PartitionManager(graph, tileFilter);
        mer.hideAll();

        // laying out one tile at a time...
        NodeQueue patchNodes = new NodeQueue();
        EdgeList patchEdges = new EdgeList();

        // i represents an index into the tile set
        for (int i = 0; i < tileCount; i++) {
            // Indices run from 0 to tileCount - 1, the values written by assignTileIndices.
            Integer tileIndex = new Integer(i);
            mer.showPartition(tileIndex);
            buildPatchGraph(patchEdges, patchNodes, patchEdgeList, graph);
            if (debug)
                Logger.log(this, "patch graph " + i + ": N=" + graph.nodeCount() + "  E=" + graph.edgeCount());
            getNext().doLayout(graph);
            // Reverses buildPatchGraph before the partition is hidden, so each tile starts from
            // the same state.
            removePatchElements(patchEdges, patchNodes, graph);
            mer.hidePartition(tileIndex);
        }
        mer.showAll();

        if (savedPatchProvider != null) {
            graph.setProvider(EdgeLayouter.SELECTED_EDGES, savedPatchProvider);
        } else {
            graph.removeDataProvider(EdgeLayouter.SELECTED_EDGES);
        }
        router.setMode(routerMode);
        graph.disposeEdgeMap(patchEdgeMap);
        graph.disposeNodeMap(boundaryNodeFilter);
        graph.disposeNodeMap(tileFilter);
    }

    /**
     * Walks the chain of LayoutModule instances via getNext and returns the first
     * OrthogonalEdgeRouter. The walk stops at the first layouter that is not a LayoutModule and
     * then returns null.
     */
    OrthogonalEdgeRouter findOrthogonalRouter() {
        EdgeLayouter nextLayouter = getNext();
        while (nextLayouter instanceof LayoutModule) {
            if (nextLayouter instanceof OrthogonalEdgeRouter) {
                return (OrthogonalEdgeRouter) nextLayouter;
            }
            nextLayouter = ((LayoutModule) nextLayouter).getNext();
        }
        return null;
    }

    /**
     * Both lists end up empty. Edges are removed again before nodes.
     */
    void removePatchElements(final EdgeList patchEdges, final NodeQueue patchNodes, final LayoutGraph graph) {
        while (!patchEdges.isEmpty()) {
            Edge edge = patchEdges.pop();
            graph.removeEdge(edge);
        }
        while (!patchNodes.isEmpty()) {
            Node node = patchNodes.pop();
            graph.removeNode(node);
        }
    }

    /**
     * For the shown tile, collects into patchEdges each patch edge with a corner inside the padded
     * bounds of the visible nodes and puts it back into the graph. Each endpoint that is not in the
     * graph is put back and collected into patchNodes. removePatchElements reverses this.
     */
    void buildPatchGraph(final EdgeList patchEdges, final NodeQueue patchNodes, final EdgeList pEdges, final LayoutGraph graph) {
        boolean hide;
        NodeBox nodeBox;
        Rectangle2D.Double nodeBounds = new Rectangle2D.Double();

        patchEdges.clear();
        patchNodes.clear();

        // Example: the padding turns bounds at (0, 0) sized 100 x 50 into (-10, -10) sized 120 x
        // 70.
        Rectangle2D patchBounds = EdgeLayoutUtils.boundsOfNodes(graph, graph.nodes());
        // add some padding
        patchBounds.setFrame(patchBounds.getX() - 10, patchBounds.getY() - 10, patchBounds.getWidth() + 20, patchBounds.getHeight() + 20);
        for (EdgeCursor ec = pEdges.cursor(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            Chain pl = graph.getPathList(edge);
            Cursor2 c = pl.cursor();
            hide = false;
            Corner p;
            while (c.ok()) {
                p = (Corner) c.current();
                // The first corner inside the bounds is enough, and the break skips the rest of
                // the path.
                if (patchBounds.contains(p.x, p.y)) {
                    patchEdges.add(edge);
                    hide = true;
                    if (edge.source().getGraph() == null) {
                        graph.addNode(edge.source());
                        patchNodes.add(edge.source());
                    }
                    if (edge.target().getGraph() == null) {
                        graph.addNode(edge.target());
                        patchNodes.add(edge.target());
                    }
                    break;
                }
                c.next();
            }
            if (hide) {
                graph.addEdge(edge);
            }
            // Unfortunately bends don't tell the whole story...
            nodeBox = graph.getNodeLayout(edge.source());
            nodeBounds.setFrame(nodeBox.getX(), nodeBox.getY(), nodeBox.getWidth(), nodeBox.getHeight());
            // Runs for every patch edge, including edges with no corner inside the bounds.
            if (edge.source().getGraph() == null && patchBounds.intersects(nodeBounds)) {
                graph.addNode(edge.source());
                patchNodes.add(edge.source());
            }
            nodeBox = graph.getNodeLayout(edge.target());
            nodeBounds.setFrame(nodeBox.getX(), nodeBox.getY(), nodeBox.getWidth(), nodeBox.getHeight());
            if (edge.target().getGraph() == null && patchBounds.intersects(nodeBounds)) {
                graph.addNode(edge.target());
                patchNodes.add(edge.target());
            }
        }
    }

    /**
     * Writes a tile index for each node into filter and returns the tile count; indices run from 0
     * to count - 1.
     */
    int assignTileIndices(final LayoutGraph graph, final NodeMap filter, final int problemSizeLimit) {
        // compute tiles
        Comparator byX, byY;
        Node[] nodes = graph.getNodeArray();
        byX = new AxisComparator(graph, true);
        byY = new AxisComparator(graph, false);

        // splitAndAssign all nodes, sorting by x or y alternately, to
        // approximate a kd tree
        // That is do kd-splits down to blocks of size at most problemSizeLimit
        int tileIndex =
                splitAndAssign(filter, problemSizeLimit, nodes, 0, nodes.length, byX, byY, true, 0);
        return tileIndex;
    }

    /**
     * Recursively split an array of nodes until leaf blocks are small enough for an
     * algorithm. Partition on alteernate dimensions.
     *
     * @param filter            The tile number is stored in this
     * @param problemSizeLimit  The size of block we desire.
     * @param nodes             Array to work on.
     * @param start             Start array index
     * @param end               End array index
     * @param primary           Compare method
     * @param secondary         Other compare method
     * @param sortByX           Alternation depends on this.
     * @param tileIndex         What tile are we creating?
     * @return                  return int tileIndex
     */
    int splitAndAssign(final NodeMap filter, final int problemSizeLimit, final Node[] nodes, final int start, final int end, final Comparator primary, final Comparator secondary, final boolean sortByX, int tileIndex) {
        // len is one less than the block size, so a block becomes a leaf when it holds at most
        // problemSizeLimit nodes. Example: with a limit of 200, 200 nodes form one leaf, while 201
        // nodes are sorted and split into 100 and 101.
        int len = end - start - 1;
        if (len < problemSizeLimit) {
            for (int j = start; j < end; j++) {
                filter.set(nodes[j], tileIndex);
            }
            tileIndex++;
        } else {
            // Sorting only this range keeps earlier splits intact. The axis alternates with depth,
            // starting with x.
            Arrays.sort(nodes, start, end, sortByX ? primary : secondary);
            tileIndex = splitAndAssign(filter, problemSizeLimit, nodes, start, start + len / 2, primary, secondary, !sortByX, tileIndex);
            tileIndex = splitAndAssign(filter, problemSizeLimit, nodes, start + len / 2, end, primary, secondary, !sortByX, tileIndex);
        }
        // Returns the next unused index, so consecutive leaves get consecutive indices.
        return tileIndex;
    }

    /**
     * Orders nodes by left (horizontal) or top coordinate, with ties broken by the other axis. The
     * sign of the double difference is returned instead of a cast, so fractional differences are
     * not truncated to 0.
     */
    static class AxisComparator implements Comparator {
        LayoutGraph graph;
        boolean horizontal;

        AxisComparator(final LayoutGraph graph, final boolean horizontal) {
            super();
            this.graph = graph;
            this.horizontal = horizontal;
        }

        public int compare(final Object o1, final Object o2) {
            double result = (horizontal ? graph.getX((Node) o1) - graph.getX((Node) o2) : graph
                    .getY((Node) o1)
                    - graph.getY((Node) o2));
            if (result > 0)
                return 1;
            else if (result < 0)
                return -1;
            else {
                result = (!horizontal ? graph.getX((Node) o1) - graph.getX((Node) o2) : graph
                        .getY((Node) o1)
                        - graph.getY((Node) o2));
                if (result > 0)
                    return 1;
                else if (result < 0)
                    return -1;
                else
                    return 0;
            }
        }
    }

    /**
     * Mean of all widths and heights, or 0 for an empty graph. Example: nodes of 30 x 10 and 50 x
     * 30 give (40 + 80) / 4 = 30.
     */
    double averageNodeDimension(final LayoutGraph graph) {
        double sum = 0;
        if (graph.isEmpty()) return 0;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            sum += graph.getWidth2(nc.node()) + graph.getHeight2(nc.node());
        }
        return sum / (2 * graph.nodeCount());
    }

    Set computeTiles(final LayoutGraph graph, final DataMap partitionFilter) {
        double avgNodeDim = averageNodeDimension(graph); // initial side length of a tile
        boolean[] incTemp = new boolean[graph.nodeCount()]; // temp storage for included nodes
        // find boundary nodes
        NodeMap includedNodeFilter = EdgeValuesFactory.createNodeFilter(incTemp);
        // Uses the same partition test as the patch edges in doLayout.
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            if (partitionFilter.getInt(edge.source()) != partitionFilter.getInt(edge.target())) {
                includedNodeFilter.set(edge.source(), true);
                includedNodeFilter.set(edge.target(), true);
            }
        }
        // initial set of tiles
        Set tiles = createTiles(graph, includedNodeFilter, avgNodeDim);
        if (debug)
            Logger.log(this, "tileDim = " + avgNodeDim + "   tileCount = " + tiles.size());

        // reduce tile size to find best tileSize
        int minTileCount = tiles.size();
        double tileDim = avgNodeDim;
        // Halves the side while it stays above 10, then doubles it while it stays below 1000,
        // keeping the side with strictly fewest tiles. Ties favour the average first, then smaller
        // sides. Example: an average of 30 tries 15, then 60, 120, 240, 480 and 960.
        for (double dim = avgNodeDim / 2; dim > 10; dim /= 2) {
            tiles = createTiles(graph, includedNodeFilter, dim);
            if (debug)
                Logger.log(this, "tileDim = " + dim + "   tileCount = " + tiles.size());
            if (tiles.size() < minTileCount) {
                minTileCount = tiles.size();
                tileDim = dim;
            }
        }
        // increase tiles size to find best tileSize
        for (double dim = avgNodeDim * 2; dim < 1000; dim *= 2) {
            tiles = createTiles(graph, includedNodeFilter, dim);
            if (debug)
                Logger.log(this, "tileDim = " + dim + "   tileCount = " + tiles.size());
            if (tiles.size() < minTileCount) {
                minTileCount = tiles.size();
                tileDim = dim;
            }
        }
        // Recomputed because tiles holds the last size tried.
        return createTiles(graph, includedNodeFilter, tileDim);
    }

    /**
     * Create a tiling of the nodes with the given granularity and merge adjacent tiles.
     *
     * @param graph            Graph to work on.
     * @param boundaryFilter   Marks the boundary nodes.
     * @param tileSize         Size of one side of a grid.
     * @return Set<Rectangle2D.Double>
     */
    Set createTiles(final LayoutGraph graph, final DataMap boundaryFilter, final double tileSize) {
        // Cells are squares aligned to multiples of tileSize. Boundary cells only block interior
        // tiles and are not part of the returned set.
        Set tileSet = new HashSet();
        Set boundarySet = new HashSet();
        Rectangle2D.Double rect = new Rectangle2D.Double();
        // create tiles for boundary nodes (marked by the filter)
        double l, t, w, h;

        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node node = nc.node();
            if (boundaryFilter.getBool(node)) {
                l = graph.getX(node);
                t = graph.getY(node);
                w = graph.getWidth2(node);
                h = graph.getHeight2(node);
                // Example: left 25, width 30 and tileSize 20 give columns starting at 20 and 40;
                // 60 lies past 55.
                for (double left = Math.floor(l / tileSize) * tileSize; left < l + w; left += tileSize) {
                    for (double top = Math.floor(t / tileSize) * tileSize; top < t + h; top += tileSize) {
                        rect.setFrame(left, top, tileSize, tileSize);
                        // Rectangle2D equality and hashing follow the frame, so the reused rect
                        // can probe the set; getBounds2D stores a copy.
                        if (!boundarySet.contains(rect)) {
                            boundarySet.add(rect.getBounds2D());
                        }
                    }
                }
            }
        }
        // create interior tiles
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node node = nc.node();
            if (!boundaryFilter.getBool(node)) {
                l = graph.getX(node);
                t = graph.getY(node);
                w = graph.getWidth2(node);
                h = graph.getHeight2(node);
                outer:
                for (double left = Math.floor(l / tileSize) * tileSize; left < l + w; left += tileSize) {
                    for (double top = Math.floor(t / tileSize) * tileSize; top < t + h; top += tileSize) {
                        rect.setFrame(left, top, tileSize, tileSize);
                        // A node that reaches a boundary cell contributes its own box instead and
                        // stops. Cells added before that point remain.
                        if (boundarySet.contains(rect)) {
                            rect.setFrame(l, t, w, h);
                            tileSet.add(rect.getBounds2D());
                            break outer;
                        }
                        if (!tileSet.contains(rect)) {
                            tileSet.add(rect.getBounds2D());
                        }
                    }
                }
            }
        }
        // merge adjacent tiles where possible
        Rectangle2D.Double[] tiles = new Rectangle2D.Double[tileSet.size()];
        tileSet.toArray(tiles);
        // Sorting by row, then column, puts horizontal neighbours next to each other.
        Arrays.sort(tiles, new Comparator() {
            public int compare(final Object o1, final Object o2) {
                final Rectangle2D.Double r1 = (Rectangle2D.Double) o1;
                final Rectangle2D.Double r2 = (Rectangle2D.Double) o2;
                double result;
                result = r1.y - r2.y;
                if (result < 0)
                    return -1;
                else if (result > 0)
                    return 1;
                result = r1.x - r2.x;
                if (result < 0)
                    return -1;
                else if (result > 0)
                    return 1;
                else
                    return 0;
            }
        });
        Rectangle2D.Double prevTile, tile;
        if (tiles.length == 0) return tileSet;
        prevTile = tiles[0];
        for (int i = 1; i < tiles.length; i++) {
            tile = tiles[i];
            // Tiles merge when they touch and share a top, and the merged tile keeps the left
            // tile's height. prevTile is removed before setFrame and re-added after, because its
            // hash follows the frame.
            if (prevTile.getMaxX() == tile.getMinX() && prevTile.getMinY() == tile.getMinY()) {
                // horizontally adjacent tiles
                tileSet.remove(prevTile);
                tileSet.remove(tile);
                prevTile.setFrame(prevTile.x, prevTile.y, prevTile.width + tile.width, prevTile.height);
                tileSet.add(prevTile);
            } else {
                prevTile = tile;
            }
        }
        // combine tiles in consecutive rows of the same column
        tiles = new Rectangle2D.Double[tileSet.size()];
        tileSet.toArray(tiles);
        Arrays.sort(tiles, new Comparator() {
            public int compare(final Object o1, final Object o2) {
                final Rectangle2D.Double r1 = (Rectangle2D.Double) o1;
                final Rectangle2D.Double r2 = (Rectangle2D.Double) o2;
                double result;
                result = r1.x - r2.x;
                if (result < 0)
                    return -1;
                else if (result > 0)
                    return 1;
                result = r1.y - r2.y;
                if (result < 0)
                    return -1;
                else if (result > 0)
                    return 1;
                else
                    return 0;
            }
        });

        prevTile = tiles[0];
        for (int i = 1; i < tiles.length; i++) {
            tile = tiles[i];
            // Only tiles with the same left and right edges merge vertically, so the result stays
            // a rectangle.
            if (prevTile.getMaxY() == tile.getMinY() && prevTile.getMinX() == tile.getMinX() && prevTile.getMaxX() == tile.getMaxX()) {
                // vertically adjacent tiles
                tileSet.remove(prevTile);
                tileSet.remove(tile);
                prevTile.setFrame(prevTile.x, prevTile.y, prevTile.width, prevTile.height + tile.height);
                tileSet.add(prevTile);
            } else {
                prevTile = tile;
            }
        }
        return tileSet;
    }

    /**
     * Example: with the default limit of 1000, 400 nodes and 700 edges qualify; 400 nodes and 500
     * edges do not.
     */
    boolean isApplicable(final LayoutGraph graph, final OrthogonalEdgeRouter router) {
        // only applies when all edges are routed (mode 0)
        if (router.getMode() != 0) return false;
        // we must have a problem that is big enough
        if (graph.nodeCount() + graph.edgeCount() < getProblemSizeLimit()) return false;
        return true;
    }
}
