package graph.animation;

import java.awt.geom.Point2D;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeList;
import dalrarel.hull.Corner;
import dalrarel.hull.Vector2D;

public class OrthogonalEdgeEditor extends GraphViewBase {
   
	private BendPoint editedBend;
    private boolean prevAxisFlag,nextAxisFlag;
    private double[] xSnapValues = new double[0];
    private double[] ySnapValues = new double[0];
    private Bounds editBounds;
    private EdgeRealizer editedPath;
    private boolean firstSegmentHorizontal;
    private BendPoint prevBend,nextBend;
    private double snapTolerance = 5.0;
    private static final double MINIMAL_DISTANCE = 3.0;
    private boolean selectCreatedBends;
    private boolean allowFreeBends;
    
    /**
     * Creates a new instance of class <code>OrthogonalEdgeEditor</code>
     */
    public OrthogonalEdgeEditor() {
        selectCreatedBends = true;
        allowFreeBends = true;
    }
    
    /**
     * Returns whether new bends may be created on the first or the last
     * segment of an edge without pressing the modifier key. The default
     * value is <code>true</code>.
     * 
     * @see #setAllowFreeBends(boolean)
     * 
     * @return <code>true</code> if such bends may be created without the
     *         modifier key
     */ 
   public boolean getAllowFreeBends() {
      return allowFreeBends;
   }

    /**
     * Sets whether new bends may be created on the first or the last
     * segment of an edge without pressing the modifier key.
     * 
     * @see #getAllowFreeBends()
     * 
     * @param allowFreeBends <code>true</code> if such bends may be created
     *        without the modifier key
     */
   public void setAllowFreeBends(boolean allowFreeBends) {
      this.allowFreeBends = allowFreeBends;
   }
   
    /**
     * Returns whether created and edited bends are selected.
     * By default, the created and edited bends in a graph will be
     * automatically selected.
     * 
     * @see #setSelectCreatedBends(boolean)
     * 
     * @return <code>true</code> if created bends should be selected by
     *         default; <code>false</code> otherwise
     */ 
   public boolean getSelectCreatedBends() {
      return selectCreatedBends;
   }

    /**
     * Sets whether created and edited bends are selected.
     * 
     * @see #getSelectCreatedBends()
     * 
     * @param selectCreatedBends <code>boolean</code> indicating whether
     *        created bends should be selected by default or not.
     */
   public void setSelectCreatedBends(boolean selectCreatedBends) {
      this.selectCreatedBends = selectCreatedBends;
   }
   
   /**
    * Returns the threshold distance where a dragged bend is
    * attracted by alignment guides. The default value is 5.
    */
   public double getSnapTolerance() {
      return snapTolerance;
   }

   /**
    * Sets the threshold distance where a dragged bend is
    * attracted by alignment guides.
    */
   public void setSnapTolerance(double snapTolerance) {
      this.snapTolerance = snapTolerance;
   }

    //------------------------------------------------------------------------
    // event dispatch methods
    //------------------------------------------------------------------------

    /**
     * Handles a new click point. Will either select a bend to move or
     * create a new bend to be moved.
     *
     * @param clickX x-coordinate of the click point
     * @param clickY y-coordinate of the click point
     */
    public void mousePressedLeft(double clickX, double clickY) {
        HitInfo hi = getHitInfo(clickX, clickY);
        editedBend = null;
        editedPath = null;
        nextBend = null;
        prevBend = null;
        xSnapValues = new double[0];
        ySnapValues = new double[0];
        editBounds = new Bounds();

        BendPoint editedBend = hi.getHitBend();
        if (editedBend != null) {
            // Listeners are notified before the path is normalized or bends are inserted.
            getGraph2D().notifyEdgesChanged(new EdgeList(editedBend.getEdge()).edges());
            this.editedBend = findBendAtPoint(getGraph2D().edgeRealizerOf(editedBend.getEdge()), editedBend);
            if (this.editedBend != null) {
                editedPath = getGraph2D().edgeRealizerOf(this.editedBend.getEdge());
                int movedIndex = 0;
                for (int i = 0; i < editedPath.bendCount(); i++) {
                    if (editedPath.getBend(i) == this.editedBend) {
                        movedIndex = i;
                        break;
                    }
                }
                // movedIndex stays 0 if the bend is not found after normalization, and the bend is
                // then bounded like a first bend.
                editBounds = computeBendBounds(editedPath, this.editedBend, movedIndex);
                updateSnapCoordinates(editedPath, movedIndex);
            }
        } else {
            Edge editedEdge = hi.getHitEdge();
            if (editedEdge != null) {
               getGraph2D().notifyEdgesChanged(new EdgeList(editedEdge).edges());
                this.editedBend = createBendAt(getGraph2D().edgeRealizerOf(editedEdge), clickX, clickY);
                editedPath = this.editedBend != null ? getGraph2D().edgeRealizerOf(this.editedBend.getEdge()) : null;
            }
        }
        
        // Without a bend to move, control goes back to the parent mode instead of staying in edit
        // mode.
        if (this.editedBend == null) {
           // cancel edit mode.
           reactivateParent();
        } else {
           // keep edit mode.
           setEditing(true);
        }
    }
    
