/*
 * Lays out and paints a chart plot, and turns pointer input into hit tests, zoom rectangles and
 * axis panning. drawOn swaps in a canvas and sets the full area, and renderChart then shrinks the
 * clip rectangle in stages: legend and edge views in adjustBounds, 3D depth in computeAxisRect,
 * and axis labels in computeBounds. After that it lays out each axis and paints. handleMouseDown
 * hit-tests and dispatches, dispatchMove grows the zoom band or pans the axes, and handleMouseUp
 * commits the zoom. Axis ranges are saved before the first pan or zoom and put back by refresh.
 * The snapshotTaken flag tells whether a saved snapshot is still pending.
 */
package app.chart;

import app.data.CursorResult;
import app.data.DataPoint;
import app.data.ItemList;
import app.data.MarkerStyle;
import app.data.PointQuery;
import app.data.TraceState;

import app.tools.AnnotationList;

import app.events.ChartComponent;
import app.events.ChartEvent;
import app.events.Channel;
import app.events.DeviceEvents;
import app.events.PointerEvent;

import app.io.Serializer;

import app.palette.Palette;

import app.text.TextUtil;

import app.animation.Animation;

import app.chart3d.Canvas2;
import app.chart3d.ColorStyle;
import app.chart3d.FillStyle;
import app.chart3d.IntPoint;
import app.chart3d.LabelStyle;
import app.chart3d.ProjectionRenderer;
import app.chart3d.TextStyle;

import app.layout.CellFormatter;
import app.layout.LegendLayout;

import app.util.Handler2;
import app.util.MathUtil;

import axis.AxisCollection;
import axis.AxisSnapshot;
import axis.LabelFormat;
import axis.NumericAxis;
import axis.RangeOptions;
import axis.SmoothLine;

