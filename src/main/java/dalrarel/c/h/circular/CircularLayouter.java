/*
 * Lays out a graph on two levels: CircularGraph groups the nodes into partitions, each partition
 * is laid out on its own by the sub-layouter, and the partition's bounding box becomes the size of
 * its partition node. Angles derived from the local node positions then tell RadialLayouter where
 * each child partition should sit around its parent. The partitions are rotated to match, and
 * every node is shifted by its partition's center. The graph field, set in doLayoutCore, is shared
 * by all helpers, which read and write node centers through it. Compact mode adds edge angles that
 * drive start angles, tie-breaking and a final rotation.
 */
package dalrarel.c.h.circular;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Comparator;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.graph.util.Logger;
import dalrarel.hull.Corner;
import dalrarel.hull.GeometryUtils;
import dalrarel.layout.AbstractLayouter;
import dalrarel.layout.ComponentLayouter;
import dalrarel.layout.EdgeBundlingLayouter;
import dalrarel.layout.EdgeLayoutUtils;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.LayoutModule;
import dalrarel.layout.transform.TransformLayouter;
import dalrarel.tree.assistant.RadialBase;

/**
 * Lays out a graph by arranging the nodes of each partition on a circle and
 * placing these circles around a root partition.
 */

public class CircularLayouter extends AbstractLayouter
{
    /**
     * Style values are stored by setLayoutStyle. doLayoutCore runs the sub-layouter over the whole
     * graph for STYLE_RADIAL and sends every other value through layoutRadially, while doLayout
     * adds component wrapping only for STYLE_DOUBLE.
     */
    public final static byte STYLE_NONE = 0;

    public final static byte STYLE_SINGLE = 1;

    public final static byte STYLE_DOUBLE = 2;

    public final static byte STYLE_RADIAL = 3;

    public final static Object DEFAULT_KEY = CircularGraph.DATA_KEY;

    private byte layoutStyle = STYLE_NONE;

    /**
     * Graph being laid out, set by doLayoutCore before any helper runs. computeOrder,
     * rotateChildren and centroidOf read node centers from it, so they must not be called before
     * that.
     */
    private LayoutGraph graph;

    /**
     * Mode values choose the sub-layouter built by setMode: MODE_NONE gives a plain
     * CircularLayouter2, and MODE_FLAT and MODE_BALANCED give a SubLayouterWithFlag with balancing
     * off or on.
     */
    public static final byte MODE_NONE = 0;

    public static final byte MODE_FLAT = 1;

    public static final byte MODE_BALANCED = 2;

    /**
     * Lays out the nodes of one partition at a time; setMode replaces it with a new instance, so
     * settings made on the earlier instance do not carry over.
     */
    private CircularLayouter2 subLayouter;

    /**
     * Places the partition nodes around each other; its radius also serves as the deviation
     * tolerance that setRadius and getRadius expose.
     */
    private RadialLayouter radialLayouter;

    private byte mode = MODE_NONE;

    /**
     * doLayoutCore pushes this flag into the sub-layouter's angular order and into the radial
     * layouter. In layoutRadially it turns on edge-angle computation, start angles and the final
     * rotation.
     */
    private boolean compact = false;


    /**
     * Returns whether the compact arrangement is used.
     */
    public boolean isCompact()
    {
        return compact;
    }


    /**
     * Sets whether the compact arrangement is used.
     */
    public void setCompact( boolean compact )
    {
        this.compact = compact;
    }


    /**
     * Creates a new circular layouter.
     */
    public CircularLayouter()
    {
        // mode is still MODE_NONE here, so construction always makes a plain CircularLayouter2;
        // setMode repeats this choice later.
        if( mode == MODE_NONE )
            subLayouter = new CircularLayouter2();
        else if( mode == MODE_FLAT )
        {
            subLayouter = new SubLayouterWithFlag();
            (( SubLayouterWithFlag ) subLayouter).setBalanced( false );
        }
        else if( mode == MODE_BALANCED )
        {
            subLayouter = new SubLayouterWithFlag();
            (( SubLayouterWithFlag ) subLayouter).setBalanced( true );
        }
        radialLayouter = new RadialLayouter();
        (( EdgeBundlingLayouter ) getParallelEdgeLayouter()).setReverse( true );
    }