    /**
     * Returns the bend selected for editing or that was created or null.
     */
    protected BendPoint getEditedBend() {
        return editedBend;
    }
    
    /**
     * Returns the edge realizer of the edited bend.
     */
    protected EdgeRealizer getEditedPath() {
        return editedPath;
    }

    /**
     * Returns the allowed bounds of the edited bend.
     */
    protected Bounds getEditBounds() {
        return editBounds;
    }
    
    /**
     * This method computes information to restrict the movement of a
     * given bend considering whether it is moved horizontally,
     * vertically or both.
     */
    protected Bounds computeBendBounds(EdgeRealizer path, BendPoint bend, int index) {
        nextBend = null;
        prevBend = null;
        Bounds bounds = new Bounds();
        // The first bend must stay on the first segment's line through the source, so one of its
        // coordinates is pinned to the source corner.
        if (index==0) {
            // the first bend in the edit path
            Corner src = getGraph2D().getSourcePointAbs(path.getEdge());
            double dx = bend.getX() - src.x;
            double dy = bend.getY() - src.y;
            if (firstSegmentHorizontal) {
                // fix the y-coordinate to the source point
                bounds.setY(src.getY());
            } else {
                // fix the x-coordinate to the source point
                bounds.setX(src.getX());
            }
        }
        if (index==path.bendCount()-1) {
            // the last bend in the edit path.
            Corner tgt = getGraph2D().getTargetPointAbs(path.getEdge());
            double dx = bend.getX() - tgt.x;
            double dy = bend.getY() - tgt.y;
            // Segments alternate orientation, so the parity of the index decides whether the last
            // segment leaving this bend is horizontal. When it is, the bend's y is pinned to the
            // target.
            if (index%2==1 ? firstSegmentHorizontal:!firstSegmentHorizontal) {
                // fix the y-coordinate to the target point
                bounds.setY(tgt.getY());
            } else {
                // fix the x-coordinate to the target point
                bounds.setX(tgt.getX());
            }
        }
        return bounds;
    }

