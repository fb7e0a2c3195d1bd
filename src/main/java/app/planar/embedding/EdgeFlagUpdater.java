/*
 * Listens to edge split and merge events of a planar view and carries five boolean edge maps over
 * from the old edges to the new ones, so that flags stored per edge survive changes to the
 * embedding. Each edge is handled together with its reverse edge, which is looked up through the
 * view, and both get values written. Face events are accepted but do nothing. The maps are given
 * once at construction and are read and written in place, so the listener acts on whatever maps
 * the caller still holds.
 */
package app.planar.embedding;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeMap;
import dalrarel.layout.orthogonal.Graph2DView;
import dalrarel.core.layout.planar.EdgeEventListener;
import dalrarel.layout.orthogonal.Face;

/**
 * Copies the edge flags to the new edges when edges are split or merged.
 */
public class EdgeFlagUpdater implements EdgeEventListener {
    private EdgeMap edgeDirection;
    private EdgeMap edgeFlagA;
    private EdgeMap edgeFlagB;
    private EdgeMap edgeFlagC;
    private EdgeMap edgeFlagD;
    /**
     * Used only to look up the reverse of an edge.
     */
    private Graph2DView planarInfo;

    public EdgeFlagUpdater(Graph2DView info, EdgeMap dir,
        EdgeMap a, EdgeMap b, EdgeMap c, EdgeMap d) {
        edgeDirection = dir;
        edgeFlagA = a;
        edgeFlagB = b;
        edgeFlagC = c;
        edgeFlagD = d;
        planarInfo = info;
    }

    /**
     * Reads all five flags of the split edge, and four of them from its reverse, before any write,
     * then writes those values onto every new edge and its reverse. For example, if out has
     * direction true and its reverse false, each new piece gets true and each piece's reverse gets
     * false.
     */
    public void edgeSplit(Edge out, Edge[] in) {
        //store state of the split edge
        boolean dir = edgeDirection.getBool(
                out);
        boolean fa = edgeFlagA.getBool(
                out);
        boolean fb = edgeFlagB.getBool(
                out);
        boolean fc = edgeFlagC.getBool(
                out);
        boolean fd = edgeFlagD.getBool(
                out);

        // A missing reverse makes every reverse value false through the short-circuit, so no map
        // is read with a null edge.
        Edge outOp = planarInfo.getReverse(out);
        boolean dir_op = (outOp != null) && edgeDirection.getBool(
                outOp);
        boolean fa_op = (outOp != null) && edgeFlagA.getBool(
                outOp);
        boolean fc_op = (outOp != null) && edgeFlagC.getBool(
                outOp);
        boolean fd_op = (outOp != null) && edgeFlagD.getBool(
                outOp);

        //copy the states to all new edges
        Object calle = null;

        // With an empty in array nothing is written.
        for (int x = 0; x < in.length; x++) {
            Edge nOut = in[x];
            Edge op = planarInfo.getReverse(nOut);

            edgeDirection.setBool(nOut, dir);
            edgeDirection.setBool(op, dir_op);

            edgeFlagC.setBool(nOut, fc);
            edgeFlagC.setBool(op, fc_op);

            edgeFlagA.setBool(nOut, fa);
            edgeFlagA.setBool(op, fa_op);

            edgeFlagD.setBool(nOut, fd);
            edgeFlagD.setBool(op, fd_op);

            edgeFlagB.setBool(nOut, fb);
            edgeFlagB.setBool(op, fb);
        }
    }

    /**
     * Only the first deleted edge supplies values; any further deleted edges are not read. deleted
     * must hold at least one edge, or the array access throws ArrayIndexOutOfBoundsException.
     */
    public void edgesMerged(Edge[] deleted, Edge added) {
        Edge source = deleted[0];

        //store state of the first deleted edge
        boolean dir = edgeDirection.getBool(
                source);
        boolean fa = edgeFlagB.getBool(
                source);
        boolean fb = edgeFlagC.getBool(
                source);
        boolean fc = edgeFlagA.getBool(
                source);
        boolean fd = edgeFlagD.getBool(
                source);

        // The reverse of the source is read here without a null test, so the source edge must have
        // a reverse edge.
        Edge source_op = planarInfo.getReverse(source);
        boolean dir_op = edgeDirection.getBool(
                source_op);
        boolean fb_op = edgeFlagC.getBool(
                source_op);
        boolean fc_op = edgeFlagA.getBool(
                source_op);
        boolean fd_op = edgeFlagD.getBool(
                source_op);

        //copy the states to the added edge
        Edge op = planarInfo.getReverse(added);

        edgeDirection.setBool(added, dir);
        edgeDirection.setBool(op, dir_op);

        edgeFlagA.setBool(added, fc);
        edgeFlagA.setBool(op, fc_op);

        edgeFlagC.setBool(added, fb);
        edgeFlagC.setBool(op, fb_op);

        edgeFlagB.setBool(added, fa);
        edgeFlagB.setBool(op, fa);

        edgeFlagD.setBool(added, fd);
        edgeFlagD.setBool(op, fd_op);
    }

    /**
     * Face events carry no edge flags to copy, so this listener method does nothing.
     */
    public void facesRestored(Edge oe, Face[] segments, Face[] otherSegments) {
    }

    public void facesChanged(Edge oe, Face[] segments, Face[] otherSegments) {
    }
}
