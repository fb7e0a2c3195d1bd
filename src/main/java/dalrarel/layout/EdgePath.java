package dalrarel.layout;

import java.util.ArrayList;

import dalrarel.hull.Corner;

/**
 * Generic implementation of the {@link EdgeLayout} interface.
 * It stores the bend points and the source and target points of an edge.
 */
public class EdgePath implements EdgeLayout
{
    private ArrayList points;
    /**
     * Endpoints start as Corner.ZERO, not null. LayoutGraph reads them as offsets from the node
     * center, so a new path starts and ends at the node centers.
     */
    private Corner sourcePoint = Corner.ZERO;
    private Corner targetPoint = Corner.ZERO;

    /**
     * Instantiates a new EdgePath object with no bend points.
     */
    public EdgePath()
    {
        points = new ArrayList(5);
    }

    /**
     * Instantiates a new EdgePath object that copies the bend control points
     * and endpoints from the given <code>EdgeLayout</code> object.
     */
    public EdgePath(EdgeLayout layout)
    {
        this();

        for (int i = 0; i < layout.pointCount(); i++)
        {
            // Adds the layout's Corner references to this path; the point objects themselves are
            // not duplicated here.
            points.add(layout.getPoint(i));
        }

        sourcePoint = layout.getSourcePoint();
        targetPoint = layout.getTargetPoint();
    }

    /**
     * @see EdgeLayout#pointCount()
     * @return number of bend control point
     */
    public int pointCount()
    {
        return points.size();
    }

    /**
     * @see EdgeLayout#getPoint(int)
     * @return returns the control point at the given index.
     */
    public Corner getPoint(int index)
    {
        return (Corner) points.get(index);
    }

    /**
     * Replaces the control point at the given index.
     * @see EdgeLayout#setPoint(int,double,double)
     */
    public void setPoint(int index, double x, double y)
    {
        // The index must already exist, otherwise ArrayList.set throws IndexOutOfBoundsException.
        points.set(index, new Corner(x, y));
    }

    /**
     * Adds a control point at the end of the bend list.
     * @see EdgeLayout#addPoint(double,double)  */
    public void addPoint(double dx, double dy)
    {
        // Appends (dx, dy) as a new bend. LayoutGraph calls this in path order to rebuild the bend
        // list.
        points.add(new Corner(dx, dy));
    }

    /**
     * Removes all control points. */
    public void clear()
    {
        points.clear();
    }

    /**
     * @see EdgeLayout#getSourcePoint()
     * @return Returns coordinates of source point
     */
    public Corner getSourcePoint()
    {
        return sourcePoint;
    }

    /**
     * @see EdgeLayout#getTargetPoint()
     * @return Returns coordinates of target point
     */
    public Corner getTargetPoint()
    {
        return targetPoint;
    }

    /**
     * Sets the source point of this edge to the given location
     *
     * @param at the coordinates
     */
    public void setSourcePoint(Corner at)
    {
        // Replaces the source point. LayoutGraph stores the offset from the source node center
        // here.
        sourcePoint = at;
    }

    /**
     * Sets the end point of this edge to the given location
     *
     * @param at the coordinates
     */
    public void setTargetPoint(Corner at)
    {
        // Replaces the target point, stored as an offset from the target node center.
        targetPoint = at;
    }
}