    /**
     * Determines the neighbor bends of the bend at the given index and
     * fills {@link #xSnapValues} and {@link #ySnapValues} with the
     * coordinates the bend snaps to.
     */
    private void updateSnapCoordinates(EdgeRealizer path, int index) {
        double xSnapRay1 = Double.POSITIVE_INFINITY;
        double xSnapRay2 = Double.POSITIVE_INFINITY;
        double ySnapRay1 = Double.POSITIVE_INFINITY;
        double ySnapRay2 = Double.POSITIVE_INFINITY;
        prevBend=null;
        nextBend=null;
        if (index > 0) {
            prevBend = path.getBend(index - 1);
            Corner prev = getPathPoint(path, index - 1);
            // Both branches store the same coordinates; only prevAxisFlag differs. That flag
            // decides whether alignNeighborBends copies y (true) or x (false) into the previous
            // bend.
            if (index%2==1 ? firstSegmentHorizontal:!firstSegmentHorizontal) {
                prevAxisFlag = false;
                xSnapRay1 = prev.x;
                ySnapRay1 = prev.y;
            } else {
                prevAxisFlag = true;
                ySnapRay1 = prev.y;
                xSnapRay1 = prev.x;
            }
        }
        if (index < path.bendCount() - 1) {
            nextBend = path.getBend(index + 1);
            Corner next = new Corner(Double.POSITIVE_INFINITY,Double.POSITIVE_INFINITY);
            // This condition always holds because index is less than bendCount - 1. The point
            // fetched is path point index + 3, which is bend index + 2, clamped to the target.
            if (index < path.bendCount() + 3) {
                next = getPathPoint(path, index + 3);
            }
            if ((index%2==1) ? !firstSegmentHorizontal:firstSegmentHorizontal) {
                nextAxisFlag = false;
                xSnapRay2 = next.x;
                ySnapRay2 = next.y;
            } else {
                nextAxisFlag = true;
                xSnapRay2 = next.x;
                ySnapRay2 = next.y;
            }
        }
        xSnapValues = new double[] { xSnapRay1, xSnapRay2 };
        ySnapValues = new double[] { ySnapRay1, ySnapRay2 };
    }

    /**
     * Finds a bend at the current mouse position.
     */
    protected BendPoint findBendAtPoint(EdgeRealizer path, BendPoint bend) {
        double mx = view.toWorldX(lastPressEvent.getX());
        double my = view.toWorldY(lastPressEvent.getY());
        firstSegmentHorizontal = normalizePath(path);
        BendPoint b = path.firstBend();
        double minDist = Double.MAX_VALUE;
        for (int i = 0; i < path.bendCount(); i++) {
            BendPoint probe = path.getBend(i);
            double bdist = Corner.distance(mx, my, probe.getX(), probe.getY());
            if (bdist < minDist) {
                minDist = bdist;
                b = probe;
            }
        }
        // Within 10 world units the nearest bend is taken as hit. Otherwise, a pair of coincident
        // bends is inserted on the hit segment so that dragging one of them opens a new orthogonal
        // step.
        if (minDist<10) { // allow fuzzy hit test
            bend = b;
        } else {
            // no bend found near the click point, create one...
            int segment = path.segmentIndexAt(mx,my);
            if (segment>0) {
                if (segment>path.bendCount()-1) {
                    // Appending two bends at the same spot keeps the segment count even, so the
                    // horizontal/vertical alternation of the rest of the path is unchanged.
                    bend = path.appendBend(path.lastBend().getX(),path.lastBend().getY());
                    path.appendBend(path.lastBend().getX(),path.lastBend().getY());
                } else {
                    b = path.getBend(segment);
                    bend = path.insertBend(b.getX(),b.getY(),b,1);
                    path.insertBend(b.getX(),b.getY(),b,1);
                }
            }
        }

        if (bend != null && selectCreatedBends) {
            bend.setSelected(true);
        }

        getGraph2D().updateHandlers();
        
        return bend;
    }

