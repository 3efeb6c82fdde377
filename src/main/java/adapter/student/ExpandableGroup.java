package adapter.student;

/**
 * A group heading of a two-level list: its key finds the group's children, its title is shown.
 */
public class ExpandableGroup {
    private final int key;
    private final String title;

    public ExpandableGroup(int key, String title) {
        this.key = key;
        this.title = title;
    }

    public int getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }
}
