/*
 * Holds what the legend recorded when it drew one entry: where its text started, its label style
 * and style index, its two cell texts and the box drawn around it. LegendLayout writes these while
 * drawing and reads them back to redraw the same layout when its entry list is locked.
 */
package app.layout;

import app.chart.BaseElement;
import app.chart.Rect2;

import app.chart3d.LabelStyle;

public class LegendEntry extends BaseElement {
    private LabelStyle symbolType;
    private Rect2 bounds;
    private int startX;
    private int styleIndex;
    private String text;
    private String secondaryText;
    private LegendLayout owner;

    /**
     * The owner must be non-null, because its host is read before the field is assigned.
     */
    public LegendEntry(LegendLayout owner) {
        super(owner.getHost());
        this.owner = owner;
    }

    public LabelStyle getSymbolType() {
        return this.symbolType;
    }

    public String getText() {
        return this.text;
    }

    public String getSecondaryText() {
        return this.secondaryText;
    }

    public Rect2 getBounds() {
        return this.bounds;
    }

    public int getStyleIndex() {
        return this.styleIndex;
    }

    public void setSymbolType(LabelStyle symbolType) {
        if (symbolType != this.symbolType) {
            this.symbolType = symbolType;
        }

    }

    /**
     * Null is ignored, so the text can be replaced but never cleared, and an equal string leaves
     * the field as it is.
     */
    public void setText(String text) {
        if (text != null && !text.equals(this.text)) {
            this.text = text;
        }
    }

    public void setSecondaryText(String secondaryText) {
        if (secondaryText != null && !secondaryText.equals(this.secondaryText)) {
            this.secondaryText = secondaryText;
        }
    }

    public void setStartX(int startX) {
        if (startX != this.startX) {
            this.startX = startX;
        }

    }

    public void setBounds(Rect2 bounds) {
        if (bounds != this.bounds) {
            this.bounds = bounds;
        }

    }

    public void setStyleIndex(int styleIndex) {
        if (styleIndex != this.styleIndex) {
            this.styleIndex = styleIndex;
        }

    }

    public int getStartX() {
        return this.startX;
    }
}
