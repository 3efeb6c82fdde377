/*
 * Holds one chat contact keyed by jid: equals, hashCode and toString all use only the jid,
 * compared regardless of case, so lookups in lists and hash sets match by jid.
 */
package app.chatlist;

import java.util.ArrayList;

public class Contact {
    public String name;
    public Boolean unread = false;
    public Boolean online = false;
    public int kind = 0;
    public ArrayList messages;
    public String jid;
    public Contact() {
        messages = new ArrayList();
    }
    public Contact(String k) {
        this.jid = k;
    }
    public boolean equals(Object ob) {
        boolean res = false;
        try {
            if (ob != null && ob instanceof Contact) {
                Contact toCompare = (Contact) ob;
                res = jid.equalsIgnoreCase(toCompare.jid);
            }
        } catch (Exception e) {

        }
        return res;
    }
    public int hashCode() {
        int h = 0;
        for (int i = 0; i < jid.length(); i++) {
            // Folding each character through upper then lower case gives the same hash to any jids
            // that equalsIgnoreCase treats as equal.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(jid.charAt(i)));
        }
        return h;
    }
    public String toString() {
        return jid;
    }
}
