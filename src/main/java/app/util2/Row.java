/*
 * Record of labelled text fields used as a database row, with case-insensitive lookup and update
 * by label and generation of an INSERT statement. Lookups scan the fields in order and act on the
 * first matching label.
 */
package app.util2;

import java.util.ArrayList;
import java.util.Iterator;

public class Row {
	public Row() { fields = new ArrayList(); }
	private ArrayList fields = null;

	public Row(Row row) {
		fields = new ArrayList(row.fields.size());
		for (Iterator iterator = row.fields.iterator(); iterator.hasNext();) {
			TextPair source = (TextPair) iterator.next();
			TextPair copy = new TextPair();
			copy.label = source.label;
			fields.add(copy);
		}
	}

	public void addField(TextPair pair) { fields.add(pair); }

    /**
     * The first case-insensitive label match wins. A missing label returns "", while a present
     * label whose value is null returns null.
     */
    public String getValue(String label) {
        for (Iterator iterator = fields.iterator(); iterator.hasNext();) {
            TextPair pair = (TextPair) iterator.next();
            if (pair.label.equalsIgnoreCase(label))
                return pair.value;
        }

        return "";
    }

	/**
	 * Columns and values follow field order. Non-null values are quoted with quotes doubled, and
	 * null values become the bare SQL word null. For example, Name "O'Neil" and Age null give
	 * INSERT INTO T (Name, Age)  VALUES('O''Neil', null). A row with no fields returns "".
	 */
	public String toInsertSql(String tableName) {
		int count = fields.size();
		String sql = "";
		String columns = "";
		if (count > 0) {
			for (Iterator iterator = fields.iterator(); iterator.hasNext();) {
				TextPair f = (TextPair) iterator.next();
				if (columns.length() == 0) {
					columns = "(" + f.label;
					if (f.value == null)
						sql = " VALUES(" + f.value;
					else
						sql = " VALUES('" + escapeLiteral(f.value) + "'";
				} else {
					columns = columns + ", " + f.label;
					if (f.value == null)
						sql = sql + ", " + f.value;
					else
						sql = sql + ", '" + escapeLiteral(f.value) + "'";
				}
			}
			sql = "INSERT INTO " + tableName + " " + columns + ") " + sql + ")";
		}
		return sql;
	}

	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Changes only the first matching field. An unknown label is ignored, so no new field is
	 * added.
	 */
	public void setValue(String label, String value) {
        for (Iterator iterator = fields.iterator(); iterator.hasNext();) {
            TextPair pair = (TextPair) iterator.next();
			if (pair.label.equalsIgnoreCase(label)) {
				pair.value = value;
				break;
			}
        }
	}

	@Override
	public boolean equals(Object compared) {
		// Rows with a GUID field compare by that value, ignoring case, and are unequal to anything
		// that is not a Row. Rows without a GUID fall back to identity.
		if (getValue("GUID") == null || getValue("GUID").length() == 0) { return super.equals(compared);
		} else {
			try {
				boolean equal = false;
				if (compared != null) {
					if (compared instanceof Row) {
						Row c = (Row)compared;
						equal = getValue("GUID").equalsIgnoreCase(c.getValue("GUID"));
					}
				}


				return equal;
			} catch (Exception ex) {
				return false;
			}
		}
	}
}
