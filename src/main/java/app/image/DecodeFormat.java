package app.image;

/**
 * Preferred bitmap formats for decoding images.
 */
public enum DecodeFormat {

  PREFER_ARGB_8888,
  /**
   * RGB_565 stores two bytes per pixel and has no alpha channel. ARGB_8888 uses four bytes.
   */
  PREFER_RGB_565;

  /**
   * The default format.
   */
  public static final DecodeFormat DEFAULT = PREFER_ARGB_8888;
}