    /**
     * Sets the maximum angle deviation, in degrees, that the radial placement
     * of the circles accepts.
     *
     * @param v The maximum deviation.
     */
    public void setRadius( int v )
    {
        radialLayouter.setRadius( v );
    }


    /**
     * Returns the maximum angle deviation, in degrees, that the radial
     * placement of the circles accepts.
     *
     * @return The maximum deviation.
     */
    public int getRadius()
    {
        // The radial layouter stores a double that placeChildren may raise by 10 at a time, so the
        // value is truncated here; a stored 100.0 returns 100.
        return ( int ) radialLayouter.getRadius();
    }


    /**
     * Sets the layout style to use.
     */
    public void setLayoutStyle( byte val )
    {
        layoutStyle = val;
    }


    /**
     * Returns the layout style to use.
     */
    public byte getLayoutStyle()
    {
        return layoutStyle;
    }


    public CircularLayouter2 getSubLayouter()
    {
        return subLayouter;
    }


    public RadialBase getRadialLayouter()
    {
        return radialLayouter;
    }


    public byte getMode()
    {
        return mode;
    }


    /**
     * Rebuilds the sub-layouter at once, so configure the result of getSubLayouter only after this
     * call; an unknown mode keeps the old instance.
     */
    public void setMode( byte mode )
    {
        this.mode = mode;
        if( mode == MODE_NONE )
            subLayouter = new CircularLayouter2();
        else if( mode == MODE_FLAT )
        {
            subLayouter = new SubLayouterWithFlag();
            (( SubLayouterWithFlag ) subLayouter).setBalanced( false );
        }
        else if( mode == MODE_BALANCED )
        {
            subLayouter = new SubLayouterWithFlag();
            (( SubLayouterWithFlag ) subLayouter).setBalanced( true );
        }
    }


    public boolean canLayoutCore( LayoutGraph graph )
    {
        return true;
    }


    /**
     * Performs the layout on the specified graph.
     */
    public void doLayoutCore( LayoutGraph graph )
    {
        // Graphs with zero or one node are left unchanged.
        if( graph.nodeCount() < 2 )
            return;
        this.graph = graph;
        // Compact is copied on every run, so a setCompact between runs takes effect.
        subLayouter.setAngularOrder( compact );
        radialLayouter.setCompact( compact );
        // STYLE_RADIAL hands the whole graph to the sub-layouter without partitioning; every other
        // style goes through the partition-and-place path.
        if( getLayoutStyle() == CircularLayouter.STYLE_RADIAL )
            subLayouter.doLayoutCore( graph );
        else
            layoutRadially();
    }


