package data;

/** A column value as the server sent it, as text. */
public class TextValue {
    private final String text;

    public TextValue(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
