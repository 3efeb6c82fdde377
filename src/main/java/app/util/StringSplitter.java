/*
 * Splits on a literal delimiter, not a regex. Empty fragments between delimiters are kept but a
 * trailing one is dropped, so split("a,,b,", ",") gives a, an empty string and b.
 */
package app.util;

import java.util.ArrayList;

public abstract class StringSplitter {
  public static String[] split(String text, String delimiter) {
    ArrayList fragments = new ArrayList();
    int index;

    while ((index = text.indexOf(delimiter)) != -1) {
      fragments.add(text.substring(0, index));
      text = text.substring(index + delimiter.length());
    }

    if (text.length() > 0) {
      fragments.add(text);
    }

    return (String[]) fragments.toArray(new String[fragments.size()]);
  }
}
