/*
 * Wraps a value so it can be sorted, either by the value's own ordering or by a supplied
 * Comparator. It also carries layout settings for the column of that value. Setters reject values
 * outside the ranges they accept. Position, width, priority, tolerance and index can be set only
 * within the package, and index starts at -1.
 */
package dalrarel.samelayer.layout;

import java.util.Comparator;

public class SortKey implements Comparable
{
  private Object value;
  private Comparator comparator;
  private double spacing;
  private double weight;
  private double distance;
  private double tolerance;
  private int index = -1;
  private double priority;
  private double ratio;
  private boolean enabled = true;
  private double leftInset;
  private double rightInset;
  private boolean aligned;
  private double position;
  private double width;
  private int rank;

  /**
   * Rejects null; the value must order itself because no comparator is set.
   */
  public SortKey(Comparable value)
  {
    if (value == null)
      throw new NullPointerException();
    this.value = value;
    this.comparator = null;
  }

  /**
   * A value that is not Comparable needs a comparator, and both failures throw
   * NullPointerException.
   */
  public SortKey(Object value, Comparator comparator)
  {
    if (value == null)
      throw new NullPointerException();
    if (!(value instanceof Comparable) && comparator == null)
      throw new NullPointerException();
    this.value = value;
    this.comparator = comparator;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public void setValue(Object value)
  {
    // The value is checked only when no comparator is set; with a comparator, any object is
    // accepted, including null.
    if (getComparator() == null && !(value instanceof Comparable))
      throw new IllegalArgumentException(
          "Object must be Comparable if no comparator is set!");
    this.value = value;
  }

  public Object getValue()
  {
    return this.value;
  }

  public void setRatio(double ratio)
  {
    // Accepts 0 to 1 inclusive.
    if (ratio < 0 || ratio > 1)
      throw new IllegalArgumentException();
    this.ratio = ratio;
  }

  public double getRatio()
  {
    return this.ratio;
  }

  public void setComparator(Comparator comparator)
  {
    // Since null is rejected, a comparator once set cannot be cleared.
    if (comparator == null)
      throw new NullPointerException();
    this.comparator = comparator;
  }

  public Comparator getComparator()
  {
    return this.comparator;
  }

  public double getSpacing()
  {
    return spacing;
  }

  public void setSpacing(double spacing)
  {
    // spacing, weight and distance must not be negative.
    if (spacing < 0)
      throw new IllegalArgumentException();
    this.spacing = spacing;
  }

  public double getWeight()
  {
    return weight;
  }

  public double getDistance()
  {
    return distance;
  }

  public void setWeight(double weight)
  {
    if (weight < 0)
      throw new IllegalArgumentException();
    this.weight = weight;
  }

  public void setDistance(double distance)
  {
    if (distance < 0)
      throw new IllegalArgumentException();
    this.distance = distance;
  }

  void setPriority(double priority)
  {
    this.priority = priority;
  }

  public double getPriority()
  {
    return priority;
  }

  void setTolerance(double tolerance)
  {
    this.tolerance = tolerance;
  }

  public double getTolerance()
  {
    return tolerance;
  }

  void setIndex(int index)
  {
    this.index = index;
  }

  public int getIndex()
  {
    return index;
  }

  /**
   * The space kept free left of the column of this key.
   */
  public double getLeftInset()
  {
    return leftInset;
  }

  public void setLeftInset(double leftInset)
  {
    this.leftInset = leftInset;
  }

  /**
   * The space kept free right of the column of this key.
   */
  public double getRightInset()
  {
    return rightInset;
  }

  public void setRightInset(double rightInset)
  {
    this.rightInset = rightInset;
  }

  /**
   * Whether the columns of the keys are lined up with each other.
   */
  public void setAligned(boolean aligned)
  {
    this.aligned = aligned;
  }

  /**
   * The left end of the column a layouter gave this key, insets included.
   */
  public double getPosition()
  {
    return position;
  }

  void setPosition(double position)
  {
    this.position = position;
  }

  /**
   * The width of the column a layouter gave this key, insets included.
   */
  public double getWidth()
  {
    return width;
  }

  void setWidth(double width)
  {
    this.width = width;
  }

  /**
   * The rank of the group of this key within its layer; nodes with lower ranks come first.
   */
  public int getRank()
  {
    return rank;
  }

  public int compareTo(Object o)
  {
    // Casts o to SortKey, so any other type throws ClassCastException. Only this key's comparator
    // is used; without one, the value is cast to Comparable.
    SortKey other = (SortKey) o;
    Comparator comparator = getComparator();
    if (comparator == null)
      return ((Comparable) getValue()).compareTo(other
          .getValue());
    else
      return comparator.compare(getValue(), other.getValue());
  }
}
