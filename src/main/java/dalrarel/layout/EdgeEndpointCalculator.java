package dalrarel.layout;

import dalrarel.core.base.Chain;
import dalrarel.hull.Polyline;
import dalrarel.hull.Corner;
import dalrarel.hull.Dimension2;
import dalrarel.hull.EdgeInfo;
import dalrarel.hull.LineSegment;
import dalrarel.hull.PointCursorList;
import dalrarel.hull.Vector2D;

/** Computes candidate positions along an edge path for a box of a given size. */
public class EdgeEndpointCalculator implements EdgeCalculator {

  /**
   * MODE_DEFAULT yields only SIDE_NONE candidates lying on the path. MODE_SHAPE yields
   * SIDE_POSITIVE and SIDE_NEGATIVE candidates beside it. Any other value makes computePath throw
   * IllegalArgumentException.
   */
  public static final byte MODE_DEFAULT = (byte)0;
  public static final byte MODE_SHAPE   = (byte)1;

  /**
   * These are the fallback states returned by getDefaultState when no state is passed or no candidate
   * is selected. Both point at segment 0, parameter 0.0, with a zero offset.
   */
  private static final EdgeState shapeState = new EdgeState(0,0.0, new Vector2D(0.0, 0.0),
      EdgeEndpointCalculator.SIDE_BOTH, 0.0);
  private static final EdgeState defaultState = new EdgeState(0,0.0, new Vector2D(0.0, 0.0),
      EdgeEndpointCalculator.SIDE_NONE, 0.0);

  private byte mode;

  private double stepSize = 1.0;
  private double tolerance = 1.0;
  private double segmentFactor = 1.0;

  /**
   * This margin is passed to buildPath on every call. Segment indices stored in states
   * refer to the path built with it.
   */
  private double searchRadius = 9.125;

  public static final byte SIDE_NONE = 0;
  public static final byte SIDE_ONE  = 1;
  public static final byte SIDE_BOTH = 2;
  public static final byte SIDE_POSITIVE = 3;
  public static final byte SIDE_NEGATIVE = 4;

  /**
   * Creates a new instance.
   * @param mode the mode to be used in this instance. Use one of the modes <code>MODE_DEFAULT</code>
   * or <code>MODE_SHAPE</code>.
   */
  public EdgeEndpointCalculator(byte mode)
  {
    this.mode = mode;
  }

  /**
   * Sets values for configuring this calculator instance.
   * @param stepSize the factor by which the initial offset of the candidates is scaled. By default
   * step size is <code>1.0</code>.
   * @param tolerance the distance below which further shifted candidates are generated in shape mode.
   * By default tolerance is <code>1.0</code>.
   */
  public void setStep(double stepSize, double tolerance)
  {
    this.stepSize = stepSize;
    this.tolerance = tolerance;
  }

  /**
   * Sets the segment factor for this calculator.
   * @param segmentFactor a factor which increases the number of sample points
   * tested on each segment of the edge path.
   * By default segment factor is <code>1.0</code>
   */
  public void setSegmentFactor(double segmentFactor)
  {
    this.segmentFactor = segmentFactor;
  }

  /**
   * Sets the search radius for this calculator.
   * @param searchRadius the margin used when building the edge path.
   * By default search radius is <code>9.125</code>.
   */
  public void setSearchRadius(double searchRadius)
  {
    this.searchRadius = searchRadius;
  }

  public Object getDefaultState()
  {
    if (mode == MODE_SHAPE) return shapeState;
    else return  defaultState;
  }

