/*
 * List of LabelValue items bound to one axis. clear() also invalidates that axis's host, so the
 * owner and its host must be non-null.
 */
package axis;

import java.util.ArrayList;

public class LabelList extends ArrayList {
    protected transient NumericAxis owner;

    public LabelValue getItem(int index) {
        return (LabelValue)this.get(index);
    }

    public LabelList(NumericAxis numericAxis) {
        this.owner = numericAxis;
    }

    @Override
    public void clear() {
        super.clear();
        this.owner.host.invalidate();
    }
}
