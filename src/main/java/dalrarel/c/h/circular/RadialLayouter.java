/*
 * Places the partition nodes of a circular layout around their parents, using the out-angles and
 * in-angles computed by CircularLayouter. init hands over the maps and enables angle-based
 * placement; nodes whose first outgoing edge has no out-angle fall back to RadialBase's placement.
 * For an angle-based node, children are packed into the node's sector and shifted towards their
 * wanted angles. Child radii then grow until every child lies within radius degrees of its wanted
 * angle.
 */
package dalrarel.c.h.circular;

import java.util.Comparator;

import dalrarel.core.base.ChainNode;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.tree.assistant.RadialBase;

class RadialLayouter extends RadialBase
{
    NodeMap nodeAngles;

    /**
     * Wanted angle in degrees for each child edge, taken from CircularLayouter's out-angles.
     */
    EdgeMap edgeAngles;

    /**
     * Edge angles used only to order children when angle ordering is enabled; CircularLayouter
     * sets them only in compact mode.
     */
    EdgeMap angles;

    boolean angled = false;

    /**
     * Largest allowed deviation, in degrees, from a wanted angle. placeChildren raises it by 10
     * whenever a child radius becomes infinite, and the raised value stays for later runs.
     */
    double radius = 90;

    private boolean fixed = false;


    public EdgeMap getAngles()
    {
        return angles;
    }


    public void setAngles( EdgeMap angles )
    {
        this.angles = angles;
    }


    public boolean isFixed()
    {
        return fixed;
    }


    /**
     * A fixed layouter keeps the existing child order.
     */
    protected void sortChildren( Node node )
    {
        if( fixed )
            return;
        if( isAngleOrderEnabled() )
        {
            Comparator comp = new Comparator()
            {
                public int compare( Object o1, Object o2 )
                {
                    double firstAngle = angles.getDouble( o1 );
                    double secondAngle = angles.getDouble( o2 );
                    if( firstAngle > secondAngle )
                        return 1;
                    else if( firstAngle < secondAngle )
                        return -1;
                    return 0;
                }
            };
            node.sortOutEdges( comp );
        }
        else
            super.sortChildren( node );
    }


    public void setFixed( boolean fixed )
    {
        this.fixed = fixed;
    }


    void setRadius( double value )
    {
        radius = value;
    }


    double getRadius()
    {
        return radius;
    }


    void init( EdgeMap outAngles, NodeMap inAngles )
    {
        this.nodeAngles = inAngles;
        this.edgeAngles = outAngles;
        angled = true;
    }