  public Corner computeEndpoint(Dimension2 nodeSize, EdgeLayout edge, NodeBox sourceMapper, NodeBox targetMapper, Object state)
  {
    // A null state falls back to the default for this mode. A non-null state must be an EdgeState,
    // or the cast throws ClassCastException.
    EdgeState theState = state != null ?
      (EdgeState)state :
      (EdgeState)getDefaultState();

    int index = theState.getIndex();
    byte model = theState.getMode();
    double t = theState.getScale();
    Vector2D offset = theState.getVector();

    Polyline extended = EdgeLayoutUtils.buildPath(edge, sourceMapper, targetMapper, searchRadius);
    LineSegment intersection = extended.segmentAt(index);
    // If the stored index has no intersection on the rebuilt path, the upper-left corner of the
    // source box is returned.
    if (intersection == null) return new Corner(sourceMapper.getX(), sourceMapper.getY());

    Corner pA = intersection.getStart();
    Corner pB = intersection.getEnd();

    // With a zero offset, pB is moved 1e-6 from pA along the direction from the target center to
    // the source center, ports included. Example: centers (10,0) and (0,0) give pB = pA + (1e-6,
    // 0).
    if (intersection.length() == 0)
    {
      double diffX = (sourceMapper.getX() + 0.5*sourceMapper.getWidth()  + edge.getSourcePoint().x) -
                     (targetMapper.getX() + 0.5*targetMapper.getWidth()  + edge.getTargetPoint().x);
      double diffY = (sourceMapper.getY() + 0.5*sourceMapper.getHeight() + edge.getSourcePoint().y) -
                     (targetMapper.getY() + 0.5*targetMapper.getHeight() + edge.getTargetPoint().y);

      if (0 == diffX && 0 == diffY)
        pB = new Corner(pA.x*0.000001, pA.y);
      else
      {
        double length = Math.sqrt(diffX*diffX + diffY*diffY);
        pB = new Corner(
            pA.x + 0.000001*diffX/length,
            pA.y + 0.000001*diffY/length);
      }
    }

    // The corner is computed relative to pA. The stored offset is added next, and only then is the
    // result moved to absolute coordinates.
    Corner pI = computeIntersection(t, pA, pB, nodeSize, model);

    pI = Vector2D.translate(pI, offset);
    pI = Corner.offsetBy(pI, pA);
    return pI;
  }

  public Chain computePath(EdgeLabelLayout nodeSize, EdgeLayout edge, NodeBox sourceMapper, NodeBox targetMapper)
  {
    // An unknown mode throws here, before any path is built.
    byte[] models = modelsFor(mode);

    Dimension2 boxSize = nodeSize.getSize();

    double boxWidth = boxSize.getWidth();
    double boxHeight = boxSize.getHeight();

    Chain result = new Chain();

    Polyline polyline = EdgeLayoutUtils.buildPath(edge, sourceMapper, targetMapper, searchRadius);

    PointCursorList cursor = polyline.points();
    // An empty path yields an empty chain.
    if (!cursor.ok())
    {
      Corner pB = new Corner(sourceMapper.getX(), sourceMapper.getY());
      new CandidatePosition(pB, boxSize, nodeSize, null);
      return result;
    }

    // There is one entry per segment. With a single point both arrays are empty and the loop below
    // never runs.
    double[] segmentFraction = new double[polyline.pointCount()-1];
    double[] partialSegmentSize = new double[polyline.pointCount()-1];
    double totalLength = accumulateLengths(polyline, segmentFraction, partialSegmentSize);

    Corner pA, pB;
    double diffX, diffY;

    // pB is primed with the first point so that each iteration handles the segment pA to pB.
    pB = cursor.current();
    cursor.next();

    int segIndex = 0;

    while(cursor.ok())
    {
      pA = pB;
      pB = cursor.current();
      diffX = pB.getX() - pA.getX();
      diffY = pB.getY() - pA.getY();

      // sample parameters along the segment from pA to pB at which
      // candidate positions are tested
      double[] scale = computeSamples(diffX, diffY, boxWidth, boxHeight);

      for(int modelIndex = 0; modelIndex<models.length; modelIndex++)
      {
        boolean addToSelection = false;
        // Only candidates on the path (SIDE_NONE) are marked for selection; side candidates are
        // not.
        if (models[modelIndex] == SIDE_NONE)
          addToSelection = true;

        // offset is a separate copy scaled by stepSize, while displacement stays unscaled for the
        // later increments. Example: displacement (0,12) and stepSize 1.5 give offsets (0,18),
        // (0,30), (0,42).
        Vector2D displacement = computeOffset(diffX, diffY, boxWidth, boxHeight, models[modelIndex]);
        Vector2D offset = new Vector2D(displacement);
        offset.scale(stepSize);

        int iterCount = 0;

        do
        {
          ++iterCount;
          for(int scaleIndex = 0; scaleIndex<scale.length; scaleIndex++)
          {
            double t = scale[scaleIndex];
            Corner pI = Corner.offsetBy(Vector2D.translate(computeIntersection(t, pA, pB, boxSize, models[modelIndex]), offset), pA);

            // relative position of the point along the whole path,
            // considering the edge's bends
            double bendAwareT = partialSegmentSize[segIndex]/totalLength + t*segmentFraction[segIndex];

            EdgeState candidateState = new EdgeState(segIndex, t, offset, models[modelIndex], bendAwareT);
            result.add(new CandidatePosition(pI, boxSize, candidateState, nodeSize, addToSelection));
          }
          // shift the offset by the displacement for the next iteration
          offset.add(displacement);
        }
        // further iterations only in shape mode, at most five in total
        while(Vector2D.difference(offset, displacement).length() < tolerance && mode != MODE_DEFAULT && iterCount < 5);
      }

      // segIndex advances in the same order accumulateLengths fills its arrays.
      ++segIndex;
      cursor.next();
    }
    return result;
  }

