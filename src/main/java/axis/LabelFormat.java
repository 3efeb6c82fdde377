/*
 * Fixed set of five shared instances with ordinals 0 to 4. The private constructor prevents any
 * other instances.
 */
package axis;

import app.util.IndexedObject;

public final class LabelFormat extends IndexedObject {
    public static final LabelFormat DECIMAL = new LabelFormat(0);
    public static final LabelFormat SCIENTIFIC = new LabelFormat(1);
    public static final LabelFormat PERCENT = new LabelFormat(2);
    public static final LabelFormat CURRENCY = new LabelFormat(3);
    public static final LabelFormat CUSTOM = new LabelFormat(4);

    private LabelFormat(int ordinal) {
        super(ordinal);
    }

}