    /**
     * Creates a new bend near the given point on the given edge path.
     * Depending on the hit segment, two bends with the same coordinates
     * are inserted or an existing bend is reused. Afterwards the edit
     * bounds and the snap values for the moving bend are computed.
     */
    protected BendPoint createBendAt(EdgeRealizer path, double x, double y) {
        BendPoint newBend = null;
        BendPoint affectedBend = null;
        double updateX1 = Double.POSITIVE_INFINITY;
        double updateX2 = Double.POSITIVE_INFINITY;
        double updateY1 = Double.POSITIVE_INFINITY;
        double updateY2 = Double.POSITIVE_INFINITY;
        firstSegmentHorizontal = normalizePath(path);
        int index = path.segmentIndexAt(x,y);
        x = getGridX(x);
        y = getGridY(y);
        boolean evenSegment = index%2==0;
        // The drag direction follows from the segment's parity relative to the first segment's
        // orientation: a horizontal segment is dragged vertically. For example, with a horizontal
        // first segment, segment 0 (even) gives true and segment 1 (odd) false.
        boolean verticalDrag = firstSegmentHorizontal == evenSegment;
        // get affected bend
        if (index >= 1) {
            // An index of bendCount or more means the click is on the last segment, ending at the
            // target.
            if (index >= path.bendCount()) {
                // without the modifier, a bend on the last segment is only
                // created if free bends are allowed
                if (allowFreeBends || isModifierPressed(lastPressEvent)) {
                    // An index of bendCount + 2 is beyond the bend count, so getPathPoint returns
                    // the target corner.
                    Corner prev = getPathPoint(path, path.bendCount() + 2);
                    // the new bend becomes the last visible bend
                    if (verticalDrag) {
                        newBend = path.appendBend(x , prev.y);
                        path.appendBend(x, prev.y);
                        affectedBend = path.getBend(indexOfBend(path,newBend)-1);
                    } else {
                        newBend = path.appendBend(prev.x, y);
                        path.appendBend(prev.x, y);
                        affectedBend=path.getBend(indexOfBend(path,newBend)-1);
                    }
                }
            } else {
                affectedBend = path.getBend(index-1);
                // Bends on inner segments need the modifier. The first segment accepts them
                // without it only when free bends are allowed.
                if (isModifierPressed(lastPressEvent)||(index == 1 && allowFreeBends)) {
                    if (index == 1) {
                        // insert first bend after the affected bend
                        Corner prev = getPathPoint(path, index);
                        if (verticalDrag) {
                            path.insertBend(x,prev.y,affectedBend,1);
                            newBend = path.insertBend(x, prev.y, affectedBend, 1);
                        } else {
                            path.insertBend(prev.x, y, affectedBend, 1);
                            newBend = path.insertBend(prev.x, y, affectedBend, 1);
                        }
                    } else {
                        Corner prev = getPathPoint(path, index);
                        if (verticalDrag) {
                            newBend = path.insertBend(x, prev.y,
                                    affectedBend, 1);
                            path.insertBend(x, prev.y, affectedBend, 1);
                            affectedBend=path.getBend(indexOfBend(path,newBend)-1);
                        } else {
                            newBend = path.insertBend(prev.x, y,
                                    affectedBend, 1);
                            path.insertBend(prev.x, y, affectedBend, 1);
                            affectedBend=path.getBend(indexOfBend(path,newBend)-1);
                        }
                    }
                } else {
                    // reuse the existing bend
                    if (index > 1) {
                        // Without creation, the bend that starts the hit segment is moved, and the
                        // one before it becomes the affected neighbour.
                        newBend = affectedBend;
                        affectedBend = path.getBend(index-2);
                    }
                }
            }
        }
        if (newBend != null) {
            if (selectCreatedBends) {
               newBend.setSelected(true);
            }
            int newIndex = indexOfBend(path,newBend);
            int oldIndex = indexOfBend(path,affectedBend);
            Bounds newBounds = computeBendBounds(path,newBend,newIndex);
            Bounds oldBounds = computeBendBounds(path,affectedBend, oldIndex);
            // The allowed area is the intersection of both bends' bounds, so neither of the two
            // pinned ends can leave its line.
            Bounds limit = new Bounds(
                    Math.max(newBounds.getMinX(), oldBounds.getMinX()),
                    Math.min(newBounds.getMaxX(), oldBounds.getMaxX()),
                    Math.max(newBounds.getMinY(), oldBounds.getMinY()),
                    Math.min(newBounds.getMaxY(), oldBounds.getMaxY()));
            editBounds = limit;
            // determine the next and the previous bend
            if (oldIndex > newIndex) {
                // track the old bend as next bend
                nextBend = affectedBend;
                prevBend = null;
                nextAxisFlag = verticalDrag;
                Corner prev = new Corner(Double.POSITIVE_INFINITY,Double.POSITIVE_INFINITY);
                // When the old bend follows the new one, it is tracked as the next bend and moved
                // along with the drag on the axis given by verticalDrag.
                if (newIndex < path.bendCount() + 1)
                    prev = getPathPoint(path, newIndex + 2);
                Corner prev2 = new Corner(Double.POSITIVE_INFINITY,Double.POSITIVE_INFINITY);
                if (newIndex < path.bendCount() + 3)
                    prev2 = getPathPoint(path, newIndex + 4);
                if (verticalDrag) {
                    // The new bend may move only across the hit segment, so the coordinate along
                    // the drag's fixed axis is locked to its current value.
                    limit.setX(newBend.getX());
                    updateY1=prev2.getY();
                    updateY2=prev.y;
                } else {
                    limit.setY(newBend.getY());
                    updateX1=prev2.getX();
                    updateX2=prev.x;
                }
            } else {
                // track the old bend as previous bend and update snap values
                nextBend = null;
                prevBend = affectedBend;
                prevAxisFlag = verticalDrag;
                Corner next = new Corner(Double.POSITIVE_INFINITY,Double.POSITIVE_INFINITY);
                if (newIndex < path.bendCount() + 1)
                    next = getPathPoint(path, newIndex + 2);
                Corner next2 = new Corner(Double.POSITIVE_INFINITY,Double.POSITIVE_INFINITY);
                if (newIndex > 1)
                    next2 = getPathPoint(path, newIndex - 1);
                if (verticalDrag) {
                    limit.setX(newBend.getX());
                    updateY1=next2.getY();
                    updateY2=next.y;
                } else {
                    limit.setY(newBend.getY());
                    updateX1=next2.getX();
                    updateX2=next.x;
                }
            }
        }
        // Unset snap values stay at positive infinity, which no finite drag point can come within
        // snapTolerance of, so they never attract.
        xSnapValues = new double[] { updateX1,updateX2 };
        ySnapValues = new double[] { updateY1,updateY2 };
        getGraph2D().updateHandlers();
        return newBend;
    }
    
