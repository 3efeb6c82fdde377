/*
 * Contract for objects that report their width and height as floats.
 */
package app.measure;

public interface Measurable {
  float getWidth() ;
  float getHeight() ;
}