    void layoutRadially()
    {
        // Existing edge paths and edge label positions are reset first, because every node
        // position is recomputed.
        EdgeLayoutUtils.resetAllEdges( graph );
        EdgeLayoutUtils.resetEdgeLabels( graph );
        CircularGraph circularGraph = new CircularGraph( graph );
        circularGraph.setLayoutStyle( layoutStyle );
        Node root = circularGraph.getRoot();
        // Edge angles are filled only in compact mode; every later read or write of this map sits
        // behind a compact check.
        EdgeMap edgeAngles = circularGraph.createEdgeMap();
        if( compact )
            assignEdgeAngles( circularGraph, edgeAngles );
        // Each partition node is visited between beginPartition and endPartition, and the bounding
        // box measured after its layout becomes that partition node's size.
        circularGraph.startPartitionLayout();
        NodeCursor nc = circularGraph.nodes();
        while( nc.ok() )
        {
            Node cn = nc.node();
            circularGraph.beginPartition( cn );
            // nodeCount is read after beginPartition, so the branch depends on how many nodes the
            // graph holds at that moment. Several nodes are laid out; a single node is centered at
            // the origin and keeps its own size; with none, the partition gets a 1 by 1
            // placeholder.
            if( graph.nodeCount() > 1 )
            {
                if( subLayouter instanceof SubLayouterWithFlag )
                    (( SubLayouterWithFlag ) subLayouter)
                        .setPartitionInfo( circularGraph.getPartitionInfo( cn ) );
                if( compact )
                {
                    // The root starts at angle 0, and other partitions start from their first
                    // incoming edge's angle after normalizing. For example, angleIn = π/2 gives
                    // π/2, 3π/2 gives -π/2, and 0 gives -π.
                    if( cn == root )
                        subLayouter.setStartAngle( 0 );
                    else
                    {
                        double angleIn = normalizeAngle( edgeAngles.getDouble( cn.firstInEdge() ) );
                        double d = ( angleIn > 0 ) ? Math.PI - angleIn : -Math.PI
                            - angleIn;
                        subLayouter.setStartAngle( d );
                    }
                }
                // The offset is half of one even slot; with 4 nodes it is π/4.
                double delta = Math.PI / graph.nodeCount();
                subLayouter.setAngleOffset( delta );
                subLayouter.doLayoutCore( graph );
                Rectangle tempBox = graph.getBoundingBox();
                circularGraph.setSize( cn, tempBox.width, tempBox.height );
            }
            else if( graph.nodeCount() == 1 )
            {
                Node temp = graph.firstNode();
                circularGraph.setSize( cn, graph.getSize( temp ) );
                graph.setCenter( temp, 0, 0 );
            }
            else
                circularGraph.setSize( cn, 1.0D, 1.0D );
            circularGraph.endPartition( cn );
            nc.next();
        }
        circularGraph.finishPartitionLayout();
        NodeMap inAngles = circularGraph.createNodeMap();
        EdgeMap outAngles = circularGraph.createEdgeMap();
        // The order of these steps matters. computeOrder derives angles from the local positions
        // just produced, the edges are then sorted by them, and balanceSpacing rotates the root
        // partition and re-sorts. Only after that does the radial layouter place the partition
        // nodes.
        computeOrder( circularGraph, outAngles, inAngles );
        sortEdgesByAngle( circularGraph, outAngles, edgeAngles, root );
        double rotation = balanceSpacing( circularGraph, root, outAngles,
            edgeAngles );
        radialLayouter.init( outAngles, inAngles );
        if( compact )
            radialLayouter.setAngles( edgeAngles );
        radialLayouter.doLayoutCore( circularGraph );
        // Child partitions are rotated about the origin while their nodes still hold local
        // coordinates. The loop below then adds each partition's center, so reversing the two
        // steps would rotate around the wrong point.
        propagateAngles( circularGraph, root, inAngles );
        nc = circularGraph.nodes();
        while( nc.ok() )
        {
            Node cn = nc.node();
            Corner corner = circularGraph.getCenter( cn );
            NodeCursor subNC = circularGraph.getPartitionNodes( cn ).nodes();
            while( subNC.ok() )
            {
                Node subNode = subNC.node();
                graph.setCenter( subNode, corner.getX() + graph.getCenterX( subNode ),
                    corner.getY() + graph.getCenterY( subNode ) );
                subNC.next();
            }
            nc.next();
        }
        // Undoes the balancing rotation for the whole drawing. The center of the root partition's
        // nodes is moved to the origin, the graph is rotated by -rotation, and then moved back.
        if( compact && rotation != 0 )
        {
            Rectangle2D bounds = EdgeLayoutUtils.boundsOfNodes( graph,
                circularGraph.getPartitionNodes( root ).nodes() );
            double x = bounds.getCenterX();
            double y = bounds.getCenterY();
            TransformLayouter rotater = new TransformLayouter();
            TransformLayouter.translateGraph( graph, -x, -y );
            rotater.setMode( 2 );
            rotater.setAngle( -rotation );
            rotater.doLayoutCore( graph );
            TransformLayouter.translateGraph( graph, x, y );
        }
        circularGraph.dispose();
    }


