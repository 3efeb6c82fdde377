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
        return jid.hashCode();
    }
    public String toString() {
        return jid;
    }
}
