/*
 * Mutable record of a section: name, path, guid, order, numeric state codes and a list of
 * AttendanceState entries. The no-argument constructor ends with level 1, kind 2, flags -1 and an
 * empty entries list. The copy constructor copies the scalar fields and builds a new list with a
 * new AttendanceState for each source entry.
 */
package app.util2;

import java.util.ArrayList;
import java.util.Iterator;

public class ControlSection {

    public String name;
    public String path;

    public String guid;
    public int order;

    public int state;
    public int kind;
    public int level;
    public ArrayList entries;

  public int flags;

  public int color;
    public int marker;

  public ControlSection() {
    super();

        name = "";
        path = "";
        guid = "";
        order = 0;
        state = 0;
        kind = 2;
        level = 0;
        entries = null;
    this.flags = 0;
      this.color = 0;
      this.marker = 0;
      // These later assignments override the earlier ones, so the final values are a non-null
      // empty list, level 1 and flags -1.
      this.entries = new ArrayList();
      this.level = 1;
      this.state = 0;
      this.kind = 2;
    this.flags = -1;
      this.color = 0;
      this.marker = 0;
  }

  public ControlSection(ControlSection source) {
    this.name = source.name;
    this.path = source.path;
    this.guid = source.guid;
    this.order = source.order;

    // source.entries must be non-null and hold only AttendanceState objects. Each entry is copied,
    // so later changes to the copy's entries don't reach the source.
    this.entries = new ArrayList(source.entries.size());
    Iterator it = source.entries.iterator();
    while (it.hasNext()) {
      AttendanceState as = (AttendanceState)it.next();
      this.entries.add(new AttendanceState(as));
    }
    this.level = source.level;
    this.state = source.state;
    this.kind = source.kind;
    this.flags = source.flags;
      this.color = source.color;
      this.marker = source.marker;


  }
}
