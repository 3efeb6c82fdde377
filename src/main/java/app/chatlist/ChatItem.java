package app.chatlist;

import java.util.ArrayList;

public class ChatItem {
    public String title;
    public Boolean unread = false;
    public Boolean flagged = false;
    public int type = 0;
    public ArrayList members;
    public String key;
    public ChatItem() {
        members = new ArrayList();
    }
    public ChatItem(String k) {
        this.key = k;
    }
    public boolean equals(Object ob) {
        boolean res = false;
        try {
            if (ob != null && ob instanceof ChatItem) {
                ChatItem toCompare = (ChatItem) ob;
                res = key.equalsIgnoreCase(toCompare.key);
            }
        } catch (Exception e) {

        }
        return res;
    }
    public int hashCode() {
        return key.hashCode();
    }
    public String toString() {
        return key;
    }
}
