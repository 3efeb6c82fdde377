/*
 * Holds one questionnaire section: its guid and titles, a list of QuestionItem objects, and view
 * and ordering fields. The copy constructor gives the copy its own list, filled with a new
 * QuestionItem built from each source item, and copies the other fields as they are.
 */
package app.list2;

public class QuestionSection {
    public String guid;
    public String subtitle;
    public String title;
    /**
     * Starts at 0; ItemClickListener sets it to 1 when an item in the section is changed.
     */
    public int dirtyFlag;
    public int kind;
    public int version;
    /**
     * Untyped list of QuestionItem objects; readers cast each element, as OptionClickListener
     * does.
     */
    public java.util.ArrayList items;
    public int viewType;
    public int selectedIndex;
    public int rank;
    public int position;

    /**
     * The field defaults are then overwritten, so a new section ends with an empty list, version
     * 1, viewType 2 and selectedIndex -1.
     */
    public QuestionSection() {
        guid = "";
        subtitle = "";
        title = "";
        dirtyFlag = 0;
        kind = 0;
        version = 0;
        items = null;
        viewType = 2;
        selectedIndex = 0;
        rank = 0;
        position = 0;
        this.items = new java.util.ArrayList();
        this.version = 1;
        this.kind = 0;
        this.viewType = 2;
        this.selectedIndex = -1;
        this.rank = 0;
        this.position = 0;
    }

    public QuestionSection(QuestionSection source) {
        this.guid = "";
        this.subtitle = "";
        this.title = "";
        this.dirtyFlag = 0;
        this.kind = 0;
        this.version = 0;
        this.items = null;
        this.viewType = 2;
        this.selectedIndex = 0;
        this.rank = 0;
        this.position = 0;
        this.guid = source.guid;
        this.subtitle = source.subtitle;
        this.title = source.title;
        this.dirtyFlag = source.dirtyFlag;
        // Presized to the source count; source.items must not be null.
        this.items = new java.util.ArrayList(source.items.size());
        java.util.Iterator it = source.items.iterator();
        while (it.hasNext()) {
            QuestionItem item = (QuestionItem) it.next();
            this.items.add(new QuestionItem(item));
        }
        // The remaining fields are copied unchanged, including selectedIndex.
        this.version = source.version;
        this.kind = source.kind;
        this.viewType = source.viewType;
        this.selectedIndex = source.selectedIndex;
        this.rank = source.rank;
        this.position = source.position;
    }
}