  /**
   * If there are no candidates or none is selected, the default state for this mode is returned.
   */
  public Object computeState(EdgeInfo edgeInfo, EdgeLayout edge, NodeBox sourceMapper, NodeBox targetMapper)
  {
    EdgeRecordBuilder edgeRecordBuilder = new EdgeRecordBuilder();
    edgeRecordBuilder.setInfo(edgeInfo);

    Chain candidates = computePath(edgeRecordBuilder, edge, sourceMapper, targetMapper);
    if (candidates.isEmpty()) return getDefaultState();

    ModelResult model =
        ModelSelector.select(candidates, edgeInfo.topLeft());
    return (model != null ? model.getState() : getDefaultState());
  }

  /** Computes the offset of a box placed beside a segment for the given side.
   * @param dx the x-delta of the segment.
   * @param dy the y-delta of the segment.
   * @param boxWidth the width of the box; values below <code>0.01</code> are raised to <code>0.01</code>.
   * @param boxHeight the height of the box; values below <code>0.01</code> are raised to <code>0.01</code>.
   * @param mode the side on which the box is placed.
   * @return the offset vector, or a zero vector for <code>SIDE_NONE</code>.
   */
  public Vector2D computeOffset(double dx, double dy,  double boxWidth, double boxHeight, byte mode)
  {
    if (mode == SIDE_NONE) return new Vector2D(0.0, 0.0);

    double absDx = Math.abs(dx);
    double absDy = Math.abs(dy);
    // If dx and dy are both 0 the slope is NaN and is replaced by 1. If only dx is 0 the slope is
    // infinite, so the steep branch is taken with norm = halfBoxWidth.
    double m1 = dy/dx;
    if (Double.isNaN(m1)) m1 = 1;

    // The clamp keeps m2 finite for zero-width boxes.
    boxWidth = Math.max(0.01, boxWidth);
    boxHeight = Math.max(0.01, boxHeight);

    double m2 = boxHeight/boxWidth;

    double halfBoxWidth = boxWidth*0.5;
    double halfBoxHeight = boxHeight*0.5;

    // This compares the segment slope with the box aspect ratio. Example: a 20x10 box has m2 0.5,
    // and segment (10,4) has 4 < 5, so it is flat, with norm 5 + |10*0.4| = 9.
    if (absDy < absDx*m2)
    {
      // flat segment: vertical offset
      double norm = halfBoxHeight + Math.abs(halfBoxWidth*m1);
      if (isNegativeSide(mode, dx, dy))
        return new Vector2D(0.0, -norm);
      else
        return new Vector2D( 0.0, norm);
    }
    else
    {
      // steep segment: horizontal offset
      double norm = halfBoxWidth + Math.abs(halfBoxHeight/m1);
      if (isPositiveSide(mode, dx, dy))
        return new Vector2D(-norm, 0.0);
      else
        return new Vector2D(norm, 0.0);
    }
  }

  /**
   * Each mode maps to the sides sampled for it.
   */
  private static final byte[] modelsFor(byte mode)
  {
    byte[] result;
    if (mode == MODE_DEFAULT) result = new byte[] {SIDE_NONE};
    else if (mode == MODE_SHAPE) result = new byte[]{SIDE_POSITIVE,SIDE_NEGATIVE};
    else throw new IllegalArgumentException("Unknown model mode " + mode);

    return result;
  }

