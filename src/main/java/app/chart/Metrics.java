/*
 * Holds an enabled flag and an x and y offset.
 */
package app.chart;

public class Metrics {
    public boolean enabled;
    public double offsetX;
    public double offsetY;
}