    /**
     * Compact only: stores for each partition edge an angle in radians from the source partition's
     * centroid to the target's, taken relative to the source's incoming direction.
     */
    private void assignEdgeAngles( CircularGraph g, EdgeMap angles )
    {
        // Centroids are indexed by partition node; a non-empty partition takes the mean of its
        // nodes' local centers.
        Corner[] centroids = new Corner[g.nodeCount()];
        NodeCursor nc = g.nodes();
        while( nc.ok() )
        {
            Node node = nc.node();
            NodeQueue contained = g.getPartitionNodes( node );
            if( centroids[node.index()] == null )
            {
                if( contained.size() > 0 )
                    centroids[node.index()] = centroidOf( contained );
                else
                {
                    // An empty partition adds up the centroids of the partitions it is joined to
                    // and divides by their count.
                    int number = 0;
                    double cx = 0;
                    double cy = 0;
                    EdgeCursor ec = node.edges();
                    while( ec.ok() )
                    {
                        Node other = ec.edge().opposite( node );
                        if( centroids[other.index()] != null )
                            centroids[other.index()] = centroidOf( g
                                .getPartitionNodes( other ) );
                        cx += centroids[other.index()].getX();
                        cy += centroids[other.index()].getY();
                        ++number;
                        ec.next();
                    }
                    centroids[node.index()] = new Corner( cx / number,
                        cy / number );
                }
            }
            nc.next();
        }
        nc = g.nodes();
        while( nc.ok() )
        {
            Node node = nc.node();
            double cx = centroids[node.index()].getX();
            double cy = centroids[node.index()].getY();
            Edge e = node.firstOutEdge();
            while( e != null )
            {
                EdgeList el = g.getOriginalEdges( e );
                NodeQueue targets = new NodeQueue();
                EdgeCursor ec = el.edges();
                while( ec.ok() )
                {
                    Edge edge = ec.edge();
                    Node ps = edge.source();
                    Node pt = edge.target();
                    if( g.getPartitionNode( ps ) == node )
                        targets.add( ps );
                    else
                        targets.add( pt );
                    ec.next();
                }
                // The reference direction comes from the first incoming edge's source; the root
                // has no incoming edge and uses π. Because x differences are negated, angles are
                // measured on a horizontally mirrored plane.
                Corner inAngle = node.inDegree() > 0 ? centroids[node
                    .firstInEdge().source().index()] : null;
                double inA = ( inAngle == null ) ? Math.PI
                    : Math.atan2( inAngle.getY() - cy,
                        -( inAngle.getX() - cx ) );
                double endX = centroids[e.target().index()].getX();
                double outA = Math
                    .atan2( centroids[e.target().index()].getY() - cy,
                        -( endX - cx ) );
                // atan2 yields values in (-π, π], so one addition of 2π puts outA in [inA, inA +
                // 2π). For example, inA = π and outA = -π/2 gives 3π/2.
                if( outA < inA )
                    outA += Math.PI * 2.0D;
                angles.setDouble( e, outA );
                e = e.nextOutEdge();
            }
            nc.next();
        }
    }


    void computeOrder( CircularGraph g, EdgeMap outAngles,
        NodeMap inAngles )
    {
        // Maps each original node index to the index of the partition node that holds it; the
        // array is sized by the original graph.
        int[] translation = new int[graph.nodeCount()];
        NodeCursor nc = g.nodes();
        while( nc.ok() )
        {
            Node parent = nc.node();
            NodeCursor nc2 = g.getPartitionNodes( parent ).nodes();
            while( nc2.ok() )
            {
                translation[nc2.node().index()] = parent.index();
                nc2.next();
            }
            nc.next();
        }
        // Angles are assigned in a depth-first descent from the root.
        assignChildAngles( g, g.getRoot(), translation, outAngles, inAngles );
    }


