package app.chart;

import events.ChangeEvent;

/** View and layout settings for a chart host. */
public final class StyleConfig extends BaseElement {
    private boolean showLabels = true;
    private int labelPadding = 15;
    private boolean showMarkers = true;
    private int rotationAngle = 345;
    private double scalePercent = 100;
    private int minValue;
    private int tiltAngle = 45;
    private boolean showGrid = true;
    /**
     * scratchA and scratchB are package-visible and not serialized. Borders reads scratchB as the
     * strip depth radius.
     */
    transient int scratchA;
    private int offset;
    private int maxWidth = 100;
    private int arcEnd = 345;
    private int maxValue;
    /**
     * Borders treats this flag as the switch for side strips and axis offsets.
     */
    private boolean animated = true;
    transient int scratchB;
    private int duration = 100;
    private boolean smooth = true;

    public StyleConfig(ViewHost host) { super(host); }

    /** Propagates enabled state. */
    public void propagateEnabled(boolean on) {
        // Nothing is propagated while the host or its format settings are absent.
        if (host != null && host.getFormatSettings() != null) host.getFormatSettings().propagateEnabled(on);
    }

    /** Returns whether labels are shown. */
    public boolean isShowLabels() { return showLabels; }
    /** Returns the label padding. */
    public int getLabelPadding() { return labelPadding; }
    /** Returns the rotation angle. */
    public int getRotationAngle() { return rotationAngle; }
    /** Returns the scale percentage. */
    public double getScalePercent() { return scalePercent; }
    /** Returns the minimum value. */
    public int getMinValue() { return minValue; }
    /** Returns the tilt angle. */
    public int getTiltAngle() { return tiltAngle; }
    /** Returns whether grid lines are drawn. */
    public boolean isShowGrid() { return showGrid; }
    /** Returns the maximum width. */
    public int getMaxWidth() { return maxWidth; }
    /** Returns the end arc angle. */
    public int getArcEnd() { return arcEnd; }
    /** Returns the maximum value. */
    public int getMaxValue() { return maxValue; }
    /** Returns the stored offset. */
    public int getOffset() { return offset; }
    /** Returns whether animation is enabled. */
    public boolean isAnimated() { return animated; }
    /** Returns the second scratch value. */
    public int getScratchB() { return scratchB; }
    /** Returns the animation duration. */
    public int getDuration() { return duration; }

    /** Propagates visible state. */
    public void propagateVisible(boolean on) {
        if (host != null && host.getFormatSettings() != null) host.getFormatSettings().propagateVisible(on);
    }

    /** Returns whether smooth rendering is enabled. */
    public boolean isSmooth() { return smooth; }

    /** Sets the minimum value. */
    public void setMinValue(int newMinValue) {
        // changeValue decides whether the stored value changes.
        minValue = changeValue(minValue, newMinValue);
    }

    /** Sets the maximum value. */
    public void setMaxValue(int newMaxValue) {
        maxValue = changeValue(maxValue, newMaxValue);
    }

    /** Sets animated. */
    public void setAnimated(boolean newAnimated) {
        animated = changeFlag(animated, newAnimated);
        // A ChangeEvent is added on every call, even when the flag keeps its value.
        host.addComponent(new ChangeEvent());
    }

    /** Sets the duration. */
    public void setDuration(int newDuration) {
        duration = changeValue(duration, newDuration);
    }

}
