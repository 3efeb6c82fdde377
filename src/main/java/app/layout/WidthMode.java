/*
 * Two width-sizing constants, percent and fixed, made through a private constructor with no key.
 */
package app.layout;

import app.util.IndexedObject;

public final class WidthMode extends IndexedObject
{

    private WidthMode()
    {
    }

    public static final WidthMode PERCENT = new WidthMode();
    public static final WidthMode FIXED = new WidthMode();

}
