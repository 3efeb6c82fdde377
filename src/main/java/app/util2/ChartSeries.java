/*
 * Holds the data for one chart line. addPoint fills the parallel yDates and yValues lists, and the
 * other fields hold the value range, the title, the three colors and two display flags. A new
 * series starts hidden.
 */
package app.util2;

import java.util.ArrayList;
import java.util.Date;

public class ChartSeries {
  public int id;
  public ArrayList xValues;
  public ArrayList yDates;
  public ArrayList yValues;
  public int minValue;
  public int maxValue;
  public String title;
  public int lineColor;
  public int fillColor;
  public int textColor;
  public boolean visible;
  public boolean plainNumberFormat;

   /**
    * Adding to both lists together keeps them the same length, so index i pairs a date with its
    * value; v is autoboxed to a Double.
    */
   public void addPoint(Date d, double v) {
    this.yDates.add(d);
    this.yValues.add(v);
   }

  public ChartSeries(int id, int min, int max, String title, int lineColor, int fillColor, int textColor) {
    this.id = id;
    this.xValues = new ArrayList();
    this.yValues = new ArrayList();
     this.yDates = new ArrayList();
    this.minValue = min;
    this.maxValue = max;
    this.title = title;
    this.lineColor = lineColor;
    this.fillColor = fillColor;
    this.textColor = textColor;
    this.visible = false;

  }
}
