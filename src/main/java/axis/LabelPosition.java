/*
 * Two shared instances, AUTO and MANUAL. The private constructor prevents others.
 */
package axis;

import app.util.IndexedObject;

public final class LabelPosition extends IndexedObject {
    public static final LabelPosition AUTO = new LabelPosition();
    public static final LabelPosition MANUAL = new LabelPosition();

    private LabelPosition() {
    }
}