    private int indexOfBend(EdgeRealizer path, BendPoint b) {
        for (int i = 0; i < path.bendCount(); i++) {
            if (path.getBend(i) == b) return i;
        }
        return -1;
    }

    public void mouseDraggedLeft(double dragX, double dragY) {
        if (editedBend != null) {
            moveEditedBend(editedPath, editedBend, getGridX(dragX), getGridY(dragY));
            getGraph2D().updateHandlers();
        }
    }

    protected void moveEditedBend(EdgeRealizer editedPath, BendPoint editedBend,
       double dragX, double dragY) {
        Point2D.Double p = new Point2D.Double(dragX, dragY);
        // Holding the modifier during a drag turns off snapping to guides.
        if (lastDragEvent != null && !isModifierPressed(lastDragEvent)) {
            snapToGuides(p);
        }
        // Clamping happens after snapping, so a guide outside the edit bounds cannot pull the bend
        // off its pinned line.
        getEditBounds().clampPoint(p);
        this.editedBend.setLocation(p.x,p.y);
        // Neighbours are aligned to the clamped position so that adjacent segments stay horizontal
        // or vertical.
        alignNeighborBends(p);
    }
    
    private void alignNeighborBends(Point2D.Double p) {
        if (nextBend != null) {
            if (nextAxisFlag) {
                nextBend.setLocation(nextBend.getX(),p.y);
            } else {
                nextBend.setLocation(p.x,nextBend.getY());
            }
        }
        if (prevBend != null) {
            if (prevAxisFlag) {
                prevBend.setLocation(prevBend.getX(),p.y);
            } else {
                prevBend.setLocation(p.x,prevBend.getY());
            }
        }
    }

    protected void resetEditState(BendPoint nearestBend, double dragX, double dragY) {
        removeRedundantBends(editedPath);
        editedBend = null;
        editedPath = null;
    }
    
    /**
     * Moves the point to the nearest snap coordinates within the snap
     * tolerance.
     */
    protected void snapToGuides(Point2D.Double p) {
        double distance = snapTolerance;
        for (int i=0;i<xSnapValues.length;i++) {
            // The nearest guide within the tolerance wins. The strict comparison means a point
            // exactly snapTolerance away does not snap.
            if (Math.abs(p.x-xSnapValues[i])<distance) {
                distance = Math.abs(p.x-xSnapValues[i]);
                p.x = xSnapValues[i];
            }
        }
        distance = snapTolerance;
        for (int i=0;i<ySnapValues.length;i++) {
            if (Math.abs(p.y-ySnapValues[i])<distance) {
                distance = Math.abs(p.y-ySnapValues[i]);
                p.y = ySnapValues[i];
            }
        }
    }

