/*
 * A plain mutable holder pairing an integer count with a text value.
 */
package adapter.student;

public class CountedText {

  public int count = 0;
  
  public   String text = "";

}
