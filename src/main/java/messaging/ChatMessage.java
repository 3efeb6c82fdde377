package messaging;

/** One message of a chat: who wrote it, its text, and whether this user sent it. */
public class ChatMessage {
    public String name;
    public String body;
    public boolean mine;

    public ChatMessage(String name, String body, boolean mine) {
        this.name = name;
        this.body = body;
        this.mine = mine;
    }
}