    public void mouseReleasedLeft(double clickX, double clickY) {
        super.mouseReleasedLeft(clickX,clickY);
            if (editedBend != null) {
               double dragX = getGridX(clickX);
               double dragY = getGridY(clickY);
                moveEditedBend(editedPath, editedBend, dragX, dragY);
                // The final move uses the release point, so the result matches the last drag even
                // if no drag event came at that position.
                resetEditState(editedBend, dragX, dragY);
                getGraph2D().updateHandlers();
                setEditing(false);
                reactivateParent();
            }
        }

    //------------------------------------------------------------------------
    // path manipulation methods
    //------------------------------------------------------------------------
    
    /**
     * Returns the point of the path at the given index: index 0 is the
     * source point, indices beyond the bend count the target point and
     * all others the bend at <code>index - 1</code>.
     */
    private static Corner getPathPoint(EdgeRealizer path, int index) {
        Corner result = null;
        RealizedGraph G = (RealizedGraph)path.getEdge().getGraph();
        // Indices below 1 map to the source corner and indices above bendCount map to the target
        // corner, so neighbour lookups past either end never fail.
        if (index < 1) {
            result = G.getSourcePointAbs(path.getEdge());
        } else if (index > path.bendCount()) {
            result = G.getTargetPointAbs(path.getEdge());
        } else {
            BendPoint b = path.getBend(index-1);
            result = new Corner(b.getX(),b.getY());
        }
        return result;
    }

