package data;

/** A column's name, filled by RecordSet.getColumn and cleared for reuse by reset(). */
public class ColumnName {
    String name;

    public String getName() {
        return name;
    }

    public void reset() {
        name = null;
    }
}