    protected void placeChildren( Node node )
    {
        if( !isRadialNode( node ) )
        {
            super.placeChildren( node );
            return;
        }
        // Factor by which child radii expand after each pass that fails.
        double e2 = getGrowthFactor();
        double startAngle = getSectorAngle( node );
        EdgeList order = new EdgeList( node.outEdges() );
        // Each pass shifts the child sectors towards their wanted angles; it
        // ends once no child deviates more than radius degrees, otherwise the
        // child distances grow and the pass is repeated.
        while( true )
        {
            // Children fill a span as wide as the sector, starting at (360 - s)/2; a sector of 360
            // runs from 0 to 360 and one of 120 runs from 120 to 240.
            double endAngle = ( 360.0D - startAngle ) / 2.0D + startAngle;
            prepareChildren( node );
            double cumulatedAngle = ( 360.0D - startAngle ) / 2.0D;
            double rr = 0.0D;
            ChainNode lce = null;
            RadialBase.NodeInfo lcnc = null;
            ChainNode c2 = order.firstCell();
            while( c2 != null )
            {
                Edge e = ( Edge ) c2.getInfo();
                Node target = e.target();
                RadialBase.NodeInfo aci = getNodeInfo( target );
                double wantedAngle = edgeAngles.getDouble( e );
                // rr is the slack between where this child's left side would start and its wanted
                // angle; a non-negative value becomes a gap in front of it.
                rr = -( cumulatedAngle + aci.leftAngle - wantedAngle );
                // A child whose wanted right edge reaches the end gets a smaller gap. It takes the
                // rest of the span if it fits, and otherwise twice the distance from its wanted
                // right edge to the end.
                if( rr >= 0.0D
                    && wantedAngle + aci.rightAngle >= endAngle )
                    if( cumulatedAngle + aci.totalAngle() <= endAngle )
                        rr = endAngle - cumulatedAngle - aci
                            .totalAngle();
                    else
                        rr = 2.0D * ( endAngle
                            - ( wantedAngle + aci.rightAngle ) );
                aci.gap = 0;
                if( rr >= 0.0D )
                {
                    aci.gap = rr;
                    lce = c2;
                    lcnc = aci;
                }
                else
                {
                    // A child past its wanted angle moves back by half the deficit, at most half
                    // its own width.
                    if( -rr > aci.rightAngle + aci.leftAngle )
                        rr = ( aci.rightAngle + aci.leftAngle ) / 2.0D;
                    else
                        rr = rr / -2.0D;
                    cumulatedAngle = cumulatedAngle - rr;
                    // If the move leaves the child straddling the end, the step is recomputed as
                    // exactly the overflow.
                    if( cumulatedAngle <= endAngle
                        && cumulatedAngle + aci.totalAngle() > endAngle )
                    {
                        cumulatedAngle += rr;
                        rr = cumulatedAngle + aci.totalAngle()
                            - endAngle;
                        cumulatedAngle -= rr;
                    }
                    // The backward move is paid for by earlier gaps, nearest first; if none
                    // remain, the amount still owed is added back to the child's position.
                    while( lce != null && rr > lcnc.gap )
                    {
                        rr -= lcnc.gap;
                        lcnc.gap = 0;
                        lce = lce.prev();
                        if( lce == null )
                        {
                            lcnc = null;
                            break;
                        }
                        Node _node = ( ( Edge ) lce.getInfo() ).target();
                        lcnc = getNodeInfo( _node );
                    }
                    if( lce != null )
                        lcnc.gap -= rr;
                    else
                        cumulatedAngle += rr;
                }
                cumulatedAngle = cumulatedAngle + aci.totalAngle();
                c2 = c2.next();
            }
            // Deviation is checked only when all children fit in the span.
            if( cumulatedAngle <= endAngle )
            {
                double maxError = 0.0D;
                cumulatedAngle = ( 360.0D - startAngle ) / 2.0D;
                EdgeCursor ec = node.outEdges();
                while( ec.ok() )
                {
                    Edge oe = ec.edge();
                    Node target = oe.target();
                    double wantedAngle = edgeAngles.getDouble( oe );
                    RadialBase.NodeInfo nd = getNodeInfo( target );
                    double currentAngle = cumulatedAngle + nd.gap + nd.leftAngle;
                    if( maxError < Math.abs( currentAngle - wantedAngle ) )
                        maxError = Math.abs( currentAngle - wantedAngle );
                    cumulatedAngle += nd.totalAngle();
                    ec.next();
                }
                if( maxError <= radius )
                    break;
            }
            // Otherwise every child radius grows by the factor; with a factor of 0.1, 50 becomes
            // 55.
            boolean foundInf = false;
            NodeCursor adjacentNodes = node.successors();
            while( adjacentNodes.ok() )
            {
                Node targ = adjacentNodes.node();
                rr = getNodeInfo( targ ).radius;
                rr = rr * ( 1.0D + e2 );
                // An infinite radius is capped at the base maximum, and the tolerance is raised by
                // 10 degrees so the loop can end sooner.
                if( Double.isInfinite( rr ) )
                {
                    rr = getMaxRadius();
                    foundInf = true;
                }
                getNodeInfo( targ ).radius = rr;
                adjacentNodes.next();
            }
            if( foundInf )
                radius += 10.0D;
        }
    }


    protected double getSectorAngle( Node node )
    {
        if( !isRadialNode( node ) )
            return super.getSectorAngle( node );
        // A node with no incoming edge uses the root sector angle; all others use the child sector
        // angle.
        if( node.inDegree() == 0 )
            return getRootSectorAngle();
        else
            return getChildSectorAngle();
    }


    /**
     * A node takes the angle-based path only after init, only if it has children, and only if its
     * first outgoing edge has a stored out-angle.
     */
    boolean isRadialNode( Node node )
    {
        if( !angled )
            return false;
        if( node.outDegree() == 0 )
            return false;
        return edgeAngles.get( node.firstOutEdge() ) != null;
    }
}
