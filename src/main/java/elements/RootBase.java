/*
 * Common root for element bases; its protected constructor passes null to BaseElement.
 */
package elements;

import app.chart.BaseElement;

public abstract class RootBase extends BaseElement {
    protected RootBase() {
        super(null);
    }
}
