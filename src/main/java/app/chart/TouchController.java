package app.chart;

import app.chart3d.ArgbColor;
import app.chart3d.Canvas2;
import app.chart3d.FillStyle;
import app.chart3d.LineCap;
import app.chart3d.LineStyle;
import app.chart3d.LineStyle2;
import java.util.Vector;

/** Drag-based zoom controller with an optional history of axis bounds. */
public class TouchController extends BoundedElement {
    /**
     * Gesture types a zoom can be bound to; DOUBLETAP is the default.
     */
    public static enum GestureType { DOUBLETAP, LONGPRESS }
    public static enum ZoomMode { INCHART, FULLCHART, INCHART_MULTI }

    private boolean enabled = true;
    private int touchSlop = 8;
    private ScaleMode scaleMode = ScaleMode.CATEGORY;
    private int scrollSteps = 1;
    private int dragLimit = 0;
    private int hitRadius = 16;
    protected int historyCount = 0;
    private ZoomMode mode = ZoomMode.INCHART;
    public double zoomLevel = 3;
    protected LineStyle selection;
    private FillStyle plot;
    protected boolean paused;
    protected Vector history;
    private boolean pending;
    private boolean recordHistory = false;
    private GestureType gesture = GestureType.DOUBLETAP;

    public TouchController(ViewHost host) { super(host); }

    /** Returns the active selection line style. */
    public LineStyle getSelection() {
        if (selection == null) {
            // The default selection pen is solid black with width 1, created on first use.
            selection = new LineStyle(host, ArgbColor.BLACK_ALIAS, false, 1, LineCap.DEFAULT, LineStyle2.SOLID);
        }
        return selection;
    }

    /** Pushes a snapshot of the current bounds into the history. */
    public Vector pushSnapshot() {
        PointData snap = new PointData();
        // The order is fixed as lower then upper bound for the left, right, top and bottom axes,
        // at indices 0 to 7. restoreSnapshot reads the same indices.
        snap.values = new double[] {
            host.getStyle().getLeftAxis().getLowerBound(), host.getStyle().getLeftAxis().getUpperBound(),
            host.getStyle().getRightAxis().getLowerBound(), host.getStyle().getRightAxis().getUpperBound(),
            host.getStyle().getTopAxis().getLowerBound(), host.getStyle().getTopAxis().getUpperBound(),
            host.getStyle().getBottomAxis().getLowerBound(), host.getStyle().getBottomAxis().getUpperBound()
        };
        // For extra axes, only the count and 2*count empty segment slots are allocated; their
        // bounds are not stored.
        if (host.getStyle().getExtraAxes().size() > 0) {
            snap.count = host.getStyle().getExtraAxes().size();
            snap.segments = new double[snap.count * 2][];
        }
        if (history == null) history = new Vector();
        history.add(snap);
        // historyCount moves in step with every add and remove on history.
        historyCount = historyCount + 1;
        return history;
    }

    /** Commits the drawn selection to the axis bounds. */
    protected void commitSelection() {
        // Normalizing first makes sure zoomTo receives start <= end on both axes.
        normalize();
        host.getStyle().zoomTo(startX, startY, endX, endY);
        // The snapshot is taken after zooming, so the top entry always holds the current bounds.
        if (recordHistory) pushSnapshot();
    }

    /** Draws the current selection box. */
    public void drawSelection() {
        Canvas2 g = host.getFormatSettings();
        // Before normalize, an end left of or above the start gives a negative width or height.
        Rect2 safe = new Rect2(startX, startY, endX - startX, endY - startY);
        if (host.getParent() != null) {
            // When the plot is visible, styles are applied but no rectangle is drawn.
            if (plot != null && plot.isVisible()) {
                plot.getType().apply();
                if (selection != null && selection.isEnabled()) {
                    selection.getColor().apply();
                }
            } else if (selection != null && selection.isEnabled()) {
                host.invalidate();
                g.setPen(getSelection());
                // The fill is hidden so only the outline draws, then it is turned back on for
                // later drawing.
                g.getFill().setVisible(false);
                g.drawRect(safe);
                g.getFill().setVisible(true);
            } else {
                host.invalidate();
                // With no enabled selection style, a new dotted black pen is built on every call.
                LineStyle dashed = new LineStyle(host, ArgbColor.BLACK_ALIAS, true, 1, LineCap.DEFAULT, LineStyle2.DOTTED);
                g.setPen(dashed);
                g.getFill().setVisible(false);
                g.drawRect(safe);
                g.getFill().setVisible(true);
            }
        }
    }

    /** Returns whether zooming is enabled. */
    public boolean isEnabled() { return enabled; }
    /** Returns the pending flag. */
    public boolean isPending() { return pending; }
    /** Returns the touch slop. */
    public int getTouchSlop() { return touchSlop; }
    /** Returns the active scale mode. */
    public ScaleMode getScaleMode() { return scaleMode; }
    /** Returns the hit test radius. */
    public int getHitRadius() { return hitRadius; }
    /** Returns the number of scroll steps. */
    public int getScrollSteps() { return scrollSteps; }
    /** Returns the active gesture type. */
    public GestureType getGesture() { return gesture; }
    /** Returns the active zoom mode. */
    public ZoomMode getMode() { return mode; }

    /** Pops the top snapshot from history. */
    public Vector popSnapshot() {
        // history must already exist. An empty history is left unchanged.
        if (history.size() > 0) {
            history.remove(history.size() - 1);
            historyCount = historyCount - 1;
        }
        return history;
    }

    /** Enables or disables zooming. */
    public void setEnabled(boolean on) { enabled = on; }
    /** Suspends or resumes zoom processing. */
    public void setSuspended(boolean on) {
        paused = on;
        // Resuming notifies the parent; suspending does not.
        if (host.getParent() != null && !paused) host.getParent().update(this);
    }

    /** Ends a zoom gesture, restoring the previous bounds when history is kept. */
    public void finishGesture() {
        // With two or more entries, the bounds before the latest zoom are restored and the top
        // entry is dropped. A single entry is just dropped before the refresh.
        if (recordHistory && history != null && history.size() > 1) {
            restoreSnapshot();
            popSnapshot();
        } else {
            if (recordHistory && history != null && history.size() == 1) {
                popSnapshot();
            }
            host.refresh();
        }
        // The controller always leaves the gesture resumed.
        setSuspended(false);
    }

    /** Restores the previous bounds snapshot. */
    public void restoreSnapshot() {
        // This needs at least two entries; size - 2 is the snapshot taken before the latest one.
        PointData prior = (PointData) history.get(history.size() - 2);
        host.getStyle().getLeftAxis().setBounds(prior.values[0], prior.values[1]);
        host.getStyle().getRightAxis().setBounds(prior.values[2], prior.values[3]);
        host.getStyle().getTopAxis().setBounds(prior.values[4], prior.values[5]);
        host.getStyle().getBottomAxis().setBounds(prior.values[6], prior.values[7]);
    }
}