import android.graphics.Point;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class Chart extends BaseElement implements ViewHost, Serializable, Cloneable {

    /**
     * Read only by isDirty, which negates it and also reports true while the animation is playing.
     */
    protected transient boolean dirty;

    /**
     * Extra depth step count. resetNegativeSteps sets it to 0, or to -1 when labels are shown
     * while isAnimated holds. computeStep multiplies the depth by max(1, seriesOffset + 1), so
     * both values give a factor of 1. measureWidth adds it to the end position of smooth preview
     * axes.
     */
    protected transient int seriesOffset;

    /**
     * Transient, so it is null after deserialization. getPendingTasks creates it on first use
     * instead of reading the field directly.
     */
    private transient Channel pendingTasks;

    /**
     * Pan settings. getDrag creates them on demand, but dispatchMove and handleMouseUp read the
     * field directly and skip it when it is null.
     */
    private PlotSettings drag;

    /**
     * Zoom controller. getZoomState creates it on demand. dispatchMove and handleMouseDown test
     * the field for null, while setPointsFromAreas relies on an earlier getZoomState call.
     */
    protected TouchController touch;

    /**
     * Axis ranges saved by createSnapshot before the first pan or zoom. It is meaningful only
     * while snapshotTaken is false.
     */
    private transient AxisSnapshot snapshot;

    /**
     * Recomputed on every render by updateWrapFlag. It is reset to false first, so a stale true
     * never carries over.
     */
    protected boolean labelsRotated;
    protected StyleConfig properties;

    /**
     * Set true by initialize. drawOn clears it for the duration of a paint and restores the saved
     * value in its finally block. updateLayout selects the canvas only while it is true.
     */
    private transient boolean updating;

    /**
     * While true, dispatchMove and handleMouseDown do nothing. handleMouseUp always clears it, and
     * handleMouseDown clears it on exit.
     */
    public boolean locked;

    /**
     * Set when a mouse-down was consumed by the legend, a callback or a drag start. While it is
     * false, handleMouseDown goes on to start a drag and to paint the overlay.
     */
    public transient boolean changed;

    public LineDash cursor;

    /**
     * Canvas that layout queries such as isFlatAt and isInteractive project through. drawOn swaps
     * it for the canvas being painted and restores the previous one afterwards.
     */
    protected transient Canvas2 graphics;

    protected transient ColorStyle colorStyle;

    private PaddedLayout grid;

    private transient Serializer serializer;

    private transient Palette palette;

    private Animation animation;

    private AltView leftAxis;
    private AltView rightAxis;

    private ResettableView bottomAxis;
    private ResettableView topAxis;

    private Borders axisSet;

    /**
     * Optional renderer that receives callbacks. Most paths check it for null, but animateStep and
     * setGraphics call it without a check.
     */
    protected transient PlotRenderer parent;

    protected ItemList items;
    private AnnotationList annotations;

    /**
     * Builds a chart with no parent renderer and no cursor.
     */
    public Chart() {
        this(null, null);
    }

    public Chart(PlotRenderer plotRenderer) {
        this(plotRenderer, null);
    }

    /**
     * initDefaults builds every part, then initialize attaches them. The parent is assigned only
     * after initialize, so the getParent branch inside initialize sees null during construction.
     */
    public Chart(PlotRenderer plotRenderer, LineDash line) {
        super(null);
        initDefaults();
        initialize();

        this.parent = plotRenderer;
        this.cursor = line;
    }

    @Override
    public AltView getAltComponent() {
        return leftAxis;
    }

    /**
     * This setter and the ones below store the part and attach it to this chart, so that its later
     * callbacks reach this instance. A null argument fails at the attach call.
     */
    public void setLeftAxis(AltView leftAxis) {
        this.leftAxis = leftAxis;
        leftAxis.attach(this);
    }

    public void setTopAxis(ResettableView topAxis) {
        this.topAxis = topAxis;
        topAxis.attach(this);
    }

    public void setBottomAxis(ResettableView bottomAxis) {
        this.bottomAxis = bottomAxis;
        bottomAxis.attach(this);
    }

    public void setRightAxis(AltView rightAxis) {
        this.rightAxis = rightAxis;
        rightAxis.attach(this);
    }

    public void setAxisSet(Borders axisSet) {
        this.axisSet = axisSet;
        axisSet.attach(this);
    }

    /**
     * Unlike the setters above, it stores the zoom controller without attaching it.
     */
    public void setZoom(TouchController zoom) {
        this.touch = zoom;
    }

    public void setDrag(PlotSettings drag) {
        this.drag = drag;
    }

    public void setParent(PlotRenderer parent) {
        this.parent = parent;
    }

    public void setSeriesList(AxisCollection seriesList) {
        this.seriesList = seriesList;
        seriesList.attach(this);
    }

    public void setStyleModel(LegendLayout dataSet) {
        this.dataSet = dataSet;
        dataSet.attach(this);
    }

    public void setSeriesOptions(SeriesOptions walls) {
        this.walls = walls;
        walls.attach(this);
    }

    public void setDefaultLayout(PaddedLayout grid) {
        this.grid = grid;
        grid.attach(this);
    }

    public void setAnimationState(Animation animation) {
        this.animation = animation;
        animation.attach(this);
    }

    @Override
    public LegendLayout getStyleModel() {
        return dataSet;
    }

    @Override
    public Canvas2 getFormatSettings() {
        return graphics;
    }

    @Override
    public PaddedLayout getDefaultLayout() {
        return grid;
    }

    @Override
    public void setColorStyle(ColorStyle style) {
        this.colorStyle = style;
    }

    /**
     * Ignores both arguments and always returns an empty string.
     */
    @Override
    public String formatDate(DataPoint date, int labelStyle) {
        return "";
    }

    public boolean isUpdating() {
        return updating;
    }

    @Override
    public AxisCollection getStyle() {
        return seriesList;
    }

    public Serializer getSerializer() {
        return serializer;
    }

    /**
     * Returns false when either the axis collection or the given axis is hidden. For a visible
     * preview axis, the answer is properties.isAnimated(). Otherwise, with an empty item list, a
     * visible axis counts as supported.
     */
    @Override
    public boolean isSupported(NumericAxis primaryAxis) {
        boolean supported;
        if (seriesList.isVisible() && primaryAxis.isVisible()) {
            supported = true;
        }
        else {
            supported = false;
        }
        if (supported) {
            if (primaryAxis.isPreview) {
                return properties.isAnimated();
            }
            if (items.size() > 0) {
                items.check(0);
                throw null;
            }
        }

        return supported;
    }

    public ResettableView getBottomAxis() {
        return bottomAxis;
    }

    /**
     * Runs the index or offset lookup for its side effects only. The result is always an empty
     * string.
     */
    @Override
    public String formatValue(int value, boolean flag) {
        if (flag) {
            getDateForIndex(value);
        }
        else {
            getDateOffset(value, false);
        }

        return "";
    }

    public Palette getPalette() {
        return palette;
    }

    @Override
    public DataPoint getDateOffset(int seriesIndex, boolean flag) {
        if (items.size() > 0) {
            items.check(0);
            throw null;
        }
        return null;
    }

    public Channel getPendingTasks() {
        if (pendingTasks == null) {
            pendingTasks = new Channel();
        }
        return pendingTasks;
    }

    /**
     * Projects the clip corners at depth n and returns true when their triangle is not
     * counter-clockwise. adjustBounds uses it with scratchB to decide whether to paint the top
     * wall.
     */
    @Override
    public boolean isFlatAt(int n) {
        return !ProjectionRenderer.isTriangleCounterClockwise(graphics.getCorners(clip, n));
    }

    /**
     * Creates the pan settings lazily, so callers of this getter never receive null.
     */
    public PlotSettings getDrag() {
        if (drag == null) {
            drag = new PlotSettings(this);
        }
        return drag;
    }

    public Animation getAnimationState() {
        return animation;
    }

    public ItemList getItems() {
        return items;
    }

    /**
     * Clamps the rectangle in place to the chart bounds and centres the canvas offset on it. Left
     * and top edges are pulled up to bounds.x and bounds.y. A right edge left of bounds.x gives
     * width 1, and one exactly at bounds.x gives the full bounds width; the same rules apply
     * vertically.
     */
    @Override
    public Rect2 clipToBounds(Rect2 rectangle) {
        if (rectangle.x < this.bounds.x) {
            rectangle.x = this.bounds.x;
        }
        if (rectangle.y < this.bounds.y) {
            rectangle.y = this.bounds.y;
        }
        if (rectangle.getRight() < this.bounds.x) {
            rectangle.width = 1;
        }
        else if (rectangle.getRight() == this.bounds.x) {
            rectangle.width = this.bounds.width;
        }

        if (rectangle.getBottom() < this.bounds.y) {
            rectangle.height = 1;
        }
        else if (rectangle.getBottom() == this.bounds.y) {
            rectangle.height = this.bounds.height;
        }

        // Integer midpoint. For example, x 100 and right 301 give an offset of 200.
        graphics.setOffsetX((rectangle.x + rectangle.getRight()) / 2);
        graphics.setOffsetY((rectangle.y + rectangle.getBottom()) / 2);

        return rectangle;
    }

    public ResettableView getTopAxis() {
        return topAxis;
    }

    public AltView getRightAxis() {
        return rightAxis;
    }

    /**
     * Ignores the given style and re-applies the canvas data model as its extra setting.
     */
    @Override
    public void refreshStyle(TextStyle text_style) {
        if (graphics != null) {
            graphics.setExtra(graphics.getDataModel());
        }
    }

    public AnnotationList getAnnotations() {
        return annotations;
    }

    /**
     * Creates the zoom controller on first use. setPointsFromAreas depends on this having run
     * before it reads the touch field.
     */
    public TouchController getZoomState() {
        if (touch == null) {
            touch = new TouchController(this);
        }
        return touch;
    }

    /**
     * Starts from the legend's own label. When a parent exists, its legend resolver may rewrite
     * the label using the legend's display mode and the index.
     */
    @Override
    public String getLabelAt(int i) {
        String labelAt = dataSet.getLabel(i);
        if (parent != null) {
            CellFormatter legendResolver = parent.getLegendResolver();

            LegendLayout style = dataSet;

            labelAt =
                    legendResolver.formatText(style,
                            (style.displayMode),
                            i,
                            labelAt);
        }

        return labelAt;
    }

    /**
     * Renders in a fixed order, each stage narrowing clip for the next. It measures the legend and
     * edge views, sets depth flags, reserves 3D depth, trims for axis labels, lays out the axes
     * and paints. A second adjustBounds pass then paints the legend, edge views and walls into the
     * final rectangle.
     */
    protected void renderChart(Canvas2 canvas) {
        rendered = true;

        clearLegendCache();

        Rect2 original = clip;
        // Measuring pass: the legend and edge views reserve their space here without being
        // painted.
        clip = adjustBounds(canvas, original, true /* measure */);

        Handler2.handle(canvas, bounds);

        // Both must run before computeAxisRect. computeStep, called inside it, reads seriesOffset,
        // which resetNegativeSteps sets.
        updateWrapFlag();
        resetNegativeSteps();

        // Starts again from the saved original rectangle rather than the measured one, and its
        // result replaces clip.
        clip = computeAxisRect(original);

        computeBounds();
        // This local shadows the bounds field. It holds the plot rectangle after label trimming
        // and is passed to the painting steps below.
        Rect2 bounds = clip;
        flushPending();

        layoutAllSeries();
        canvas.layoutItem(properties.scratchB, this.clip);

        paintWithLegend(canvas, bounds);

        // Painting pass: draws the legend and edge views around the plot and, in 3D, the walls.
        adjustBounds(canvas, bounds, false /* not measure */);

        Handler2.handle(canvas, this.bounds);

        fireEvent(new ChartEvent(this, 54874550, 1));
    }

    /**
     * Four reusable projection points, filled by initialize. checkPlotVisible writes the first
     * three on each call, so it is not reentrant.
     */
    private IntPoint[] anchors = new IntPoint[4];

    /**
     * Tries targets in priority order and returns the first hit. The legend comes first and yields
     * SQUARE with the entry index. Next come the five fixed axes and then the custom axes,
     * yielding TRIANGLE with the axis. After those, the left, right, bottom and top views yield
     * PLUS, STAR, CROSS and DASH. The plot area yields DOT, and anything else stays CIRCLE.
     */
    HitResult hitTest(IntPoint point, boolean flag) {
        HitResult result = new HitResult();
        // The index is assigned even when no entry is found, leaving it at -1, so callers read it
        // only for a SQUARE result.
        if (getStyleModel().isEnabled() && (result.index = getStyleModel().findEntryAtPoint(point)) != -1) {
            result.kind = MarkerShape.SQUARE;
            return result;
        }

        int index = getItems().size() - 1;
        if (index >= 0) {
            getItems().check(index);
            if (parent != null) {
                parent.onItemsChanged();
            }
            throw null;
        }

        // Fixed axes are looked up by index 0 to 4 and are checked before custom axes. A fixed
        // axis therefore wins where the two overlap.
        for (int i = 0; i < 5; i++) {
            result = hitSeries(seriesList.getAxis(i), point, result);
            if (result.kind == MarkerShape.TRIANGLE) {
                return result;
            }
        }

        // hitSeries mutates and returns the same result object, so a miss leaves kind at CIRCLE
        // for the view checks below.
        for (int i = 0; i < seriesList.getAxes().size(); i++) {
            result = hitSeries(seriesList.getAxes().get(i), point, result);
            if (result.kind == MarkerShape.TRIANGLE) {
                return result;
            }
        }

        if (getAltComponent().containsPoint(point)) {
            result.kind = MarkerShape.PLUS;
        }
        else if (getRightAxis().containsPoint(point)) {
            result.kind = MarkerShape.STAR;
        }
        else if (getBottomAxis().containsPoint(point)) {
            result.kind = MarkerShape.CROSS;
        }
        else if (getTopAxis().containsPoint(point)) {
            result.kind = MarkerShape.DASH;
        }
        else {
            // The plot area counts as a hit only when the chart reports at least one column.
            if (clip.contains(point) &&
                    getColumnCount() > 0) {
                result.kind = MarkerShape.DOT;
            }
        }

        return result;
    }

    @Override
    public int getColumnCount() {
        if (items.size() > 0) {
            items.check(0);
            throw null;
        }
        return 0;
    }

    /**
     * Chooses which sides receive the axis paddings. A reversed axis puts lower and upper padding
     * at bottom and top; otherwise they go at left and right. For a non-reversed axis with lower 5
     * and upper 8, this gives left 5, right 8, top 0 and bottom 0.
     */
    private void layoutBar(NumericAxis series) {
        new TraceState();

        if (items.size() > 0) {
            items.check(0);
            throw null;
        }

        int from_left;
        int from_top;
        int from_right;
        int from_bottom;
        // Only one pair of sides is non-zero. The other pair stays 0 so that the axis is not
        // offset across its length.
        if (series.isReversed()) {
            from_top = series.getUpperPadding();
            from_bottom = series.getLowerPadding();
            from_left = 0;
            from_right = 0;
        }
        else {
            from_left = series.getLowerPadding();
            from_right = series.getUpperPadding();
            from_top = 0;
            from_bottom = 0;
        }

        layoutSeries(series,
                from_top,
                from_left,
                from_bottom,
                from_right);
    }

    private void layoutAllSeries() {
        for (int i = 0; i < seriesList.getAxisCount(); i++) {
            NumericAxis nextAxis = seriesList.getAxis(i);
            layoutBar(nextAxis);
        }
    }

    /**
     * Packs top/bottom into from_point and right/left into to_point. It adds the paddings again
     * through offsetPoint and then the priority through shiftPoint. With the example from
     * layoutBar (not inverted, priority 0), to_point (8,5) becomes (16,10), and setRange receives
     * top 0, left 10, bottom 0, right 16.
     */
    private void layoutSeries(NumericAxis axis, int from_top, int from_left, int from_bottom, int from_right) {
        boolean hasPadding = !(axis.getUpperPadding() == 0 && axis.getLowerPadding() == 0);
        boolean hasPriority = (axis.priority > 0);

        // Argument order (top, left, bottom, right) follows the parameters. setRange below unpacks
        // the two points back into that same order.
        IntPoint from_point = new IntPoint(from_top, from_bottom);
        IntPoint to_point = new IntPoint(from_right, from_left);

        if (hasPadding) {
            if (axis.isReversed()) {
                from_point = offsetPoint(axis, from_point.x, from_point.y);
            }
            else {
                to_point = offsetPoint(axis, to_point.x, to_point.y);
            }
        }

        if (hasPriority) {
            if (axis.isReversed()) {
                this.shiftPoint(axis, from_point);
            }
            else {
                shiftPoint(axis, to_point);
            }
        }

        axis.setRange(from_point.x, to_point.y, from_point.y, to_point.x);
        axis.updateLayout();

        // The label offset is recomputed only after updateLayout, because the tick span it reads
        // depends on the new range.
        if (hasPadding) {
            axis.setCurrentOffset(axis.shiftBy(axis.getTickSettings().getSpan(), axis.computeLabelLength()));
        }
    }

    /**
     * Returns a new point and leaves the inputs alone. Inverted axes add lower padding to x and
     * upper to y; others do the reverse.
     */
    private IntPoint offsetPoint(NumericAxis axis, int from_left, int from_top) {
        int temp_x, temp_y;
        if (axis.isInverted()) {
            temp_x = from_left + axis.getLowerPadding();
            temp_y = from_top + axis.getUpperPadding();
        }
        else {
            temp_x = from_left + axis.getUpperPadding();
            temp_y = from_top + axis.getLowerPadding();
        }

        return new IntPoint(temp_x, temp_y);
    }

    /**
     * Mutates the given point in place: the priority goes to x for inverted axes and to y
     * otherwise.
     */
    protected void shiftPoint(NumericAxis axis, IntPoint out_point2) {
        if (axis.isInverted()) {
            out_point2.x += axis.priority;
        }
        else {
            out_point2.y += axis.priority;
        }
    }

    /**
     * Pans one axis by the value distance between two pixel positions. If pixel 100 maps to value
     * 100 and pixel 120 to 120, the increment is -20 and both bounds drop by 20. The data
     * therefore follows the pointer.
     */
    private void shiftSeries(NumericAxis axis, int from, int to) {
        double increment = axis.pixelToValue(from) - axis.pixelToValue(to);

        Metrics metrics = new Metrics();
        metrics.offsetX = axis.getLowerBound() + increment;
        metrics.offsetY = axis.getUpperBound() + increment;
        // Without a parent the axis does not move. The parent may rewrite the proposed minimum in
        // offsetX and maximum in offsetY, and the new bounds are applied only if it leaves enabled
        // set.
        if (parent != null) {
            parent.renderSeries(axis, increment, metrics);

            if (metrics.enabled) {
                axis.setBounds(metrics.offsetX, metrics.offsetY);
            }
        }
    }

    /**
     * Lets a supported axis lay out its labels inside clip. The wall axis of the axis owner uses
     * the false layout flag and every other axis uses true. The result is intersected with the
     * incoming rectangle before replacing it, and unsupported axes leave clip unchanged.
     */
    private Rect2 applySeriesBounds(NumericAxis yAxis, Rect2 clip) {
        if (isSupported(yAxis)) {
            Rect2 laidOut;
            if (yAxis != yAxis.getOwner().getStyle().getWallAxis()) {
                laidOut = yAxis.layoutLabels(clip, true);
            }
            else {
                laidOut = yAxis.layoutLabels(clip, false);
            }

            laidOut.intersect(clip);
            clip = laidOut;
        }
        return clip;
    }

    /**
     * Inverse of saveSeriesState. The three flags go back through setAutoRange, setAutoLabel and
     * setAutoMax.
     */
    private static void restoreSeriesState(NumericAxis axis,
                                           RangeOptions state) {

        axis.setAutoRange(state.enabled);
        axis.setAutoLabel(state.inverted);
        axis.setAutoMax(state.logScale);

        // Runs after the flags are restored, so isMinAutomatic reflects the saved state. Explicit
        // bounds are reapplied only for axes that were not automatic.
        if (!axis.isMinAutomatic()) {
            axis.setBounds(state.min, state.max);
        }
    }

    /**
     * Shrinks the plot rectangle for each axis' labels, in the fixed order left, top, right,
     * bottom, depth, wall and then the custom axes. Each axis lays out inside what the previous
     * ones left, so reordering changes which labels get space first.
     */
    private void computeBounds() {
        Rect2 clip = this.clip;
        seriesList.resetAxes();
        seriesList.updateAxes();
        Rect2 clip2 = applySeriesBounds(seriesList.getLeftAxis(), clip);
        Rect2 clip3 = applySeriesBounds(seriesList.getTopAxis(), clip2);
        Rect2 clip4 = applySeriesBounds(seriesList.getRightAxis(), clip3);
        Rect2 clip5 = applySeriesBounds(seriesList.getBottomAxis(), clip4);
        Rect2 clip6 = applySeriesBounds(seriesList.getDepthAxis(), clip5);
        Rect2 clip7 = applySeriesBounds(seriesList.getWallAxis(), clip6);
        for (int i = 0; i < seriesList.getAxes().size(); i++) {
            NumericAxis series = seriesList.getAxes().get(i);
            if (isSupported(series)) {
                Rect2 laidOut = series.layoutLabels(clip7, false);
                laidOut.intersect(clip7);
                clip7 = laidOut;
            }
        }

        // Clamps the trimmed rectangle into the chart bounds and centres the canvas offset before
        // it becomes the plot rectangle.
        clip = clipToBounds(clip7);

        this.clip = clip;
        // Updated a second time so the axes see the final clip rather than the rectangle from the
        // start of this method.
        seriesList.updateAxes();
    }

    private boolean hasLegend() {
        if (items.size() > 0) {
            items.check(0);
            throw null;
        }
        return false;
    }

    protected void fireEvent(ChartEvent event) {
        if (annotations.size() > 0) {
            annotations.get(0);
            throw null;
        }
    }

    /**
     * Borders are drawn first. isPaintFirst then chooses whether axes go under the series content
     * or on top of it.
     */
    private void paintWithLegend(Canvas2 canvas, Rect2 plot_bounds) {
        drawAnnotations(canvas, plot_bounds);

        if (seriesList.isPaintFirst()) {
            seriesList.drawAxes(canvas);
        }

        paintContent(canvas);

        if (!seriesList.isPaintFirst()) {
            seriesList.drawAxes(canvas);
        }
    }

    /**
     * Brackets the content paint with two chart events and with the parent's onDetach and reset
     * callbacks.
     */
    private void paintContent(Canvas2 canvas) {
        fireEvent(new ChartEvent(this, 54874549, 3));

        if (parent != null) {
            parent.onDetach();
        }

        // Saved so it can be put back after drawing in the non-inverted depth order.
        LabelStyle old_label_style = canvas.getLabelStyle();

        if (seriesList.getDepthAxis().isInverted()) {
            int index = items.size() - 1;
            if (index >= 0) {
                items.check(index);
                throw null;
            }
            int last = items.size() - 1;
            if (last >= 0) {
                items.check(last);
                throw null;
            }
        }
        else {
            if (items.size() > 0) {
                items.check(0);
                throw null;
            }
            if (items.size() > 0) {
                items.check(0);
                throw null;
            }
            canvas.setLabelStyle(old_label_style);
        }

        fireEvent(new ChartEvent(this, 54874550, 3));

        if (parent != null) {
            parent.reset();
        }
    }

    /**
     * Draws the borders only when items exist and the border set is decorated.
     */
    private void drawAnnotations(Canvas2 canvas, Rect2 bounds) {
        if (items.hasItems() && axisSet.isDecorated()) {
            axisSet.drawBorders(canvas, bounds);
        }
    }

    /**
     * Measures multi-line text split on TextUtil.SEPARATOR: height is the line count and width is
     * the widest line. Without a separator, the whole text is one line. For "a", separator, "b",
     * the first segment is measured with its separator, giving height 1; the trailing "b" then
     * raises the height to 2.
     */
    @Override
    public Dimensions findField(String text) {
        Dimensions intrinsicSize = new Dimensions();

        int separatorIndex = text.indexOf(TextUtil.SEPARATOR);
        if (separatorIndex == -1) {
            intrinsicSize.height = 1;
            intrinsicSize.width = graphics.getIndexByName(text);
            return intrinsicSize;
        }

        TextMetrics layout = new TextMetrics();
        int width = 0;

        // Each pass measures the text up to and including the next separator, then drops that
        // prefix.
        while (separatorIndex != -1) {
            int startIndex = separatorIndex + 1;

            layout = measureLabel(layout, text.substring(0, startIndex));
            width = layout.width;

            text = text.substring(startIndex);

            separatorIndex = text.indexOf(TextUtil.SEPARATOR);
        }

        intrinsicSize.height = layout.count;
        intrinsicSize.width = layout.width;

        // A trailing separator leaves empty text, so it adds no line. Any remaining text counts as
        // the last line.
        if (text.length() != 0) {
            intrinsicSize.height++;
            intrinsicSize.width = Math.max(width, graphics.getIndexByName(text));
        }
        return intrinsicSize;
    }

    /**
     * Sets labelsRotated only while isAnimated holds. With the grid shown, it is true for a tilt
     * above 90; otherwise it is true for an arc end whose remainder mod 360 is under 180.
     */
    private void updateWrapFlag() {
        labelsRotated = false;
        StyleConfig style = getContext();
        if (style.isAnimated()) {
            if (style.isShowGrid()) {
                if (style.getTiltAngle() > 90) {
                    labelsRotated = true;
                }
            }
            else if (style.getArcEnd() % 360 < 180) {
                labelsRotated = true;
            }
        }
    }

    /**
     * Mutates and returns the same object, so the caller's running width is a maximum over all
     * lines so far.
     */
    private TextMetrics measureLabel(TextMetrics layout, String str) {
        layout.width = Math.max(layout.width, getFormatSettings().getIndexByName(str));
        layout.count++;
        return layout;
    }

    /**
     * Outcome of hitTest. The kind stays CIRCLE when nothing was hit.
     */
    static final class HitResult {
        public MarkerShape kind = MarkerShape.CIRCLE;

        public NumericAxis series = null;

        /**
         * Legend entry index, meaningful only when kind is SQUARE.
         */
        public int index = -1;
    }

    /**
     * Running result of findField: widest measured line and number of lines.
     */
    static final class TextMetrics {
        int width;
        int count;
    }

    @Override
    public int getSpacing() {
        return this.bounds.width;
    }

    @Override
    public int getChartHeight() {
        return this.bounds.height;
    }

    @Override
    public int getChartRight() {
        return this.bounds.getRight();
    }

    @Override
    public Rect2 getChartRect() {
        return clip;
    }

    /**
     * Must run before computeStep. Showing labels while isAnimated holds sets seriesOffset to -1,
     * which computeStep still treats as a multiplier of 1.
     */
    private void resetNegativeSteps() {
        seriesOffset = 0;
        if (properties.isShowLabels() && properties.isAnimated()) {
            seriesOffset = -1;
            if (items.size() > 0) {
                items.check(0);
                throw null;
            }
        }

        if (!seriesList.getDepthAxis().isInverted() && items.size() > 0) {
            items.check(0);
            throw null;
        }
    }

    private void clearLegendCache() {
        if (items.size() > 0) {
            items.check(0);
            throw null;
        }
    }

    /**
     * Moves each bound a fraction 1/zoomLevel of the way toward its target. With zoomLevel 4, a
     * lower bound of 0 heading to 10 becomes 2.5, and an upper bound of 100 heading to 50 becomes
     * 87.5.
     */
    private void moveSeriesPosition(NumericAxis series, double value1, double value2) {
        series.setBounds(series.getLowerBound() + (value1 - series.getLowerBound()) / getZoomState().zoomLevel,
                series.getUpperBound() - (series.getUpperBound() - value2) / getZoomState().zoomLevel);
    }

    /**
     * Runs touchSlop minus one easing steps, each shrinking the remaining gap by 1/zoomLevel. With
     * zoomLevel 4, a gap of 10 goes to 7.5, then to 5.625. The pairs map to top (1,2), bottom
     * (3,4), left (5,6) and right (7,8). The parent must be set when there is more than one step.
     */
    private void animateStep(double value1, double value2, double value3, double value4, double value5, double value6, double value7, double value8) {
        for (int i = 1; i < getZoomState().getTouchSlop(); i++) {
            moveSeriesPosition(seriesList.getLeftAxis(), value5, value6);
            moveSeriesPosition(seriesList.getRightAxis(), value7, value8);
            moveSeriesPosition(seriesList.getTopAxis(), value1, value2);
            moveSeriesPosition(seriesList.getBottomAxis(), value3, value4);
            parent.measure();
        }
    }

    /**
     * Deep-copies by writing this chart through its serializer codec into a byte buffer and
     * reading the bytes back through a fresh chart's palette codec. I/O or class errors are
     * printed, and if reading fails the fresh default chart is returned.
     */
    @Override
    public Object clone() {
        Chart chart = new Chart();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            this.getSerializer().getCodec().write(byteArrayOutputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        ByteArrayInputStream inputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        try {
            chart = chart.getPalette().getCodec().read(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return chart;
    }

    /**
     * Captures the four main axes and then each custom axis by position. The depth and wall axes
     * are not included.
     */
    protected AxisSnapshot createSnapshot() {
        AxisSnapshot snapshot = new AxisSnapshot();
        snapshot.topState = saveSeriesState(seriesList.getTopAxis());
        snapshot.bottomState = saveSeriesState(seriesList.getBottomAxis());
        snapshot.leftState = saveSeriesState(seriesList.getLeftAxis());
        snapshot.rightState = saveSeriesState(seriesList.getRightAxis());
        // restoreSnapshotData reads these entries by the same index, so the custom axis list must
        // keep its size between snapshot and restore.
        snapshot.seriesStates = new RangeOptions[seriesList.getAxes().size()];
        for (int i = 0; i < snapshot.seriesStates.length; i++) {
            snapshot.seriesStates[i] = saveSeriesState(seriesList.getAxes().get(i));
        }

        return snapshot;
    }

    /**
     * Records the three automatic flags and both bounds in the RangeOptions fields that
     * restoreSeriesState reads back.
     */
    private static RangeOptions saveSeriesState(NumericAxis axis) {
        RangeOptions state = new RangeOptions();
        state.enabled = axis.isMinAutomatic();
        state.inverted = axis.isLabelAutomatic();
        state.logScale = axis.isMaxAutomatic();
        state.min = axis.getLowerBound();
        state.max = axis.getUpperBound();
        return state;
    }

    @Override
    public PlotRenderer getParent() {
        return parent;
    }

    @Override
    public int getRowCount() {
        return bounds.getCenterY();
    }

    protected AxisCollection seriesList;
    protected LegendLayout dataSet;

    protected SeriesOptions walls;

    /**
     * True means no pan or zoom snapshot is pending. The first change saves one and clears it;
     * refresh restores the snapshot and sets it again.
     */
    protected transient boolean snapshotTaken;

    protected transient int stepX;
    protected transient int stepY;

    /**
     * Current plot rectangle. Layout stages replace it in turn, and hit tests, clamping and
     * projections read it.
     */
    protected Rect2 clip = new Rect2();

    /**
     * When scrolling is on, drawOn keeps the plot rectangle here and reapplies it after layout so
     * the plot does not move.
     */
    private Rect2 tmpBounds = new Rect2();

    private boolean scrollEnabled = false;

    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    private boolean loaded = false;

    /**
     * Full drawing area set by drawOn. clipToBounds clamps to it, and computeStep scales depth by
     * its width.
     */
    protected Rect2 bounds = new Rect2();

    public boolean enabled = true;
    public boolean animated = true;

    public boolean rendered = true;

    /**
     * Reports true when the flag is unset or while the animation is playing.
     */
    @Override
    public boolean isDirty() {
        return !dirty || getAnimationState().isPlaying();
    }

    /**
     * Fills any missing part through initFields, attaches every part to this chart and resets the
     * state flags. It returns this.
     */
    protected Object initialize() {
        initFields();
        properties.attach(this);
        grid.attach(this);
        dataSet.attach(this);
        leftAxis.attach(this);
        rightAxis.attach(this);
        bottomAxis.attach(this);
        topAxis.attach(this);
        axisSet.attach(this);
        seriesList.attach(this);
        walls.attach(this);
        serializer.attach(this);
        palette.attach(this);
        animation.attach(this);

        items.attach(this);
        annotations.attach(this);

        // A new chart starts in updating mode with no pending axis snapshot.
        this.updating = true;
        this.snapshotTaken = true;

        this.seriesOffset = 0;
        if (getParent() != null) {
            getParent().getCursorStyle();
        }

        // The anchors array exists from field initialisation, but its slots are filled only here.
        anchors[0] = new IntPoint();
        anchors[1] = new IntPoint();
        anchors[2] = new IntPoint();
        anchors[3] = new IntPoint();
        return this;
    }

    /**
     * Creates every part unconditionally. The initFields call that follows in initialize therefore
     * finds them all present during construction.
     */
    private void initDefaults() {
        attach(this);
        items = new ItemList(this);

        annotations = new AnnotationList(this);

        properties = new StyleConfig(this);
        grid = new PaddedLayout(this);
        dataSet = new LegendLayout(this);

        leftAxis = new AltView(this);
        leftAxis.text = TextUtil.formatName("TeeChart");
        leftAxis.setText(leftAxis.text);

        rightAxis = new AltView(this);

        bottomAxis = new ResettableView(this);
        topAxis = new ResettableView(this);

        axisSet = new Borders(this);

        seriesList = new AxisCollection(this);
        walls = new SeriesOptions(this);

        serializer = new Serializer(this);
        palette = new Palette(this);
        animation = new Animation(this);
    }

    /**
     * Creates only parts that are still null, so parts already set are kept.
     */
    private void initFields() {
        attach(this);
        if (items == null) {
            items = new ItemList(this);
        }

        if (annotations == null) {
            annotations = new AnnotationList(this);
        }

        if (properties == null) {
            properties = new StyleConfig(this);
        }

        if (grid == null) {
            grid = new PaddedLayout(this);
        }
        if (dataSet == null) {
            dataSet = new LegendLayout(this);
        }
        if (leftAxis == null) {
            leftAxis = new AltView(this);
            leftAxis.text = TextUtil.formatName("TeeChart");
            leftAxis.setText(leftAxis.text);
        }

        if (rightAxis == null) {
            rightAxis = new AltView(this);
        }
        if (bottomAxis == null) {
            bottomAxis = new ResettableView(this);
        }
        if (topAxis == null) {
            topAxis = new ResettableView(this);
        }

        if (axisSet == null) {
            axisSet = new Borders(this);
        }

        if (seriesList == null) {
            seriesList = new AxisCollection(this);
        }

        if (walls == null) {
            walls = new SeriesOptions(this);
        }

        if (serializer == null) {
            serializer = new Serializer(this);
        }
        if (palette == null) {
            palette = new Palette(this);
        }

        if (animation == null) {
            animation = new Animation(this);
        }
    }

    @Override
    public SeriesOptions getSeriesOptions() {
        return walls;
    }

    @Override
    public Borders getAxisSet() {
        return axisSet;
    }

    /**
     * The measuring pass reserves space without painting. When a non-collapsing legend has
     * content, a horizontal legend takes its space before the edge views and a vertical one after
     * them. The painting pass handles an auto-collapsing legend and then the edge views, passing
     * true to applyAxisMargins where the measuring pass passes false.
     */
    private Rect2 adjustBounds(Canvas2 canvas, Rect2 newClip, boolean isMeasuring) {
        if (isMeasuring) {
            if (!dataSet.isAutoCollapse() && hasLegendItems()) {
                if (dataSet.isHorizontal()) {
                    newClip = applyScroll(canvas, newClip);
                    newClip = applyAxisMargins(canvas, newClip, false);
                }
                else {
                    newClip = applyAxisMargins(canvas, newClip, false);
                    newClip = applyScroll(canvas, newClip);
                }
            }
            else {
                newClip = applyAxisMargins(canvas, newClip, false);
            }
        }
        else {
            if (dataSet.isAutoCollapse() && hasLegendItems()) {
                newClip = applyScroll(canvas, newClip);
            }

            newClip = applyAxisMargins(canvas, newClip, true);
        }

        // Walls are drawn only in the painting pass, while isAnimated holds and markers are on.
        // The right wall depends on isInteractive, the left on hasData, and the top on isFlatAt at
        // the current depth.
        if (!isMeasuring && hasLegend() && getContext().isAnimated() && axisSet.isMarkersOn()) {
            if (isInteractive()) {
                if (axisSet.getRightLine().isVisible()) {
                    axisSet.getRightLine().paint(canvas, newClip);
                }

                refreshSeries(seriesList.getRightAxis());
            }

            if (hasData()) {
                if (axisSet.getLeftLine().isVisible()) {
                    axisSet.getLeftLine().paint(canvas, newClip);
                }

                refreshSeries(seriesList.getLeftAxis());
            }

            if (isFlatAt(properties.scratchB)) {
                updateSeriesCount(seriesList.getTopAxis());
                updateSeriesCount(seriesList.getBottomAxis());

                if (axisSet.getTopLine().isVisible()) {
                    axisSet.getTopLine().paint(canvas, newClip);
                }
            }
        }
        return newClip;
    }

    /**
     * Turns showTicks on just for the setGridVisible call and leaves it false afterwards.
     * Unsupported axes are skipped.
     */
    private void refreshSeries(NumericAxis yAxis) {
        if (isSupported(yAxis)) {
            yAxis.showTicks = true;

            yAxis.setGridVisible(false);

            yAxis.showTicks = false;
        }
    }

    /**
     * Same bracketing as refreshSeries: showLine is on only while the painter's capacity grows to
     * the number of pixels.
     */
    private void updateSeriesCount(NumericAxis series) {
        if (isSupported(series)) {
            series.showLine = true;
            series.lineSettings.painter.ensureCapacity(
                    series.lineSettings.pixels.length);
            series.showLine = false;
        }
    }

    /**
     * The legend needs space only when it is enabled and either its icon is visible or there are
     * columns to list.
     */
    private boolean hasLegendItems() {
        return dataSet.isEnabled() && (
                dataSet.isIconVisible() ||
                        getColumnCount() > 0);
    }

    /**
     * Each view lays out inside what the previous one left, in the order left, right, bottom, top.
     * That order decides which view claims the corners.
     */
    private Rect2 applyAxisMargins(Canvas2 canvas, Rect2 plot_bounds, boolean isMeasuring) {
        Rect2 inner_rect;

        inner_rect = leftAxis.layoutComponent(canvas, plot_bounds, isMeasuring);
        inner_rect = rightAxis.layoutComponent(canvas, inner_rect, isMeasuring);
        inner_rect = bottomAxis.layoutComponent(canvas, inner_rect, isMeasuring);
        inner_rect = topAxis.layoutComponent(canvas, inner_rect, isMeasuring);

        return inner_rect;
    }

    /**
     * Projects three points at x = seriesIndex: the top edge at depth 0, the bottom edge plus the
     * bottom axis offset at depth 0, and that bottom edge at full depth plus the top wall
     * thickness. It reports whether they wind counter-clockwise.
     */
    private boolean checkPlotVisible(int seriesIndex) {
        graphics.transformPoint(this.anchors[0], seriesIndex, clip.getTop(), 0);
        int bottom = clip.getBottom() + axisSet.getOffset(seriesList.getBottomAxis());
        graphics.transformPoint(this.anchors[1], seriesIndex, bottom, 0);
        graphics.transformPoint(this.anchors[2], seriesIndex, bottom, properties.getScratchB() + axisSet.getTopLine().getThickness());

        return ProjectionRenderer.isTriangleCounterClockwise(anchors);
    }

    private void flushPending() {
        if (items.size() > 0) {
            items.check(0);
            throw null;
        }
    }

    /**
     * Runs computeStep first so scratchA and scratchB are current. With the grid shown while
     * isAnimated holds, it reserves depth. For scratchA 12, scratchB 20 and thickness 0, width
     * drops by 20, height by 12 and y moves down 12. It mutates the rectangle passed in before
     * clamping it.
     */
    private Rect2 computeAxisRect(Rect2 rect) {
        computeStep();
        if (properties.isAnimated() && properties.isShowGrid()) {
            int thickness;
            if (hasLegend()) {
                thickness = getAxisSet().getTopLine().getThickness();
            }
            else {
                thickness = 0;
            }
            rect.width -= Math.abs(properties.scratchB) + thickness;
            int offset = Math.abs(properties.scratchA) + thickness;
            rect.height -= offset;
            rect.y += offset;
            // An active right wall needs its thickness plus one more pixel.
            if (getAxisSet().getRightLine().isActive()) {
                rect.width -= getAxisSet().getRightLine().getThickness() + 1;
            }
        }
        return clipToBounds(rect);
    }

    /**
     * Handles pointer movement in one of three modes. A zoom band in progress follows the pointer.
     * An active drag pans the axes in in-chart mode, or otherwise feeds the host context. With
     * neither, the pointer is passed to createCursor. Returns the cursor to show, unchanged unless
     * cursor handling replaces it.
     */
    public LineDash dispatchMove(int x_position, int y_position, LineDash cursor) {
        if (!locked) {
            // LOGARITHMIC mode pins the band's x to the clip's right edge and LINEAR mode pins y
            // to its bottom, so the band spans the whole plot in that direction.
            if (touch != null && touch.isDirty()) {
                if (touch.getScaleMode() == ScaleMode.LOGARITHMIC) {
                    x_position = clip.getRight();
                }
                if (touch.getScaleMode() == ScaleMode.LINEAR) {
                    y_position = clip.getBottom();
                }
                // drawSelection runs once with the old end point and once with the new one, and
                // only when the end point actually moved.
                if (x_position != touch.endX || y_position != touch.endY) {
                    touch.drawSelection();
                    touch.endX = x_position;
                    touch.endY = y_position;

                    touch.drawSelection();
                }
            }
            else if (drag != null && drag.isDirty()) {
                // In-chart panning works only while the pointer stays inside the plot rectangle.
                // Leaving it ends the drag.
                if (getZoomState().getMode() == TouchController.ZoomMode.INCHART) {
                    if (clip.contains(x_position, y_position)) {

                        if (x_position != drag.endX ||
                                y_position != drag.endY) {
                            // Only the first pan step saves a snapshot, so refresh returns to the
                            // range before the whole gesture.
                            if (snapshotTaken) {
                                snapshot = createSnapshot();

                                snapshotTaken = false;
                            }

                            // The horizontal pass result is fed into the vertical pass, so a move
                            // along either direction marks the chart as moved.
                            boolean moved = moveSeriesRange(true /* is_horizontal */, x_position, drag.endX, false /* moved */);

                            moved = moveSeriesRange(false /* is_horizontal */, y_position, drag.endY, moved);

                            drag.endX = x_position;
                            drag.endY = y_position;

                            if (moved) {
                                if (parent != null) {
                                    parent.addItem(this);
                                }

                                invalidate();
                            }
                        }
                    }
                    else {
                        drag.setDirty(false);
                    }
                }
                else {
                    // Outside in-chart mode, the offset of the pointer from the drag start is
                    // written to the host context instead of panning the axes.
                    host.getContext().setAnimated(true);

                    host.getContext().setMinValue(x_position - drag.endX);
                    host.getContext().setOffset(y_position - drag.endY);
                }
            }
            else {
                CursorResult st = createCursor(cursor, x_position, y_position);
                if (st.handled) {
                    cursor = st.cursor;
                }
            }
        }

        return cursor;
    }

    /**
     * Pans one direction when the pointer moved and the drag granularity allows it: LEVEL_2 for
     * horizontal, LEVEL_1 for vertical, LEVEL_3 for both. It returns true when it panned, or the
     * incoming moved flag when it did not.
     */
    public boolean moveSeriesRange(boolean is_horizontal, int drag_position, int start_position, boolean moved) {
        Granularity range_type =
                is_horizontal ?
                        Granularity.LEVEL_2 : Granularity.LEVEL_1;

        if ((drag_position != start_position) &&
                (drag.getGranularity() == range_type ||
                        drag.getGranularity() == Granularity.LEVEL_3)) {

            if (is_horizontal) {
                shiftSeries(seriesList.getTopAxis(), start_position, drag_position);
                shiftSeries(seriesList.getBottomAxis(), start_position, drag_position);
            }
            else {
                shiftSeries(seriesList.getLeftAxis(), start_position, drag_position);
                shiftSeries(seriesList.getRightAxis(), start_position, drag_position);
            }

            // Custom axes follow the direction that matches their orientation: reversed axes pan
            // horizontally and the others vertically. Preview axes never pan.
            for (int i = 0; i < seriesList.getAxes().size(); i++) {
                NumericAxis series = seriesList.getAxes().get(i);
                if (!series.isPreview && (is_horizontal && series.isReversed() || !is_horizontal && !series.isReversed())) {
                    shiftSeries(series, start_position, drag_position);
                }
            }

            moved = true;
        }

        return moved;
    }

    private CursorResult createCursor(LineDash cursor, int x_position, int y_position) {
        if (items.size() > 0) {
            items.check(0);
            throw null;
        }

        return new CursorResult(cursor, false);
    }

    private void notifyEvent(MultiLineLabel label, PointerEvent event, MarkerShape hit_target) {
        if (parent != null) {
            parent.attachComponent(label, event, hit_target);
        }
    }

    /**
     * Mutates and returns the input, so earlier values survive a miss.
     */
    private static HitResult hitSeries(NumericAxis series, IntPoint point, HitResult input) {
        if (series.isVisibleFor(point)) {
            input.kind = MarkerShape.TRIANGLE;
            input.series = series;
        }
        return input;
    }

    /**
     * Acts only when not locked and no zoom or drag is in progress. It hit-tests the press, lets
     * the legend or a callback consume it, and otherwise may start a drag and paint the overlay.
     */
    public void handleMouseDown(PointerEvent event) {
        if (!locked && !getZoomState().isDirty() && !getDrag().isDirty()) {

            getCursorAt(event);

            if (!this.locked) {
                HitResult hit_result = hitTest(new IntPoint(event.getX(), event.getY()), true);
                this.changed = false;
                // changed starts false. Each branch sets it when the press was consumed, which
                // stops the drag start and the final overlay call.
                if (hit_result.kind == MarkerShape.SQUARE) {
                    this.changed = dataSet.handleClick(event.getPoint());

                    if (parent != null) {
                        parent.bindStyle(dataSet, event);
                    }
                }
                else if (hit_result.kind == MarkerShape.DIAMOND) {
                    this.locked = false;
                    if (event.getClicks() == 2 &&
                            parent != null) {
                        throw null;
                    }
                    if (event.getClicks() == 1) {
                        throw null;
                    }
                    this.changed = this.locked;
                    if (parent != null) {
                        this.locked = true;
                        parent.paintItem(this,
                                null,
                                hit_result.index, event);
                        this.changed = this.locked;
                    }
                    if (!this.changed) {
                        handleDrag(event);
                    }
                }
                else if (hit_result.kind == MarkerShape.TRIANGLE) {
                    // changed takes the value of locked, so a handler that set locked during
                    // applyStyle suppresses the drag.
                    if (parent != null) {
                        parent.applyStyle(hit_result.series, event);
                    }
                    this.changed = this.locked;
                    if (!this.changed) {
                        handleDrag(event);
                    }
                }
                else if (hit_result.kind == MarkerShape.PLUS) {
                    notifyEvent(leftAxis, event, hit_result.kind);
                }
                else if (hit_result.kind == MarkerShape.CROSS) {
                    notifyEvent(bottomAxis, event, hit_result.kind);
                }
                else if (hit_result.kind == MarkerShape.STAR) {
                    notifyEvent(rightAxis, event, hit_result.kind);
                }
                else if (hit_result.kind == MarkerShape.DASH) {
                    notifyEvent(topAxis, event, hit_result.kind);
                }
                else if (hit_result.kind == MarkerShape.DOT) {
                    if (parent != null) {
                        parent.paintOverlay(this, event);
                    }

                    if (!this.changed) {
                        handleDrag(event);
                    }
                }
                // Runs for every kind, DOT included, whenever nothing consumed the press.
                if (!this.changed) {
                    if (parent != null) {
                        parent.paintOverlay(this, event);
                    }
                }
            }

            // Always cleared on exit, so any lock a callback set lasts only for this press.
            this.locked = false;
        }
    }

    /**
     * Finishes a zoom band when the release matches the zoom's scroll steps. It always ends any
     * drag and refreshes the cursor.
     */
    public void handleMouseUp(PointerEvent event) {
        this.locked = false;

        if (getZoomState().isDirty() &&
                event.getKind() == getZoomState().getScrollSteps()) {
            touch.setDirty(false);

            // Called after the band is marked finished and before its end point changes, so the
            // outline is drawn at the last dragged position.
            touch.drawSelection();
            int mouse_x = event.getX();
            int mouse_y = event.getY();

            if (touch.getScaleMode() == ScaleMode.LOGARITHMIC) {
                mouse_x = clip.getRight();
            }
            if (touch.getScaleMode() == ScaleMode.LINEAR) {
                mouse_y = clip.getBottom();
            }

            touch.endX = mouse_x;
            touch.endY = mouse_y;
            // Both sides must exceed the hit radius. With start (10,10), end (50,60) and radius 5
            // the band counts; an end of (5,60) gives a width of 5, which does not exceed 5, so
            // nothing happens.
            if (Math.abs(touch.endX - touch.startX) > touch.getHitRadius() &&
                    Math.abs(touch.endY - touch.startY) > touch.getHitRadius()) {
                // A band dragged down and to the right commits the selection. Any other direction
                // calls finishGesture instead.
                if (touch.endX > touch.startX &&
                        touch.endY > touch.startY) {
                    touch.commitSelection();
                }
                else {
                    touch.finishGesture();
                }

                invalidate();
            }
        }

        // Any drag ends on release, whether or not a zoom was handled above.
        if (drag != null) {
            drag.setDirty(false);
        }

        getCursorAt(event);
    }

    /**
     * Starts a zoom band or a drag, only when hasLegend holds. Each start sets changed so
     * handleMouseDown skips its overlay call.
     */
    protected void handleDrag(PointerEvent event) {
        if (hasLegend()) {
            if (getZoomState().isEnabled() &&
                    event.getKind() == getZoomState().getScrollSteps()) {
                int mouse_x = event.getX();
                int mouse_y = event.getY();

                // In the pinned modes the band starts at the clip's left or top edge and ends at
                // its right or bottom edge. It therefore spans the full plot in that direction.
                if (getZoomState().getScaleMode() == ScaleMode.LOGARITHMIC) {
                    mouse_x = clip.x;
                }

                if (getZoomState().getScaleMode() == ScaleMode.LINEAR) {
                    mouse_y = clip.y;
                }

                getZoomState().setOrigin(mouse_x, mouse_y);

                if (getZoomState().getScaleMode() == ScaleMode.LOGARITHMIC) {
                    getZoomState().endX = clip.getRight();
                }
                if (getZoomState().getScaleMode() == ScaleMode.LINEAR) {
                    getZoomState().endY = clip.getBottom();
                }
                getZoomState().drawSelection();
                this.changed = true;
            }

            // A drag starts only when panning is not at LEVEL_0 and the event kind matches the
            // drag precision.
            if (drag.getGranularity() != Granularity.LEVEL_0 && event.getKind() == drag.getPrecision()) {
                drag.setGranularity(event.getPoint());
                this.changed = true;
            }
        }
    }

    /**
     * Re-applies the draw context as the canvas extra only when the given style is that same
     * context.
     */
    @Override
    public void addListener(FillStyle style) {
        if (graphics != null && style == graphics.getDrawContext()) {
            graphics.setExtra(graphics.getDrawContext());
        }
    }

    /**
     * Packs eight values into four pairs. setPointsFromAreas applies (1,2) to the top axis, (3,4)
     * to the bottom, (5,6) to the left and (7,8) to the right.
     */
    @Override
    public void setBounds(double value1, double value2, double value3, double value4, double value5, double value6, double value7, double value8) {
        setPointsFromAreas(new IntPoint.DoublePoint(value1, value2),
                new IntPoint.DoublePoint(value3, value4),
                new IntPoint.DoublePoint(value5, value6),
                new IntPoint.DoublePoint(value7, value8));
    }

    /**
     * Repaints into the current canvas using the last full drawing area.
     */
    public void redraw() {
        drawOn(getFormatSettings(), bounds);
    }

    @Override
    public DataPoint getDateForIndex(int index) {
        getDateOffset(index, true);
        return null;
    }

    @Override
    public StyleConfig getContext() {
        return properties;
    }

    /**
     * Projects the top-right corner at depth 0 and the bottom-right corner at full depth. Returns
     * true when the far point is not left of the near one, and adjustBounds then paints the right
     * wall.
     */
    @Override
    public boolean isInteractive() {
        Point clip_quad_a = graphics.getPoint(clip.getRight(), clip.y, 0);

        Point clip_quad_b = graphics.getPoint(clip.getRight(), clip.getBottom() + axisSet.getOffset(seriesList.getBottomAxis()), getContext().scratchB +
                axisSet.getTopLine().getThickness());
        return clip_quad_a.x <= clip_quad_b.x;
    }

    /**
     * Derives the pixel depth steps while isAnimated holds. For label padding 200 and width 800
     * without grid, scale 0.2 doubles to 0.4, giving stepX 320 and stepY 320. With the grid and a
     * 60 degree tilt, stepX 160 is divided by tan 60 (about 1.732) to about 92, and stepY is about
     * 92 times 1.732, or 159.
     */
    private void computeStep() {
        if (properties.isAnimated()) {
            double line_length = properties.getLabelPadding();
            double half_scale = 0.001D;
            double scaleA = line_length * half_scale;
            double scaleB = scaleA;

            if (!properties.isShowGrid()) {
                scaleB = scaleA * 2.0D;
            }

            // Depth scales with the chart width, so wider charts get deeper steps.
            this.stepX = MathUtil.round(scaleB * this.bounds.width);

            double tilt_factor = 1.0D;

            if (properties.isShowGrid()) {
                // degrees to radians
                double tangent = Math.sin(properties.getTiltAngle() * 0.017453292519943295) / Math.cos(properties.getTiltAngle() * 0.017453292519943295);

                if (tangent > 1.0D) {
                    this.stepX = MathUtil.round(this.stepX / tangent);
                }
                tilt_factor = tangent;
            }

            // Without the grid the tilt factor stays 1, so the steps are square.
            this.stepY = MathUtil.round(this.stepX * tilt_factor);

            // Only with labels shown does seriesOffset affect the multiplier, and it is never
            // below 1.
            int multiplier = 1;
            if (this.properties.isShowLabels()) {
                multiplier = Math.max(1, this.seriesOffset + 1);
            }

            properties.scratchA = this.stepY * multiplier;

            properties.scratchB = this.stepX * multiplier;
        }
        else {
            // Otherwise all steps and both scratch depths are zeroed, so computeAxisRect and the
            // wall checks see a flat chart.
            this.stepX = (this.stepY = this.properties.scratchB = this.properties.scratchA = 0);
        }
    }

    /**
     * Checks the left wall's winding at the host's row count.
     */
    @Override
    public boolean hasData() {
        return checkPlotVisible(host.getRowCount());
    }

    /**
     * Restores the saved axis ranges once. Nothing happens when no pan or zoom happened since the
     * last refresh.
     */
    @Override
    public void refresh() {
        if (!snapshotTaken) {
            restoreSnapshotData(snapshot);
            snapshotTaken = true;
        }
    }

    /**
     * Mirrors createSnapshot: the four main axes, then the custom axes by position.
     */
    protected void restoreSnapshotData(AxisSnapshot state) {
        restoreSeriesState(seriesList.getTopAxis(), state.topState);
        restoreSeriesState(seriesList.getBottomAxis(), state.bottomState);
        restoreSeriesState(seriesList.getLeftAxis(), state.leftState);
        restoreSeriesState(seriesList.getRightAxis(), state.rightState);
        for (int i = 0; i < seriesList.getAxes().size(); i++) {
            restoreSeriesState(seriesList.getAxes().get(i), state.seriesStates[i]);
        }
    }

    /**
     * Applies a zoom to the four main axes and notifies the parent. When the zoom is pending,
     * animateStep first eases the axes toward the targets.
     */
    public void setPointsFromAreas(IntPoint.DoublePoint startValues, IntPoint.DoublePoint stopValues, IntPoint.DoublePoint startValues2, IntPoint.DoublePoint stopValues2) {
        // Only the first change saves a snapshot, so repeated zooms still refresh back to the
        // range before the first one.
        if (this.snapshotTaken) {
            this.snapshot = createSnapshot();
            this.snapshotTaken = false;
        }
        if (this.getZoomState().isPending()) {
            animateStep(startValues.x, startValues.y, stopValues.x, stopValues.y, startValues2.x, startValues2.y, stopValues2.x, stopValues2.y);
        }
        seriesList.getLeftAxis().setBounds(startValues2.x, startValues2.y);
        seriesList.getRightAxis().setBounds(stopValues2.x, stopValues2.y);
        seriesList.getTopAxis().setBounds(startValues.x, startValues.y);
        seriesList.getBottomAxis().setBounds(stopValues.x, stopValues.y);
        // touch is non-null here because the getZoomState call above creates it.
        this.touch.setSuspended(true);
        if (parent != null) {
            parent.onSelect(this);
        }
    }

    /**
     * Ignores a null canvas. It needs a parent, and it adopts the canvas and invalidates only
     * while the parent reports no changes.
     */
    public void setGraphics(Canvas2 canvas2) {
        if (canvas2 != null && !this.getParent().hasChanges()) {
            this.graphics = canvas2;
            invalidate();
        }
    }

    /**
     * Paints into the given canvas within the given area, then restores the previous canvas and
     * updating flag even if painting throws. Grid layout runs unless the grid is locked, and is
     * skipped while the animation is running but not playing.
     */
    public void drawOn(Canvas2 canvas, Rect2 bounds) {
        // Cleared for the paint, so updateLayout does not select the canvas mid-draw.
        boolean saved_is_loaded = updating;
        updating = false;
        Canvas2 saved_graphics = this.graphics;
        this.graphics = canvas;
        canvas.beginDrawing();
        try {
            if (parent != null) {
                parent.paintAll();
            }
            // While scrolling is on, the clip is captured into tmpBounds only when MathUtil
            // reports its special mode.
            if (isScrollEnabled() && MathUtil.isSpecialMode(tmpBounds)) {
                tmpBounds = clip.copy();
            }
            clip = bounds.copy();

            this.bounds = this.clip.copy();
            canvas.prepare(properties, this.bounds, 100);
            if (!grid.locked) {

                if (!getAnimationState().running || getAnimationState().isPlaying()) {
                    this.clip = grid.applyLayout(canvas, this.clip);
                }

                if (parent != null) {
                    parent.setLocale(canvas);
                }
            }

            // The kept rectangle replaces the layout result, so scrolling keeps the plot where it
            // was.
            if (isScrollEnabled()) {
                this.clip = tmpBounds.copy();
            }

            renderChart(canvas);

            if (touch != null && touch.isDirty()) {
                touch.drawSelection();
            }

            if (parent != null) {
                parent.layoutAll();
            }
        }
        finally {
            // Runs on every exit, so a failed paint does not leave the canvas open or this chart
            // on the wrong canvas.
            canvas.endDrawing();
            setUpdating(saved_is_loaded);
            this.graphics = saved_graphics;
        }
    }

    public void setUpdating(boolean is_loaded) {
        updating = is_loaded;
    }

    /**
     * Selects the canvas and notifies the parent only when the canvas hides labels and this chart
     * is in updating mode.
     */
    @Override
    public void updateLayout() {
        if (graphics != null && !graphics.isLabelVisible()) {
            if (isUpdating()) {
                graphics.setSelected(true);
                if (getParent() != null) {
                    getParent().onAttach();
                }
            }
        }
    }

    /**
     * Paints the legend, and when it shows at least one entry, lets it shrink the plot rectangle.
     */
    public Rect2 applyScroll(Canvas2 canvas, Rect2 clip) {
        if (dataSet.isEnabled()) {
            dataSet.paint(canvas, clip);
            // A last index of 0 with first index 0 still means one entry. A last index below the
            // first means none, and clip is left as it was.
            if (dataSet.getLastIndex() >= dataSet.getFirstIndex()) {
                clip = dataSet.adjustBounds(clip);
            }
        }
        return clip;
    }

    @Override
    public int getDirection() {
        if (items.size() > 0) {
            items.check(0);
            throw null;
        }
        return 0;
    }

    @Override
    public int getValueCount() {
        if (items.size() > 0) {
            items.check(0);
            throw null;
        }
        return 0;
    }

    @Override
    public int getPadding() {
        return items.size();
    }

    /**
     * For a smooth preview axis whose label format is not PERCENT, returns -0.5 at the start and
     * seriesOffset + 0.5 at the end; with seriesOffset 0 that is half a slot on each side. Other
     * cases return 0 when there are no items.
     */
    @Override
    public double measureWidth(NumericAxis axis, boolean atStart, boolean useOffset) {
        new ChartHelper();

        double right_or_left = 0.0D;

        // The cast runs only for non-PERCENT preview axes, which must therefore be SmoothLine
        // instances.
        if (axis.isPreview) {
            if (axis.getLabelFormat() != LabelFormat.PERCENT &&
                    ((SmoothLine) axis).isSmooth()) {
                if (atStart) {
                    right_or_left = -0.5D;
                }
                else {
                    right_or_left = this.seriesOffset + 0.5D;
                }
            }
            else if (items.size() > 0) {
                items.check(0);
                throw null;
            }
        }
        else {
            getSeriesLegend(axis);
            if (walls.getOffset() <= 0 || !useOffset) {
                if (getSeriesOptions().getOffset() > 0) {
                    getSeriesOptions().isLocked();
                }
                if (items.size() > 0) {
                    items.check(0);
                    throw null;
                }
            }
        }

        return right_or_left;
    }

    public DataPoint getSeriesLegend(NumericAxis column) {
        if (items.size() > 0) {
            getDateAt(0);
            throw null;
        }
        return null;
    }

    @Override
    public DataPoint getDateAt(int index) {
        items.check(index);
        return null;
    }

    @Override
    public DataPoint getCurrentDate() {
        if (items.size() > 0) {
            items.check(0);
            throw null;
        }
        return null;
    }

    /**
     * Builds a query carrying the marker style, registers it through addComponent and returns it.
     */
    @Override
    public ChartComponent createQuery(DataPoint point, MarkerStyle style) {
        PointQuery query = new PointQuery();
        query.style = style;
        addComponent(query);
        return query;
    }

    protected LineDash adjustCursor(PointerEvent point, LineDash cursor) {
        if (annotations.size() > 0) {
            annotations.get(0);
            throw null;
        }

        if (items.size() > 0) {
            items.check(0);
            throw null;
        }
        return cursor;
    }

    /**
     * Starts from the cursor for the pointer position, then lets move handling replace it.
     */
    public LineDash getCursorFor(PointerEvent point) {
        LineDash cursor = getCursorAt(point);
        int position_x = point.getX();
        int position_y = point.getY();

        return dispatchMove(position_x, position_y, cursor);
    }

    /**
     * Defaults to SOLID. With a parent that is not hovered, it takes the parent's cursor and
     * adjusts it when it is non-null.
     */
    protected LineDash getCursorAt(PointerEvent point) {
        LineDash cursor = LineDash.SOLID;
        if (parent != null) {
            if (!parent.isHovered()) {
                // A device event is queued only when tasks are already pending.
                if (getPendingTasks().size() > 0) {
                    DeviceEvents events = new DeviceEvents(point);
                    addComponent(events);
                }
                cursor = parent.getTeeCursor();
                if (cursor != null) {
                    cursor = adjustCursor(point, cursor);
                }
            }
        }

        return cursor;
    }

    /**
     * Sets the component's owner to this chart's owner before anything else.
     */
    @Override
    public void addComponent(ChartComponent component) {
        component.owner = getOwner();
        if (getPendingTasks().size() > 0) {
            getPendingTasks().take(0);
            throw null;
        }
    }
}