  /**
   * The number of samples is the segment extent along its dominant axis divided by the box size
   * (at least 2), grown by segmentFactor and capped at 20. Example: dx 100, box width 20 gives 5
   * samples (0, 0.25, 0.5, 0.75, 1). With segmentFactor 2 it gives 5+4 = 9.
   */
  private double[] computeSamples(double dx, double dy,  double boxWidth, double boxHeight)
  {
    double absDx = Math.abs(dx);
    double absDy = Math.abs(dy);
    boxWidth = Math.max(0.01, boxWidth);

    int scale;
    if (absDy < absDx*boxHeight/boxWidth)
      scale = Math.max(2, (int)Math.floor(absDx / boxWidth));
    else
      scale = Math.max(2, (int)Math.floor(absDy / boxHeight));

    int nSamples = (int)(scale + (segmentFactor-1)*(scale-1));

    // at most 20 samples per segment
    nSamples = Math.min(nSamples, 20);

    // nSamples must be at least 2, which holds for segmentFactor >= 1. s[0] keeps its initial 0.0,
    // and the last entry is set to exactly 1.0.
    double stepSize = 1.0/(nSamples - 1);
    double[] s = new double[nSamples];

    for(int i = nSamples-2; i>0; --i)
      s[i]= stepSize*i;
    s[nSamples-1] = 1.0;
    return s;
  }

  /**
   * Returns the box's upper-left corner relative to pA, at parameter t between two points set 1 +
   * half the box size inward from each segment end, plus any side shift. Example: dx 100, dy 0,
   * box 20x10, t 0.5 gives X0 11, X1 89 and corner (40,-5).
   */
  private Corner computeIntersection(double t, Corner pA, Corner pB,  Dimension2 boxSize, byte mode)
  {
    double scaledDx = pB.getX() - pA.getX();
    double scaledDy = pB.getY() - pA.getY();
    // The clamp applies only to the flat test. m1 still uses the signed raw dx.
    double absDx = Math.max(0.0000001, Math.abs(scaledDx));
    double absDy = Math.abs(scaledDy);
    double m1 = scaledDy/scaledDx;
    if (Double.isNaN(m1)) m1 = 1;

    double boxWidth = Math.max(0.01, boxSize.getWidth());
    double boxHeight = Math.max(0.01, boxSize.getHeight());

    double m2 = boxHeight/boxWidth;

    double halfBoxWidth = boxWidth*0.5;
    double halfBoxHeight = boxHeight*0.5;

    double velocityX0;
    double velocityY0;
    double velocityX1;
    double velocityY1;

    if (absDy < absDx*m2) // intersection points on vertical lines
    {
      velocityX0 = scaledDx > 0 ? 1.0+halfBoxWidth : -(1.0+halfBoxWidth);
      velocityX1 = (scaledDx) - velocityX0;

      velocityY0 = velocityX0*m1;
      velocityY1 = (scaledDy) - velocityY0;

      if (mode != SIDE_NONE)
      {
        double norm = halfBoxHeight + Math.abs(halfBoxWidth*m1);


        if (isNegativeSide(mode, scaledDx, scaledDy))
        {
          velocityY0 -= norm;
          velocityY1 -= norm;
        }
        else
        {
          velocityY0 += norm;
          velocityY1 += norm;
        }
      }
    }
    else // intersection points on horizontal lines
    {
      // Division by the slope is safe here: this branch is reached with dx 0 only, where the slope
      // is infinite and the x terms become 0.
      double inverseSlope = 1/m1;
      velocityY0 = scaledDy > 0 ? 1.0 + halfBoxHeight : -(1.0 + halfBoxHeight);
      velocityY1 = (scaledDy) - velocityY0;

      velocityX0 = velocityY0/m1;
      velocityX1 = (scaledDx) - velocityX0;

      if (mode != SIDE_NONE)
      {
        double norm = halfBoxWidth + Math.abs(halfBoxHeight*inverseSlope);
        if (isPositiveSide(mode, scaledDx, scaledDy))
        {
          velocityX0 -= norm;
          velocityX1 -= norm;
        }
        else
        {
          velocityX0 += norm;
          velocityX1 += norm;
        }
      }
    }

    double deltaX = velocityX1 - velocityX0;
    double deltaY = velocityY1 - velocityY0;

    // fallback for cases without a proper intersection with the rectangle
    if (deltaX*scaledDx < 0 || deltaY*scaledDy < 0)
    {
      double xi = 0.5*(velocityX0 + velocityX1);
      double yi = 0.5*(velocityY0 + velocityY1);
      return new Corner(xi - halfBoxWidth, yi - halfBoxHeight);
    }
    else
    {
      double xi = velocityX0 + t*deltaX;
      double yi = velocityY0 + t*deltaY;
      return new Corner(xi - halfBoxWidth, yi - halfBoxHeight);
    }
  }

