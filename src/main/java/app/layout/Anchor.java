/*
 * Two anchor constants made through a private constructor that passes no key.
 */
package app.layout;

import app.util.IndexedObject;

public final class Anchor extends IndexedObject
{

    private Anchor()
    {
    }

    public static final Anchor TOP = new Anchor();
    public static final Anchor BOTTOM = new Anchor();

}