    /**
     * For each edge leaving parent, sums the positions of the near ends inside parent and of the
     * far ends, both with x negated. The first sum becomes the edge's out-angle relative to
     * parent's in-angle, the second the target's in-angle, both in degrees, and then the method
     * recurses into the target.
     */
    void assignChildAngles( CircularGraph g, Node parent, int[] outer,
        EdgeMap outAngles, NodeMap inAngles )
    {
        int parIsC = parent.index();
        double keyAngle = inAngles.getDouble( parent );
        EdgeCursor pe = parent.outEdges();
        while( pe.ok() )
        {
            Edge edge = pe.edge();
            EdgeList order = g.getOriginalEdges( edge );
            Node target = edge.target();
            int neededOrderSize = g.getPartitionNodes( target ).size();
            // When the target partition has more than five nodes and as many original edges as
            // nodes, the first original edge is dropped from the list returned by getOriginalEdges
            // before summing.
            if( neededOrderSize > 5 && order.size() == neededOrderSize )
                order.remove( 0 );
            double cumulatedPortX = 0;
            double cumulatedPortY = 0;
            double cumulatedPosX = 0;
            double cumulatedPosY = 0;
            EdgeCursor ce = order.edges();
            while( ce.ok() )
            {
                Edge e = ce.edge();
                Node pt = null;
                Node fn = null;
                // The end whose partition matches parent counts as the near end; the other counts
                // as the far end.
                if( outer[e.source().index()] == parIsC )
                {
                    pt = e.source();
                    fn = e.target();
                }
                else
                {
                    pt = e.target();
                    fn = e.source();
                }
                cumulatedPosX -= graph.getCenterX( pt );
                cumulatedPosY += graph.getCenterY( pt );
                cumulatedPortX -= graph.getCenterX( fn );
                cumulatedPortY += graph.getCenterY( fn );
                ce.next();
            }
            // If both position sums are zero, no out-angle is stored. Otherwise, a 30° position
            // with a parent in-angle of 90 gives -60, which is lifted to 300; no upper wrap is
            // applied.
            if( cumulatedPosX != 0 || cumulatedPosY != 0 )
            {
                double posAngle = Math.atan2( cumulatedPosY, cumulatedPosX );
                double posAngleDegree = GeometryUtils.toDegrees( posAngle );
                double out = posAngleDegree - keyAngle;
                while( out < 0 )
                    out += 360.0D;
                outAngles.setDouble( edge, out );
            }
            // The port angle is stored unless both sums are zero. Otherwise the target's
            // in-angle is left untouched.
            if( cumulatedPortX != 0 || cumulatedPortY != 0 )
            {
                double portAngle = Math.atan2( cumulatedPortY,
                    cumulatedPortX );
                double portAngleDegree = GeometryUtils.toDegrees( portAngle );
                if( portAngleDegree < 0 )
                    portAngleDegree += 360;
                inAngles.setDouble( edge.target(), portAngleDegree );
            }
            assignChildAngles( g, edge.target(), outer, outAngles,
                inAngles );
            pe.next();
        }
    }


    /**
     * Walks from root through the outgoing edges. Each child's nodes are turned by the direction,
     * in degrees, from its parent's center to its own center, plus the child's in-angle when one
     * is stored. The centers come from the radial layout, so this must run after it.
     */
    void propagateAngles( CircularGraph g, Node root,
        NodeMap inAngles )
    {
        Corner parentCenter = g.getCenter( root );
        EdgeCursor pe = root.outEdges();
        while( pe.ok() )
        {
            Node target = pe.edge().target();
            Corner targetCenter = g.getCenter( target );
            double dx = targetCenter.getX() - parentCenter.getX();
            double dy = targetCenter.getY() - parentCenter.getY();
            double angle = Math.atan2( dy, dx );
            angle = GeometryUtils.toDegrees( angle );
            if( inAngles.get( target ) != null )
                angle += inAngles.getDouble( target );
            rotateChildren( g, target, angle );
            propagateAngles( g, target, inAngles );
            pe.next();
        }
    }


