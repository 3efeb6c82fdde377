/*
 * Abstract LabelElement subtype with no members of its own. LabelList casts its items to it.
 */
package axis;

import app.chart.LabelElement;

public abstract class LabelValue extends LabelElement {
}
