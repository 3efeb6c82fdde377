/*
 * Fixed set of five alignment constants, each built with its own integer key from 0 to 4 through
 * the private constructor.
 */
package app.layout;

import app.util.IndexedObject;

public final class Align extends IndexedObject
{

    private Align(int key)
    {
        super(key);
    }

    public static final Align LEFT = new Align(0);
    public static final Align CENTER = new Align(1);
    public static final Align RIGHT = new Align(2);
    public static final Align JUSTIFY = new Align(3);
    public static final Align DISTRIBUTE = new Align(4);

}
