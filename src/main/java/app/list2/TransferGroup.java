/*
 * Names a transfer section and derives its direction: 1 when the name is "In" in any case,
 * otherwise 0.
 */
package app.list2;

import java.util.ArrayList;

public class TransferGroup {
    public int direction = 0;
    public ArrayList items = null;
    public String name;


    public TransferGroup(String name) {
        this.name = name;
        if (name.equalsIgnoreCase("In"))
            direction = 1;
        items = new ArrayList();
    }
}
