/*
 * Folder node with a random UUID guid, a child list that is never null, and a collapsed default.
 */
package app.util2;

import java.util.ArrayList;
import java.util.UUID;

public class Folder {
    public String guid;
    public String name;
    public ArrayList children;
    public boolean expanded = false;

    public Folder() {
        guid = UUID.randomUUID().toString();
        children = new ArrayList();
    }
}
