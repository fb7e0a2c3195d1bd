/*
 * Short codes for style, side, kind and priority options, inherited by implementing classes.
 */
package dalrarel.orthoshape;

public interface LayoutConstants
{
  short STYLE_DEFAULT = 0;
  short STYLE_COMPACT = 1;
  short STYLE_WIDE = 2;
  short STYLE_TALL = 3;
  short STYLE_CUSTOM = 4;

  /**
   * Top and left share 0; bottom and right share 1.
   */
  short SIDE_TOP = 0;
  short SIDE_BOTTOM = 1;
  short SIDE_LEFT = 0;
  short SIDE_RIGHT = 1;
  short SIDE_CENTER = 2;

  short KIND_NONE = 0;
  short KIND_PORT = 1;
  
  short PRIORITY_LOW = 0;
  short PRIORITY_NORMAL = 1;
  short PRIORITY_HIGH = 2;
  short PRIORITY_MAX = 3;
}
