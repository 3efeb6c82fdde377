package data;

import java.util.ArrayList;

/**
 * One row of a web-service reply: named columns in the order the server sent them. A column the
 * server marked nil has a null value; every other value is a TextValue.
 */
public class RecordSet {
    private final ArrayList<String> names = new ArrayList<String>();
    private final ArrayList<Object> values = new ArrayList<Object>();

    public void add(String name, Object value) {
        names.add(name);
        values.add(value);
    }

    public int size() {
        return names.size();
    }

    /** The value of the named column, or null when the row has no such column. */
    public Object get(String name) {
        int i = names.indexOf(name);
        return i < 0 ? null : values.get(i);
    }

    /** Puts the name of column i into column. */
    public void getColumn(int i, ColumnName column) {
        column.name = names.get(i);
    }

    public Object getValue(int i) {
        return values.get(i);
    }
}
