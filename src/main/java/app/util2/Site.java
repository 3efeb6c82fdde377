/*
 * Named site holding a list of entries, with flags for whether it is synced, active or hidden.
 */
package app.util2;

import java.util.ArrayList;

public class Site {
    public String name;
    public boolean synced = false;
    public boolean active = false;
    public boolean hidden = false;
    public ArrayList entries;

    public Site() {
        entries = new ArrayList();
    }
}
