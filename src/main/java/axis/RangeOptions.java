/*
 * Plain holder of min and max limits and three boolean switches, with no behavior.
 */
package axis;

public final class RangeOptions {
    public boolean logScale;
    public double max;
    public boolean enabled;
    public double min;
    public boolean inverted;
}