  /**
   * Together with isPositiveSide, this keeps each of SIDE_POSITIVE and SIDE_NEGATIVE on one fixed
   * side relative to the direction of travel. Reversing a segment flips the sign of the returned
   * offset.
   */
  private static boolean isNegativeSide(byte model, double dx, double dy)
  {
    if (model == SIDE_BOTH) return true;
    else if (model == SIDE_ONE) return false;
    else if ((dx > 0) && (model == SIDE_POSITIVE)) return true;
    else if ((dx < 0) && (model == SIDE_NEGATIVE)) return true;
    return false;
  }

  private static boolean isPositiveSide(byte model, double dx, double dy)
  {
    if (model == SIDE_BOTH) return true;
    else if (model == SIDE_ONE) return false;
    else if ((dy > 0) && (model == SIDE_NEGATIVE)) return true;
    else if ((dy < 0) && (model == SIDE_POSITIVE)) return true;
    return false;
  }

  /**
   * Fills in, for each segment of the path, its share of the total length and the
   * length of the path before it, and returns the total length.
   */
  private double accumulateLengths(Polyline polyline, double[] segmentFraction, double[] partialSegmentSize)
  {
    PointCursorList cursor = polyline.points();
    if (!cursor.ok()) return 0.0;

    double totalLength = 0.0;
    Corner pB = cursor.current();
    cursor.next();
    while (cursor.ok())
    {
      Corner pA = pB;
      pB = cursor.current();
      double diffX = pA.getX() - pB.getX();
      double diffY = pA.getY() - pB.getY();
      totalLength += Math.sqrt(diffX*diffX + diffY*diffY);
      cursor.next();
    }

    PointCursorList segmentCursor = polyline.points();
    Corner end = segmentCursor.current();
    segmentCursor.next();
    double partialLength = 0.0;
    int segIndex = 0;
    while (segmentCursor.ok())
    {
      Corner start = end;
      end = segmentCursor.current();
      double diffX = start.getX() - end.getX();
      double diffY = start.getY() - end.getY();
      double length = Math.sqrt(diffX*diffX + diffY*diffY);
      partialSegmentSize[segIndex] = partialLength;
      segmentFraction[segIndex] = length / totalLength;
      partialLength += length;
      segIndex++;
      segmentCursor.next();
    }
    return totalLength;
  }

  /**
   * Encapsulates the state of the {@link dalrarel.layout.EdgeEndpointCalculator}
   */
  public static class EdgeState
  {
    private int index;
    private double scale;
    private double position;
    private Vector2D vector;
    private byte mode;

    /**
     * Creates a new instance which has the given index, scale, vector, mode and positon.
     * @param index the index of the current segment inside the Edge's path.
     * @param scale the scaling factor (interpolator) of the object position inside the current segment inside the Edge's path.
     * @param vector the vector which adds a certain displacement to the position of the object.
     * @param mode a byte-value which encodes the side used for the computation of the location of the object.
     * @param position the position of the object to be placed as a factor along the Edge's path ranging between
     * 0.0 (place the object at the beginning of the path) and 1.0 (place the object at the end of the path).
     */
    public EdgeState(int index, double scale, Vector2D vector, byte mode, double position)
    {
      this.index = index;
      this.scale = scale;
      // computePath keeps mutating its offset object after creating each state, so this must not
      // keep a reference to the argument.
      this.vector = new Vector2D(vector);
      this.mode = mode;
      this.position = position;
    }

    /**
     * Returns the index of the current segment inside the
     * Edge's path.
     * @return the index of the current segment inside the
     * Edge's path.
     */
    public int getIndex() { return index; }
    /**
     * Returns the scaling factor (interpolator) of the object
     * position inside the current segment inside the Edge's path.
     * @return the scaling factor (interpolator) of the object
     * position inside the current segment inside the Edge's path.
     */
    public double getScale() { return scale; }
    /**
     * Returns the vector which adds a certain displacement to the
     * position of the object.
     * @return the vector which adds a certain displacement to the
     * position of the object.
     */
    public Vector2D getVector() { return vector; }
    /**
     * Returns the current mode of this instance
     * @return the current mode of this instance
     */
    public byte getMode() { return mode; }
    /**
     * Returns the relative position of a particular location along the path.
     * @return a value for the position ranging between 0.0 (meaning: the position is at the beginning of the path)
     * and 1.0 (meaning: the position is at the end of the path).
     */
    public double getPosition() { return position; }
  }

}
