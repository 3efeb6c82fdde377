/*
 * List whose elements are used as NumericAxis. setParent attaches every element to the new host,
 * and a non-NumericAxis element would fail the cast.
 */
package axis;

import app.chart.ViewHost;

import java.util.ArrayList;

public final class ComponentList extends ArrayList {
    private transient ViewHost parent;

    public NumericAxis getComponent(int n) {
        return (NumericAxis)this.get(n);
    }

    public void setParent(ViewHost parent) {
        this.parent = parent;
        for (int i = 0; i < this.size(); ++i) {
            this.getComponent(i).attach(this.parent);
        }
    }
}