    /**
     * Orthogonalizes the given path by aligning, inserting and removing
     * bends. Returns the orientation flag of the first segment.
     */
    public static boolean normalizePath(EdgeRealizer path) {
        boolean nodeXFlag = false;
        // Path points are source, bends, target, so a path with n bends has n + 2 points. The
        // returned count is then used as the point count for the rest of the method.
        int segmentCount = removeDuplicatePoints(path, path.bendCount() + 2);
        if (segmentCount > 2) {
            Corner tgt = getPathPoint(path, segmentCount - 1);
            double dst = Corner.distanceBetween(getPathPoint(path, segmentCount - 2), tgt);
            // Bends closer than MINIMAL_DISTANCE (3.0) to the target are removed from the end,
            // while at least one bend remains. The source is handled the same way below.
            while (dst < MINIMAL_DISTANCE && segmentCount>2) {
                path.removeBend(path.lastBend());
                segmentCount--;
                dst = Corner.distanceBetween(getPathPoint(path, segmentCount - 2), tgt);
            }
        }
        if (segmentCount>2) {
            Corner src = getPathPoint(path, 0);
            double dst = Corner.distanceBetween(getPathPoint(path, 1), src);
            while (dst < MINIMAL_DISTANCE && segmentCount>2) {
                path.removeBend(path.firstBend());
                segmentCount--;
                dst = Corner.distanceBetween(getPathPoint(path, 1), src);
            }
        }
        Corner src = getPathPoint(path, 0);
        Corner next = getPathPoint(path, 1);
        Vector2D delta = new Vector2D(next, src);
        // xflag tells whether the segment starting at src is to be vertical. The first one is
        // vertical when y is its longer axis: source (0,0) to first point (2,10) gives dy 10 > dx 2,
        // so xflag is true.
        boolean xflag = Math.abs(delta.getY()) > Math.abs(delta.getX());
        // The returned flag tells whether the first segment is horizontal. Callers store it as
        // firstSegmentHorizontal and use it to decide which coordinate each bend shares with its
        // neighbours.
        nodeXFlag = !xflag;
        if (segmentCount>2) {
            // adjust start segment
            BendPoint b = path.firstBend();
            if (xflag) {
                // When xflag is set, the first bend is pulled onto the source's x, so the first
                // segment becomes vertical. From here on, xflag alternates once per segment.
                b.setLocation(src.x,b.getY());
            } else {
                b.setLocation(b.getX(),src.y);
            }
            src = new Corner(b.getX(),b.getY());
            xflag = !xflag;
        }
        for (int i = 1; i < path.bendCount(); i++) {
            BendPoint b = path.getBend(i);
            Corner p = new Corner(b.getX(), b.getY());
            delta = new Vector2D(p, src);
            // A segment that runs along the axis of the segment before it, instead of turning,
            // makes the previous bend redundant. That bend is removed and i is stepped back so
            // the shifted list is not skipped.
            if ((delta.getY() == 0.0 && xflag)
                    || (delta.getX() == 0.0 && !xflag)) {
                // delete redundant bend
                path.removeBend(path.getBend(i - 1));
                src = p;
                segmentCount--;
                i = i - 1;
            } else {
                boolean delX = Math.abs(delta.getX()) > Math.abs(delta
                        .getY());
                if (delX == xflag) {
                    // orthogonalize segment: a corner bend goes before b
                    BendPoint b2 = path.insertBend(0, 0, b, 0);
                    i=i+1;
                    segmentCount++;
                    if (xflag) {
                        b2.setLocation(src.x,b.getY());
                    } else {
                        b2.setLocation(b.getX(),src.y);
                    }
                    src = new Corner(b.getX(),b.getY());
                    xflag = !xflag;
                }
                if (xflag) {
                    b.setLocation(src.x,b.getY());
                } else {
                    b.setLocation(b.getX(),src.y);
                }
                src = new Corner(b.getX(),b.getY());
                xflag = !xflag;
            }
        }
        // check correctness of last segment
        Corner prev = getPathPoint(path, segmentCount - 2);
        Corner tgt = getPathPoint(path, segmentCount - 1);
        delta = new Vector2D(tgt, prev);
        // The && binds tighter than ||, so segmentCount > 2 guards only the second condition.
        if ((delta.getY() == 0.0 && xflag)
                || (delta.getX() == 0.0 && !xflag)
                && segmentCount > 2) {
            path.removeBend(path.lastBend());
            segmentCount--;
            // bypass last bend afterwards...
            prev = getPathPoint(path, segmentCount - 2);
            delta = new Vector2D(tgt, prev);
        }
        // check that the last segment has some minimal distance
        double distance = delta.length();
        // Short final segments are dropped one bend at a time, flipping xflag each time to keep
        // the alternation aligned with the shortened path.
        while (distance < MINIMAL_DISTANCE && path.bendCount() > 0) {
            path.removeBend(path.lastBend());
            segmentCount--;
            prev = getPathPoint(path, segmentCount - 2);
            tgt = getPathPoint(path, segmentCount - 1);
            delta = new Vector2D(tgt, prev);
            distance = delta.length();
            xflag = !xflag;
        }
        if (path.bendCount()==0) {
            // With no bends left, a straight axis-parallel edge is kept unchanged. Otherwise two
            // bends are added at the midpoint of the longer axis. For example, (0,0) to (10,4)
            // gets bends at (0,2) and (10,2), and false is returned.
            if (prev.x==tgt.x||prev.y==tgt.y)
                return nodeXFlag;
            else if (Math.abs(delta.getY())<Math.abs(delta.getX())) {
                double y = (prev.y + tgt.y) * 0.5;
                path.appendBend(prev.x, y);
                path.appendBend(tgt.x, y);
                segmentCount++;
                return false;
            } else {
                double x = (prev.x + tgt.x) * 0.5;
                path.appendBend(x, prev.y);
                path.appendBend(x, tgt.y);
                segmentCount++;
                return true;
            }
        }
        // A diagonal last segment is fixed by moving the last bend so that it shares one
        // coordinate with the previous point and the other with the target.
        if (!((delta.getX() == 0.0) || (delta.getY() == 0.0))) {
            if (!xflag) {
                path.lastBend().setLocation(prev.x,tgt.getY());
            } else {
                path.lastBend().setLocation(tgt.getX(),prev.y);
            }
        }
        return nodeXFlag;
    }

