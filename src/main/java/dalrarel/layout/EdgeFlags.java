/*
 * Byte masks: ONE, TWO and FOUR are single bits joined in SEVEN, and EIGHT, SIXTEEN and THIRTY_TWO
 * are joined in FIFTY_SIX.
 */
package dalrarel.layout;

public interface EdgeFlags
{

  public static final byte NONE         = 0;
  public static final byte ONE          = 1;
  public static final byte TWO          = 1<<1;
  public static final byte FOUR         = 1<<2;
  public static final byte SEVEN        = 1|1<<1|1<<2;
  public static final byte EIGHT        = 1<<3;
  public static final byte SIXTEEN      = 1<<4;
  public static final byte THIRTY_TWO   = 1<<5;

  public static final byte FIFTY_SIX    = THIRTY_TWO | SIXTEEN | EIGHT;

}
