/*
 * Groups fixed integer values into public static arrays, with small index constants for picking an
 * element by position.
 */
package app.ids;

public abstract class StyleableAttrs {

  /**
   * The STYLE constants name positions 0 to 2 and the ATTR constants positions 0 to 1.
   */
  public static final int STYLE_INDEX_FIRST = 0;
  public static final int STYLE_INDEX_SECOND = 1;
  public static final int STYLE_INDEX_THIRD = 2;
  public static final int ATTR_INDEX_FIRST = 0;
  public static final int ATTR_INDEX_SECOND = 1;
  /**
   * The values in every group are listed in ascending numeric order, and some values appear in
   * more than one group.
   */
  public static final int[] attrsGroupA = new int[] { 
        0x10101a5, 0x101031f, 0x1010647, 0x7f04002c, 0x7f040242
  };

  public static final int[] attrsGroupB = new int[] {
    0x7f0401e3, 0x7f0401e4, 0x7f0401e5,
    0x7f0401e6, 0x7f0401e7, 0x7f0401e8,
    0x7f0401e9
  };

  public static final int[] attrsGroupC = new int[] {
        0x1010532, 0x1010533, 0x101053f,
        0x101056f, 0x1010570, 0x7f0401e1,
        0x7f0401ea, 0x7f0401eb, 0x7f0401ec,
        0x7f040465
  };

  public static final int[] attrsGroupD = new int[] {
      0x1010003, 0x10100d0, 0x10100d1
  };
  
  public static final int[] attrsGroupH = new int[] { 
    0x1010003, 0x10100d1
  };

  public static final int[] attrsGroupK = new int[] { 
        0x101019d, 0x101019e, 0x10101a1,
        0x10101a2, 0x10101a3, 0x10101a4,
        0x1010201, 0x101020b, 0x1010510,
        0x1010511, 0x1010512, 0x1010513
  };  
  
  public static final int[] attrsGroupL = new int[] { 
         0x10101a5, 0x1010514
  };  
}
