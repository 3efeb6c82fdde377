/*
 * Serializable base class holding an index set at construction; the field is transient, so a
 * deserialized object reads 0.
 */
package app.util;

import java.io.Serializable;

public abstract class IndexedObject
  implements Serializable
{

  private transient int index;

  public int getIndex()
  {
    return this.index;
  }

  protected IndexedObject(int i)
  {
    this();
    index = i;
  }

  protected IndexedObject()
  {
    super();
  }
}
