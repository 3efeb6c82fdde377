/*
 * Pass-through LabelResolver: both methods return the label or sample they receive, unchanged.
 */
package axis;

import app.group.OrderGroup;

public class DefaultLabelResolver implements LabelResolver {
    @Override
    public String resolveLabel(NumericAxis axis, OrderGroup group, int index, String label) {
        return label;
    }
    @Override
    public Sample resolvePoint(NumericAxis axis, int index, Sample point) {
        return point;
    }
}
