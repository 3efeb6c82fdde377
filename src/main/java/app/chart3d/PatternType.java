/*
 * Defines a fixed, index-numbered set of 53 fill pattern kinds, each a singleton built on
 * IndexedObject with indices 0 to 52, plus a parallel table of display names. Code holding a
 * PatternType finds its name by indexing PATTERN_NAMES with the same number, so the constant list
 * and the name list must keep the same order and length. The private constructor means no
 * instances can be made outside this class, so comparing patterns by reference and comparing them
 * by index give the same answer.
 */
package app.chart3d;

import app.util.IndexedObject;

/**
 * Final with a private constructor, so adding a pattern means declaring a constant here with the
 * next index, 53, and appending its name as the 54th entry of PATTERN_NAMES.
 */
public final class PatternType extends IndexedObject {
  /**
   * Indices run without gaps from 0 here to 52 at SOLID_DIAMOND, and each constant's number is
   * also its position in PATTERN_NAMES, so HORIZONTAL at 0 pairs with "Horizontal".
   */
  public static final PatternType HORIZONTAL = new PatternType(0);
  public static final PatternType VERTICAL = new PatternType(1);
  public static final PatternType FORWARD_DIAGONAL = new PatternType(2);
  public static final PatternType BACKWARD_DIAGONAL = new PatternType(3);
  public static final PatternType CROSS = new PatternType(4);
  public static final PatternType DIAGONAL_CROSS = new PatternType(5);
  /**
   * The percentage group spans indices 6 through 17, so PERCENT_50 at index 12 pairs with the name
   * "Percent50".
   */
  public static final PatternType PERCENT_05 = new PatternType(6);
  public static final PatternType PERCENT_10 = new PatternType(7);
  public static final PatternType PERCENT_20 = new PatternType(8);
  public static final PatternType PERCENT_25 = new PatternType(9);
  public static final PatternType PERCENT_30 = new PatternType(10);
  public static final PatternType PERCENT_40 = new PatternType(11);
  public static final PatternType PERCENT_50 = new PatternType(12);
  public static final PatternType PERCENT_60 = new PatternType(13);
  public static final PatternType PERCENT_70 = new PatternType(14);
  public static final PatternType PERCENT_75 = new PatternType(15);
  public static final PatternType PERCENT_80 = new PatternType(16);
  public static final PatternType PERCENT_90 = new PatternType(17);
  public static final PatternType LIGHT_DOWNWARD_DIAGONAL = new PatternType(18);
  public static final PatternType LIGHT_UPWARD_DIAGONAL = new PatternType(19);
  public static final PatternType DARK_DOWNWARD_DIAGONAL = new PatternType(20);
  public static final PatternType DARK_UPWARD_DIAGONAL = new PatternType(21);
  public static final PatternType WIDE_DOWNWARD_DIAGONAL = new PatternType(22);
  public static final PatternType WIDE_UPWARD_DIAGONAL = new PatternType(23);
  public static final PatternType LIGHT_VERTICAL = new PatternType(24);
  public static final PatternType LIGHT_HORIZONTAL = new PatternType(25);
  public static final PatternType NARROW_VERTICAL = new PatternType(26);
  public static final PatternType NARROW_HORIZONTAL = new PatternType(27);
  public static final PatternType DARK_VERTICAL = new PatternType(28);
  public static final PatternType DARK_HORIZONTAL = new PatternType(29);
  public static final PatternType DASHED_DOWNWARD_DIAGONAL = new PatternType(30);
  public static final PatternType DASHED_UPWARD_DIAGONAL = new PatternType(31);
  public static final PatternType DASHED_HORIZONTAL = new PatternType(32);
  public static final PatternType DASHED_VERTICAL = new PatternType(33);
  public static final PatternType SMALL_CONFETTI = new PatternType(34);
  public static final PatternType LARGE_CONFETTI = new PatternType(35);
  public static final PatternType ZIG_ZAG = new PatternType(36);
  public static final PatternType WAVE = new PatternType(37);
  public static final PatternType DIAGONAL_BRICK = new PatternType(38);
  public static final PatternType HORIZONTAL_BRICK = new PatternType(39);
  public static final PatternType WEAVE = new PatternType(40);
  public static final PatternType PLAID = new PatternType(41);
  public static final PatternType DIVOT = new PatternType(42);
  public static final PatternType DOTTED_GRID = new PatternType(43);
  public static final PatternType DOTTED_DIAMOND = new PatternType(44);
  public static final PatternType SHINGLE = new PatternType(45);
  public static final PatternType TRELLIS = new PatternType(46);
  public static final PatternType SPHERE = new PatternType(47);
  public static final PatternType SMALL_GRID = new PatternType(48);
  public static final PatternType SMALL_CHECKER_BOARD = new PatternType(49);
  public static final PatternType LARGE_CHECKER_BOARD = new PatternType(50);
  public static final PatternType OUTLINED_DIAMOND = new PatternType(51);
  public static final PatternType SOLID_DIAMOND = new PatternType(52);

  /**
   * Holds 53 names in index order, one per constant, so PATTERN_NAMES[k] names the constant built
   * with index k; SOLID_DIAMOND at 52 maps to "SolidDiamond", and an index outside 0 to 52 throws
   * ArrayIndexOutOfBoundsException.
   */
  public static final String[] PATTERN_NAMES = new String[]
    {"Horizontal","Vertical","ForwardDiagonal","BackwardDiagonal","Cross","DiagonalCross","Percent05","Percent10","Percent20","Percent25","Percent30","Percent40","Percent50","Percent60","Percent70","Percent75","Percent80","Percent90","LightDownwardDiagonal","LightUpwardDiagonal","DarkDownwardDiagonal","DarkUpwardDiagonal","WideDownwardDiagonal","WideUpwardDiagonal","LightVertical","LightHorizontal","NarrowVertical","NarrowHorizontal","DarkVertical","DarkHorizontal","DashedDownwardDiagonal","DashedUpwardDiagonal","DashedHorizontal","DashedVertical","SmallConfetti","LargeConfetti","ZigZag","Wave","DiagonalBrick","HorizontalBrick","Weave","Plaid","Divot","DottedGrid","DottedDiamond","Shingle","Trellis","Sphere","SmallGrid","SmallCheckerBoard","LargeCheckerBoard","OutlinedDiamond","SolidDiamond"};

  /**
   * Hands the index to IndexedObject's constructor; only the static initializers above call it,
   * each with a distinct number.
   */
  private PatternType(int index) {
    super(index);
  }
}
