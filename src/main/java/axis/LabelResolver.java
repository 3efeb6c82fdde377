/*
 * Hooks that may replace a formatted axis label string or a sample.
 */
package axis;

import app.group.OrderGroup;

public interface LabelResolver {
    String resolveLabel(NumericAxis axis, OrderGroup group, int index, String label);
     Sample resolvePoint(NumericAxis axis, int index, Sample point);
}