    /**
     * Finds the widest gap between consecutive root out-angles and rotates the root's nodes by the
     * gap's middle. It then shifts every out-angle, and in compact mode every edge angle, back by
     * that amount, re-sorts, and returns the shift in degrees. It returns 0 when the root
     * partition has at most one node.
     */
    double balanceSpacing( CircularGraph g, Node root,
        EdgeMap outAngles, EdgeMap edgeAngles )
    {
        int outDegree = g.getPartitionNodes( root ).size();
        if( outDegree > 1 )
        {
            double last = 0;
            double mx = 0;
            double gx = 0;
            // Rotate so that the largest gap between outgoing edges is centered.
            EdgeCursor ec = root.outEdges();
            // Edges are read in sorted order starting from 0. Angles 40, 100 and 200 give gaps 40,
            // 60 and 100 and a gx of 150; the closing gap to 360 is 160, which is larger, so gx
            // becomes 280.
            while( ec.ok() )
            {
                double angle = outAngles.getDouble( ec.edge() );
                if( angle - last > mx )
                {
                    mx = angle - last;
                    gx = ( last + angle ) / 2.0D;
                }
                last = angle;
                ec.next();
            }
            if( 360.0D - last > mx )
                gx = ( 360.0D + last ) / 2.0D;
            rotateChildren( g, root, gx );
            ec = root.outEdges();
            while( ec.ok() )
            {
                Edge e = ec.edge();
                // Shifted out-angles are wrapped to non-negative values, so 40 - 280 = -240
                // becomes 120. Edge angles, in radians, are shifted but not wrapped.
                double pos = outAngles.getDouble( e ) - gx;
                while( pos < 0 )
                    pos += 360.0D;
                outAngles.setDouble( e, pos );
                if( compact )
                    edgeAngles.setDouble( e, edgeAngles.getDouble( e ) - GeometryUtils.toRadians( gx ) );
                ec.next();
            }
            Comparator comp = new AngleComparator( outAngles, edgeAngles,
                root );
            root.sortOutEdges( comp );
            return gx;
        }
        return 0;
    }


    /**
     * Rotates every node of node's partition about the origin by alpha degrees using the standard
     * rotation matrix; partitions with zero or one node are left alone.
     */
    void rotateChildren( CircularGraph g, Node node, double alpha )
    {
        double phi = GeometryUtils.toRadians( alpha );
        NodeQueue child = g.getPartitionNodes( node );
        if( child.size() <= 1 )
            return;
        NodeCursor nc2 = child.nodes();
        while( nc2.ok() )
        {
            Node child2 = nc2.node();
            double x = graph.getCenterX( child2 );
            double y = graph.getCenterY( child2 );
            double c = Math.cos( phi );
            double s = Math.sin( phi );
            double cx = x * c - y * s;
            double cy = x * s + y * c;
            graph.setCenter( child2, cx, cy );
            nc2.next();
        }
    }


    /**
     * Logs each node's in-angle and each outgoing edge's out-angle under a heading.
     */
    private void dumpAngles( Graph g, Object head,
        EdgeMap outAngles, NodeMap inAngles )
    {
        Logger.log( head );
        Logger.log( "nodes: " + g.nodeCount() );
        NodeCursor nc = g.nodes();
        while( nc.ok() )
        {
            Node n = nc.node();
            Logger.log( n + " inAngle: " + inAngles.get( n ) );
            EdgeCursor ec = n.outEdges();
            while( ec.ok() )
            {
                Edge e = ec.edge();
                Node t = e.target();
                Logger.log( " >edge to " + t + " outAngle: "
                    + outAngles.get( e ) );
                ec.next();
            }
            nc.next();
        }
    }


    /**
     * Logs every node and edge of g under a heading.
     */
    private void dumpGraph( Graph g, Object head )
    {
        Logger.log( head );
        Logger.log( "nodes: " + g.nodeCount() );
        NodeCursor nc = g.nodes();
        while( nc.ok() )
        {
            Node n = nc.node();
            Logger.log( n );
            nc.next();
        }
        Logger.log( "edges: " + g.edgeCount() );
        EdgeCursor ec = g.edges();
        while( ec.ok() )
        {
            Edge e = ec.edge();
            Logger.log( e );
            ec.next();
        }
    }


    /**
     * Reduces a radian angle into [0, 2π) by whole turns; -π/2 gives 3π/2 and 5π gives π.
     */
    static double normalizeAngle( double out )
    {
        if( out < 0.0D )
        {
            while( out < 0 )
                out += Math.PI * 2.0D;
        }
        else if( out >= 2.0D * Math.PI )
        {
            while( out >= 2.0D * Math.PI )
                out -= Math.PI * 2.0D;
        }
        return out;
    }


