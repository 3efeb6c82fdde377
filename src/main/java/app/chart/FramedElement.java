package app.chart;

/** Label element carrying a flag that subclasses use to choose their layout. */
public abstract class FramedElement extends LabelElement {
    /**
     * When set, MultiLineLabel keeps its own bounds instead of copying the given rectangle.
     */
    protected boolean flagged;

    public FramedElement(ViewHost host) { super(host); }

    /** Returns the flag. */
    public boolean isFlagged() { return flagged; }
}