    /**
     * Removes all consecutive bend points from an {@link EdgeRealizer}
     * that are identical.
     * 
     * @param path The edge path to modify.
     * @param segmentCount The number of points of the path.
     * @return The number of points of the path.
     */
    public static int removeDuplicatePoints(EdgeRealizer path, int segmentCount) {
        // Points i and i-1 are compared, and point i-1 (bend i-2) would be the one to go. However,
        // path.getBend(i-1) removes the bend at point i, which is the later of the two equal
        // points. Stepping i back after the removal re-checks the same position.
        for (int i = 1; i < segmentCount - 1; i++) {
            if (getPathPoint(path, i).equals(getPathPoint(path, i-1))) {
                path.removeBend(path.getBend(i-1));
                segmentCount--;
                i--;
            }
        }
        if (segmentCount > 2
            && getPathPoint(path, segmentCount - 1).
                equals(getPathPoint(path, segmentCount - 2))) {
            // If the target equals the last bend, that bend (point segmentCount - 2, bend
            // segmentCount - 3) is removed.
            path.removeBend(path.getBend(segmentCount - 3));
            segmentCount--;
        }
        return segmentCount;
    }

    /**
     * Removes redundant bends from a path.
     * 
     * @param path Edge path to modify
     */
    protected void removeRedundantBends(EdgeRealizer path) {
        // Bends lying on the source or on the target are removed first. Each removal changes
        // bendCount, so the target index is recomputed on every pass.
        while (path.bendCount() > 0
            && getPathPoint(path, 0).equals(getPathPoint(path, 1))) {
            path.removeBend(path.firstBend());
        }
        while (path.bendCount() > 0
            && getPathPoint(path, path.bendCount()).
                equals(getPathPoint(path, path.bendCount() + 1))) {
            path.removeBend(path.lastBend());
        }
        for (int i = 1; i < path.bendCount(); i++) {
            // Two adjacent equal bends form a zero-length detour, so both the pair and the bend
            // before it collapse. Bend i is removed before i-1 so that i-1 still points at the
            // intended bend.
            if (getPathPoint(path, i).equals(getPathPoint(path, i + 1))) {
                path.removeBend(path.getBend(i));
                path.removeBend(path.getBend(i - 1));
                i--;
            }
        }
    }

    //------------------------------------------------------------------------
    // inner classes
    //------------------------------------------------------------------------

    /**
     * Models the bounds of a bend during editing operations.
     */
    public static class Bounds {
        private double minX;
        private double maxX;
        private double minY;
        private double maxY;

        public Bounds() {
            // The default bounds span the full double range, so clampPoint leaves points
            // unchanged.
            this(-Double.MAX_VALUE,Double.MAX_VALUE,-Double.MAX_VALUE,Double.MAX_VALUE);
        }
        
        /**
         * Creates a new instance of class <code>OrthogonalEdgeEditor.Bounds</code>
         * @param minX
         * @param maxX
         * @param minY
         * @param maxY
         */
        public Bounds(double minX, double maxX, double minY, double maxY) {
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
        }
        public double getMinX() {
            return minX;
        }
        public void setMinX(double minX) {
            this.minX = minX;
        }
        public double getMaxX() {
            return maxX;
        }
        public void setMaxX(double maxX) {
            this.maxX = maxX;
        }
        public double getMinY() {
            return minY;
        }
        public void setMinY(double minY) {
            this.minY = minY;
        }
        public double getMaxY() {
            return maxY;
        }
        public void setMaxY(double maxY) {
            this.maxY = maxY;
        }
        
        /**
         * Each axis is clamped on its own. When min equals max, as set by setX or setY, that
         * coordinate is fixed.
         */
        public void clampPoint(Point2D point) {
            if (point.getX()>getMaxX()) {
                point.setLocation(getMaxX(),point.getY());
            }
            if (point.getX()<getMinX()) {
                point.setLocation(getMinX(),point.getY());
            }
            if (point.getY()>getMaxY()) {
                point.setLocation(point.getX(),getMaxY());
            }
            if (point.getY()<getMinY()) {
                point.setLocation(point.getX(),getMinY());
            }
        }

        /**
         * @param y
         */
        public void setY(double y) {
            setMinY(y);
            setMaxY(y);
            
        }

        /**
         * @param x
         */
        public void setX(double x) {
            setMinX(x);
            setMaxX(x);
        }
    }
    
}