    /**
     * Sorts each node's outgoing edges by out-angle, breaking ties by edge angle in compact mode;
     * lowestNode is the node whose edges get the wrap-around tie rule.
     */
    void sortEdgesByAngle( Graph g, EdgeMap outAngles,
        EdgeMap edgeAngles, Node lowestNode )
    {
        Comparator comp = new AngleComparator( outAngles, edgeAngles,
            lowestNode );
        NodeCursor nc = g.nodes();
        while( nc.ok() )
        {
            Node n = nc.node();
            n.sortOutEdges( comp );
            nc.next();
        }
    }


    /**
     * In compact mode the component layouter gets style 96. For STYLE_DOUBLE the component
     * layouter is wrapped for this run only, and the sub-layouter's own component layouting is
     * switched off; both settings are restored after super.doLayout.
     */
    public void doLayout( LayoutGraph graph )
    {
        if( compact && isComponentLayouterEnabled() )
            (( ComponentLayouter ) getComponentLayouter())
                .setStyle( ( byte ) 96 );
        if( isComponentLayouterEnabled()
            && layoutStyle == STYLE_DOUBLE )
        {
            LayoutModule cl = getComponentLayouter();
            boolean subLayouting = subLayouter.isComponentLayouterEnabled();
            ComponentLayouterWrapper wrapper = new ComponentLayouterWrapper( cl );
            wrapper.setActive( true );
            setComponentLayouter( wrapper );
            subLayouter.setComponentLayouterEnabled( false );
            super.doLayout( graph );
            subLayouter.setComponentLayouterEnabled( subLayouting );
            setComponentLayouter( cl );
        }
        else
            super.doLayout( graph );
    }


    /**
     * Mean of the current centers of nq's nodes in graph; an empty queue gives (0, 0).
     */
    Corner centroidOf( NodeQueue nq )
    {
        double x = 0.0D, y = 0.0D;
        if( nq.size() > 0 )
        {
            NodeCursor nc = nq.nodes();
            while( nc.ok() )
            {
                Node node = nc.node();
                x += graph.getCenterX( node );
                y += graph.getCenterY( node );
                nc.next();
            }
            x /= nq.size();
            y /= nq.size();
        }
        return new Corner( x, y );
    }

    /**
     * Inner class because it reads the outer compact flag when two edges share an out-angle.
     */
    class AngleComparator implements Comparator
    {
        EdgeMap outAngles;

        EdgeMap edgeAngles;

        Node rootNode;


        AngleComparator( EdgeMap outAngles, EdgeMap edgeAngles,
            Node treeRoot )
        {
            this.outAngles = outAngles;
            this.edgeAngles = edgeAngles;
            this.rootNode = treeRoot;
        }


        public int compare( Object o1, Object o2 )
        {
            Edge e1 = ( Edge ) o1;
            Edge e2 = ( Edge ) o2;
            // The out-angle is the primary key; exactly equal out-angles fall to the compact
            // tie-break, or compare as 0 otherwise.
            double angle1 = outAngles.getDouble( e1 )
                - outAngles.getDouble( e2 );
            if( angle1 > 0 )
                return 1;
            if( angle1 < 0 )
                return -1;
            if( compact )
            {
                double edgeAngle1 = edgeAngles.getDouble( e1 );
                double edgeAngle2 = edgeAngles.getDouble( e2 );
                // For the root's edges, edge angles are normalized and lifted by a full turn when
                // they lie below the out-angle turned half a circle. With an out-angle of 90 the
                // threshold is 3π/2, so an edge angle of π/2 is compared as 5π/2.
                if( e1.source() == rootNode )
                {
                    double out = normalizeAngle( GeometryUtils.toRadians( outAngles
                        .getDouble( e1 ) )
                        + Math.PI );
                    edgeAngle1 = normalizeAngle( edgeAngle1 );
                    edgeAngle2 = normalizeAngle( edgeAngle2 );
                    if( edgeAngle1 < out )
                        edgeAngle1 += Math.PI * 2.0D;
                    if( edgeAngle2 < out )
                        edgeAngle2 += Math.PI * 2.0D;
                }
                if( edgeAngle1 > edgeAngle2 )
                    return 1;
                else if( edgeAngle2 > edgeAngle1 )
                    return -1;
                return 0;
            }
            return 0;
        }
    }
}
