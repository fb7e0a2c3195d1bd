/*
 * Immutable description of how an edge relates to groups: the sides of its source and target, the
 * kind of its source, whether it is reversed, and its weight, all fixed in the constructor. The
 * SIDE_, KIND_ and WEIGHT_ shorts are named values for these fields. The layouter uses the two
 * keys to look up data maps on the graph.
 */
package dalrarel.orthoshape;

public class GroupSpec
{
  public static final Object SOURCE_GROUP_KEY = "yext.layout.orthogonal.mixed.Group.SOURCE_GROUP_KEY";
  public static final Object TARGET_GROUP_KEY = "yext.layout.orthogonal.mixed.Group.TARGET_GROUP_KEY";

  public static final boolean ENABLED = true;
  public static final boolean DISABLED = false;

  public static final short SIDE_NONE = 0;
  public static final short SIDE_LEFT_GROUP = 1;
  public static final short SIDE_RIGHT_GROUP = 2;

  public static final short KIND_DUMMY = 0;
  public static final short KIND_REAL = 1;
  public static final short KIND_BOUNDARY = 2;

  public static final short WEIGHT_NONE = 0;
  public static final short WEIGHT_LIGHT = 1;

  private short sourceSide;
  private short targetSide;

  private short sourceKind;

  private boolean reversed;

  private short weight;

  public GroupSpec(short sourceSide, short targetSide, short sourceKind, boolean reversed, short weight)
  {
    this.sourceSide = sourceSide;
    this.targetSide = targetSide;
    this.sourceKind = sourceKind;
    this.reversed = reversed;
    this.weight = weight;
  }

  public short getSourceSide()
  {
    return this.sourceSide;
  }

  public short getTargetSide()
  {
    return this.targetSide;
  }

  public short getSourceKind()
  {
    return this.sourceKind;
  }

  public boolean isReversed()
  {
    return this.reversed;
  }

  public short getWeight()
  {
    return this.weight;
  }

  /**
   * Compares against LayoutConstants.SIDE_CENTER (2), not against a constant of this class, so any
   * target side other than 2, such as SIDE_NONE (0) or SIDE_LEFT_GROUP (1), yields true.
   */
  public boolean isTargetFree()
  {
    return this.targetSide != LayoutConstants.SIDE_CENTER;
  }

  public boolean isSourceLeft()
  {   
    return this.sourceSide == GroupSpec.SIDE_LEFT_GROUP; 
  }
  
  public boolean isSourceSpecial()
  {
    return this.sourceKind == GroupSpec.KIND_BOUNDARY;
  }
}
