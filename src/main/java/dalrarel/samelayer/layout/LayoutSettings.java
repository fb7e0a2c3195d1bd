/*
 * Holds tuning values: four weights, a ratio, a mode byte, an offset and a spacing. Only the ratio
 * and mode are range-checked, the ratio to 0..1 and the mode to the four MODE constants. The
 * offset and spacing accept any double.
 */
package dalrarel.samelayer.layout;

public class LayoutSettings
  {
    /**
     * Indexed 0 to 3, so setWeight and getWeight throw ArrayIndexOutOfBoundsException outside that
     * range.
     */
    private double[] weights = {0.5, 0.5, 0.5, 0.5};
    private double ratio = 0.5;
    private double offset = 0.0;
    /**
     * Defaults to MODE_2.
     */
    private byte mode = 2;
    private double spacing = 5.0;
    public static final byte MODE_0 = 0;
    public static final byte MODE_1 = 1;
    public static final byte MODE_2 = 2;
    public static final byte MODE_3 = 3;

    public void setWeight(int index, double value)
    {
      this.weights[index] = value;
    }

    public void setAllWeights(double value) {
      for (int i = 0; i < 4; ++i)
        setWeight(i, value);
    }

    public double getWeight(int index) {
      return this.weights[index];
    }

    public void setRatio(double ratio)
    {
      // Both ends are inclusive, so 0.0 and 1.0 pass, and NaN fails neither comparison and is
      // stored.
      if ((ratio < 0.0) || (ratio > 1.0)) throw new IllegalArgumentException();

      this.ratio = ratio;
    }

    public double getRatio() {
      return this.ratio;
    }

    public void setMode(byte mode) {
      // Accepts exactly the values of MODE_0 through MODE_3.
      if ((mode < 0) || (mode > 3)) throw new IllegalArgumentException();

      this.mode = mode;
    }

    public byte getMode() {
      return this.mode;
    }

    public void setOffset(double offset) {
      this.offset = offset;
    }

    public double getOffset() {
      return this.offset;
    }

    public void setSpacing(double spacing) {
      this.spacing = spacing;
    }

    public double getSpacing() {
      return this.spacing;
    }
  }
