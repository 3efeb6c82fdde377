/*
 * Lays out and paints a chart legend whose entries come from the host's labels. paint drives the
 * whole pass: it resolves the display mode, picks the first entry and the entry count (paged when
 * a page size is set), measures fonts and title, works out rows and columns for the position,
 * sizes and places the bounds, then draws the entries. Each label is split into a two-column cell
 * table that the measuring, layout and drawing steps share, so the table must be rebuilt before
 * widths are measured. Drawn entries are recorded in a CellRow and replayed from it when locked,
 * and findEntryAt maps a point back to an entry index.
 */
package app.layout;

import app.chart.BackgroundAnchor;
import app.chart.FramedElement;
import app.chart.Rect2;
import app.chart.ViewHost;

import app.chart3d.ArgbColor;
import app.chart3d.Canvas2;
import app.chart3d.IntPoint;
import app.chart3d.LabelStyle;
import app.chart3d.LineStyle;
import app.chart3d.ProjectionRenderer;

import app.render.LayoutPass;

import app.text.TextConstants;

import app.util.MathUtil;

public class LegendLayout extends FramedElement {

    /**
     * Mode in effect, derived from requestedMode by resolveMode; after that call it is never LEFT,
     * since a LEFT request becomes CENTER or RIGHT.
     */
    public transient Align displayMode;
    /**
     * Inclusive range of entry indexes shown in the current paint; lastIndex is firstIndex - 1
     * when nothing fits, and paint then draws nothing.
     */
    protected transient int firstIndex;
    protected transient int lastIndex;

    private int spacing;
    private int margin;
    private int offset;
    private int columns;
    private int rows;
    private boolean overflowed;
    private boolean reversed;

    private LineStyle titleBlock;
    private LabelColumn subLayout;
    /**
     * Thickness of the title block line, or the background size when a background anchor is set;
     * used to inset the bounds.
     */
    private transient int symbolWidth;
    private transient int rowHeight;
    private transient boolean drawn;
    /**
     * Number of entries to show, from computeScrollOffset and capped at the page size when paging
     * applies.
     */
    private transient int itemCount;
    private transient int cursorX;
    private transient int cursorY;
    private transient int indent;
    /**
     * One row per shown entry in drawing order (last entry first when reversed); splitCells fills
     * only columns 0 and 1.
     */
    private transient String[][] cells;
    private transient int lineHeight;
    private ColumnRenderer gridLayout;
    private CellRow legendItems;
    private transient int textY;
    private transient int symbolY;
    private transient int markerX;
    private transient int contentHeight;
    private transient int blockHeight;
    private int fixedHeight;
    private int fixedWidth;
    private boolean fixedSize;
    protected boolean visible3 = true;
    /**
     * Measured widths of the two label columns; computeColumnWidths and drawEntry use only indexes
     * 0 and 1.
     */
    protected int[] columnWidths = new int[10];
    private boolean draggable = true;
    private boolean compact = false;
    private Level symbolAlignment = Level.LEVEL_1;
    private Align requestedMode = Align.LEFT;
    private boolean autoCollapse = true;
    /**
     * Percentage used to shift the bounds: down from the top at LEFT/RIGHT in paint, and sideways
     * in layoutHorizontal.
     */
    private int widthPercent = 10;
    private LegendPosition position = LegendPosition.RIGHT;
    /**
     * Upper limit on rows; resolveMode resets it to 10 when a LEFT request turns into RIGHT.
     */
    private int maxRows = 10;
    /**
     * Extra space added to each measured column width and to the gaps between symbol, text and
     * columns.
     */
    private int padding = 2;

    public LegendLayout(ViewHost host) {
        super(host);
        // Runs here so displayMode has a value and cells has a table before the first paint.
        this.reset();
        this.getBorder().getContentStyle().setFillColor(ArgbColor.BLACK_ALIAS);
        this.border.setLineWidth(3);
        this.border.setLineEnabled(true);
    }

    // Splits the label of an entry into at most two cells at the separator.
    private void splitCells(int row, int index) {
        // With two separators, the part before the first fills column 0, the part between fills
        // column 1 and the rest is dropped, because the loop stops once column reaches 2 and the
        // final assignment needs column 1 or less. A label without a separator lands whole in
        // column 0; an empty trailing part leaves its cell null, which later steps skip.
        String label = this.host.getLabelAt(index);
        int column = 0;

        int separatorIndex;
        do {
            separatorIndex = label.indexOf(TextConstants.CELL_SEPARATOR);
            if (separatorIndex != -1) {
                this.cells[row][column] = label.substring(0, separatorIndex);
                label = label.substring(separatorIndex + 1);
                ++column;
            }
        } while(separatorIndex != -1 && label.length() != 0 && column <= 1);

        if (label.length() != 0 && column <= 1) {
            this.cells[row][column] = label;
        }

    }

    /**
     * For a selected column the column width is added to cursorX before the text is drawn, and
     * drawn is cleared so drawEntry does not add that width a second time afterwards.
     */
    private void applyStyle(int column, boolean selected) {
        if (selected) {
            this.host.getFormatSettings().applyLabelStyle(LabelStyle.SELECTED);
            this.cursorX += this.columnWidths[column];
            this.drawn = false;
        } else {
            this.host.getFormatSettings().applyLabelStyle(LabelStyle.PLAIN);
        }

    }

    private void updateBounds() {
        // In vertical layout the size is recomputed from the edges; otherwise it is restored from
        // the values saved at the start of paint, width from fixedHeight and height from
        // fixedWidth.
        if (this.isVerticalLayout()) {
            this.bounds.height = this.bounds.getBottom() - this.bounds.getTop();
            this.bounds.width = this.bounds.getRight() - this.bounds.getLeft();
        } else {
            this.bounds.height = this.fixedWidth;
            this.bounds.width = this.fixedHeight;
        }
    }

    /**
     * Measures, with the canvas's current text style, the widest text of each column plus padding,
     * then returns their sum plus 2 * indent - 1. Example: indent 3 and column widths 40 and 25
     * give 5 + 65 = 70. When visible3 is false the widths from the previous measurement are
     * reused.
     */
    private int computeColumnWidths(int rowLimit) {
        if (this.visible3) {
            Canvas2 canvas = this.host.getFormatSettings();

            for(int column = 0; column < 2; ++column) {
                // Reset before taking the maximum so a narrower set of entries can shrink the
                // column.
                this.columnWidths[column] = 0;

                for(int index = this.firstIndex; index <= this.lastIndex; ++index) {
                    String text = this.cells[index - this.firstIndex][column];
                    if (text != null) {
                        int[] widths = this.columnWidths;
                        widths[column] = Math.max(widths[column], this.padding + MathUtil.round(canvas.measureText(text)));
                    }
                }
            }
        }

        int width = 2 * this.indent - 1;

        for(int column = 0; column < 2; ++column) {
            width += this.columnWidths[column];
        }

        return width;
    }

    private void layoutHorizontal() {
        int width;
        if (this.isVerticalLayout()) {
            // Example: contentHeight 70, padding 2, rowHeight 12 and 3 columns give 84 * 3 + 10 +
            // 2 * 6 = 274; visible icons add 13 * 3 + 12 = 51 more.
            width = (this.contentHeight + this.padding + this.rowHeight) * this.columns + 10 + (this.columns - 1) * 6;
        } else {
            width = this.fixedHeight;
        }

        if (this.isIconVisible()) {
            width += 13 * this.columns + 4 + 8;
        }

        if (this.hasTitle()) {
            width = Math.max(width, this.getSubLayout().measureWidth());
        }

        // The width is capped at the host spacing; half of it is subtracted from the canvas width
        // to place the left edge, and twice that half is added to x for setBoundsLeft.
        int halfWidth = Math.min(this.host.getSpacing(), width) / 2;
        if (!this.isFlagged()) {
            if (this.isVerticalLayout()) {
                // Example: widthPercent 10, row count 600, size 100 and halfWidth 100 leave 300,
                // giving a shift of round(10 * 300 * 0.01) = 30.
                int shift = MathUtil.round((double)this.widthPercent * 1.0 * (double)(this.host.getRowCount() - this.host.getSize() - halfWidth * 2) * 0.01);
                this.bounds.setLeft(this.host.getFormatSettings().getWidth() - halfWidth + shift);
            } else {
                this.bounds.setLeft(this.host.getFormatSettings().getWidth() - halfWidth);
            }
        }

        this.setBoundsLeft(this.bounds.x + halfWidth * 2);
        int start = this.bounds.x;
        if (this.isIconVisible()) {
            // With icons, markers sit 4 pixels in from the left edge and entries start 15 pixels
            // in.
            this.markerX = this.bounds.x + 4;
            start += 15;
        }

        this.setRowPositions(start);
        this.updateBounds();
    }

    private void resolveMode() {
        // A LEFT request resolves to CENTER when compact or when the host has more than one
        // column, and otherwise to RIGHT with maxRows reset to 10; any other request is used as
        // given.
        if (this.requestedMode == Align.LEFT) {
            if (this.compact || this.host.getColumnCount() > 1) {
                this.displayMode = Align.CENTER;
                return;
            }

            this.flushDrawing();
            this.maxRows = 10;
            this.displayMode = Align.RIGHT;
        } else {
            this.displayMode = this.requestedMode;
        }

    }

    // A size of 0 means a percentage of the given total.
    private static int resolveSize(int size, int percent, int total) {
        // Example: resolveSize(0, 3, 400) returns 12, while resolveSize(20, 3, 400) returns 20.
        return size == 0 ? total * percent / 100 : size;
    }

    /**
     * Counts how many items of itemSize fit in the extent left after the title block width on both
     * sides, minus first plus start, capped at itemCount. Example: extent 300, title block width
     * 0, first 8, start 0 and itemSize 90 give 292 / 90 = 3. Returns 0 when first is not below
     * limit or itemSize is not positive, so the division never runs with a zero size.
     */
    private int computeSpacing(int first, int limit, int extent, int start, int itemSize) {
        if (first < limit && itemSize > 0) {
            double size = itemSize;
            // Away from LEFT/RIGHT with a fixed size, the host's spacing replaces the given
            // extent.
            double available = (!this.isHorizontal() && this.isFixedSize() ? this.host.getSpacing() : extent) - this.getTitleBlock().getWidth() * 2 - first + start;
            return Math.min((int)(available / size), this.itemCount);
        }

        return 0;
    }

    private void setRowPositions(int start) {
        // Six pixels of inset, then the order flips with the anchor. Example with start 100,
        // rowHeight 12, padding 2: TOP gives textY 106 and symbolY 124; otherwise symbolY is 106
        // and textY is 106 + contentHeight + 2. drawEntry uses symbolY as the text start and textY
        // as the cell box x.
        start += 6;
        if (this.getGridLayout().anchor == Anchor.TOP) {
            this.textY = start;
            this.symbolY = start + this.rowHeight + 4 + this.padding;
        } else {
            this.symbolY = start;
            this.textY = start + this.contentHeight + this.padding;
        }

    }

    private int computeScrollOffset() {
        int scrollOffset;
        if (this.displayMode != Align.CENTER && this.displayMode != Align.JUSTIFY) {
            this.flushDrawing();
            scrollOffset = 0;
        } else {
            if (this.host.getPadding() > 0) {
                this.host.getDateAt(0);
                throw null;
            }

            scrollOffset = 0 - this.firstIndex;
        }

        // Clamped so itemCount is never negative.
        return Math.max(0, scrollOffset);
    }

    private void layoutVertical() {
        // Unless flagged or at LEFT, the block is anchored to the right: the value passed to
        // setWidth is the right edge less the border width and the title block thickness, and the
        // left edge is placed blockHeight further in, 7 more with icons.
        if (!this.isFlagged() && this.position != LegendPosition.LEFT) {
            if (this.getBorder().isVisible()) {
                this.bounds.setWidth(this.bounds.getRight() - Math.max(0, this.getBorder().getWidth()));
            }

            if (this.getTitleBlock().isEnabled()) {
                this.bounds.setWidth(this.bounds.getRight() - this.symbolWidth + 1);
            }

            this.computeBlockHeight();
            this.bounds.setLeft(this.bounds.getRight() - this.blockHeight);
            if (this.isIconVisible()) {
                this.bounds.setLeft(this.bounds.getLeft() - 7);
            }
        } else {
            // At LEFT or when flagged, the left edge moves right past the title block line
            // instead.
            if (!this.isFlagged() && this.getTitleBlock().isEnabled()) {
                this.bounds.setLeft(this.bounds.getLeft() + this.symbolWidth + 1);
            }

            this.computeBlockHeight();
        }

        int start;
        if (this.isIconVisible()) {
            int left = this.bounds.getLeft();
            this.markerX = left + 4;
            start = left + 15;
        } else {
            start = this.bounds.getLeft();
        }

        this.bounds.setWidth(this.blockHeight + start);
        this.setRowPositions(start);
        this.updateBounds();
    }

    private void computeBlockHeight() {
        // Example: contentHeight 70, rowHeight 12 and padding 2 give 80, then 80 + 2 + 12 + 5 = 99
        // in vertical layout, raised to the title width if that is larger; outside vertical layout
        // the saved fixedHeight is used.
        this.contentHeight = this.computeColumnWidths(this.rows);
        this.blockHeight = this.contentHeight + 10;
        this.rowHeight = this.getGridLayout().computeWidth(this.contentHeight);
        if (this.isVerticalLayout()) {
            this.blockHeight += this.padding + this.rowHeight + 5;
            if (this.hasTitle()) {
                this.blockHeight = Math.max(this.blockHeight, this.getSubLayout().measureWidth());
            }
        } else {
            this.blockHeight = this.fixedHeight;
        }
    }

    private int findColumnIndex(int entryHeight, int y) {
        // Row r spans from computeStartOffset() + 1 + r * entryHeight over entryHeight pixels.
        // Example: offset 50 and height 20 make row 0 cover 51 to 71 and row 1 71 to 91, so y = 71
        // matches row 0 first. When reversed, row r maps to rows - r - 1; -1 means y lies in no
        // row.
        for(int row = 0; row < this.rows; ++row) {
            int rowStart = this.computeStartOffset() + 1 + row * entryHeight;
            if (y >= rowStart && y <= rowStart + entryHeight) {
                int result = row;
                if (this.isReversed()) {
                    result = this.rows - row - 1;
                }

                return result;
            }
        }

        return -1;
    }

    private void drawEntries() {
        // Recorded entries are cleared for a fresh layout unless the list is locked, in which case
        // drawEntry replays them.
        this.flushDrawing();
        if (!this.getItemList().isLocked()) {
            this.legendItems.clear();
        }

        int index;
        // Reversed order puts lastIndex in row 0, as initCells does.
        if (this.reversed) {
            for(index = this.lastIndex; index >= this.firstIndex; --index) {
                this.drawEntry(index, this.lastIndex - index);
            }
        } else {
            for(index = this.firstIndex; index <= this.lastIndex; ++index) {
                this.drawEntry(index, index - this.firstIndex);
            }
        }

    }

    /**
     * Draws the entry index at grid position row, and only when row is below itemCount.
     */
    private void drawEntry(int index, int row) {
        Rect2 cellBounds = new Rect2();
        if (row < this.itemCount) {
            Canvas2 canvas = this.host.getFormatSettings();
            canvas.getState().setClipBounds(this.getStyle());
            canvas.getState().setSmoothing(false);
            this.applyTextStyle();
            int startX = this.symbolY;
            this.cursorY = this.computeStartOffset() + 1;
            int cellX = this.textY;
            int columnOffset = 0;
            int line;
            if (!this.isHorizontal()) {
                line = row / this.columns;
                columnOffset = this.contentHeight + this.rowHeight + this.padding;
                if (this.isIconVisible()) {
                    columnOffset += 21;
                } else {
                    columnOffset += 6;
                }

                columnOffset *= row % this.columns;
                startX += columnOffset;
                cellX += columnOffset;
            } else {
                line = row;
            }

            // One lineHeight per line below the title area, plus half the spacing.
            this.cursorY += line * this.lineHeight + this.spacing / 2;
            // A parent's legend resolver may move the text start, y and cell x;
            // DefaultLegendResolver returns them unchanged.
            if (this.host.getParent() != null) {
                EntryPlacement placement = new EntryPlacement(index, startX, this.cursorY, cellX);
                EntryPlacement adjusted = this.host.getParent().getLegendResolver().adjustBounds(this, placement);
                startX = adjusted.getStartX();
                this.cursorY = adjusted.getY();
                cellX = adjusted.getCellX();
            }

            this.cursorX = startX;
            if (this.overflowed) {
                if (this.displayMode != Align.CENTER && this.displayMode != Align.JUSTIFY) {
                    canvas.getRenderState();
                    throw null;
                }

                canvas.getRenderState();
                this.host.getDateOffset(index, !this.compact);
                throw null;
            }

            int styleIndex = 0;

            for(int column = 0; column < 2; ++column) {
                String text = this.cells[row][column];
                // Set for each column and possibly cleared by applyStyle; it decides whether the
                // column width is added after drawing.
                this.drawn = true;
                if (text != null) {
                    // Column 0 takes the selected style for LEVEL_1, 3, 5, 6, 7, 8 and 9, and
                    // column 1 for LEVEL_2, 4, 8 and 9; in CENTER mode both stay plain.
                    if (this.displayMode == Align.CENTER) {
                        canvas.applyLabelStyle(LabelStyle.PLAIN);
                    } else if (column == 0) {
                        if (this.symbolAlignment != Level.LEVEL_5 && this.symbolAlignment != Level.LEVEL_6 && this.symbolAlignment != Level.LEVEL_7 && this.symbolAlignment != Level.LEVEL_8 && this.symbolAlignment != Level.LEVEL_9 && this.symbolAlignment != Level.LEVEL_3 && this.symbolAlignment != Level.LEVEL_1) {
                            this.applyStyle(column, false);
                        } else {
                            this.applyStyle(column, true);
                        }
                    } else if (column == 1) {
                        if (this.symbolAlignment != Level.LEVEL_2 && this.symbolAlignment != Level.LEVEL_8 && this.symbolAlignment != Level.LEVEL_9 && this.symbolAlignment != Level.LEVEL_4) {
                            this.applyStyle(column, false);
                        } else {
                            this.applyStyle(column, true);
                        }
                    }

                    if (text.length() != 0) {
                        int textLine;
                        // Text sits one pixel lower when icons are visible.
                        if (this.isIconVisible()) {
                            textLine = this.cursorY + 1;
                        } else {
                            textLine = this.cursorY;
                        }

                        // Locked entries replay their stored layout instead of recording a new one.
                        if (this.legendItems.isLocked() && this.legendItems.size() > index) {
                            LegendEntry entry = this.legendItems.getCell(index);
                            if (column == 0) {
                                this.cursorX = entry.getStartX();
                                styleIndex = entry.getStyleIndex();
                                text = entry.getText();
                                canvas.applyLabelStyle(entry.getSymbolType());
                            } else {
                                text = entry.getSecondaryText();
                            }
                        } else {
                            // On a fresh layout only the first column writes to the entry: start
                            // x, style index, both cell texts and the current label style.
                            LegendEntry entry = this.legendItems.getCell(index);
                            if (column == 0) {
                                entry.setStartX(this.cursorX);
                                entry.setStyleIndex(styleIndex);
                                entry.setText(text);
                                entry.setSecondaryText(this.getCellText(row, 1));
                                entry.setSymbolType(canvas.getLabelStyle());
                            }
                        }

                        canvas.drawTextAt(this.cursorX, textLine, text);
                    }
                }

                // Each column advances the cursor by its width, unless applyStyle already did, and
                // then by one indent.
                if (this.drawn) {
                    this.cursorX += this.columnWidths[column];
                }

                this.cursorX += this.indent;
            }

            if (this.legendItems.isLocked()) {
                cellBounds = this.legendItems.getCell(index).getBounds();
            } else {
                // A fresh cell box spans rowHeight from cellX and lineHeight + 1 from cursorY.
                // Example with lineHeight 16 and spacing 4 and a visible grid: the first row gets
                // y + 2 and height 15, a later last row loses spacing + 3 for height 10, and a row
                // that is both ends up at 8. Without a visible grid both trims apply to every row.
                cellBounds.x = cellX;
                cellBounds.width = this.rowHeight;
                cellBounds.y = this.cursorY;
                cellBounds.height = this.lineHeight + 1;
                if (!this.getGridLayout().visible || row == 0) {
                    cellBounds.y += 2;
                    cellBounds.height -= 2;
                }

                if (!this.getGridLayout().visible || row == this.lastIndex - this.firstIndex) {
                    cellBounds.height -= this.spacing + 3;
                }

                this.legendItems.getCell(index).setBounds(cellBounds);
            }

            if (this.displayMode != Align.CENTER && this.displayMode != Align.JUSTIFY) {
                this.updateLayoutHelper(null, -1, cellBounds);
            } else if (this.compact) {
                this.host.getDateOffset(index, false);
                if (canvas instanceof ProjectionRenderer) {
                    throw null;
                }

                this.updateLayoutHelper(null, -1, cellBounds);
            } else {
                this.host.getDateForIndex(index);
                this.updateLayoutHelper(null, -1, cellBounds);
            }

            // Before each row but the first, an enabled title block line is drawn as a separator:
            // at LEFT/RIGHT across the legend width halfway into the spacing above the row,
            // otherwise from top to bottom at the row's column offset.
            if (row > 0 && this.titleBlock != null && this.titleBlock.isEnabled()) {
                canvas.applyLineStyle(this.titleBlock);
                if (this.isHorizontal()) {
                    canvas.drawSeparatorY(this.getBounds().getLeft(), this.getBounds().getRight(), this.cursorY - this.spacing / 2);
                } else {
                    canvas.drawSeparatorX(this.getBounds().getLeft() + columnOffset + 2, this.getBounds().getTop(), this.getBounds().getBottom());
                }
            }

        }
    }

    private void updateLayoutHelper(LayoutPass pass, int index, Rect2 rect) {
        // The cell box is drawn only when rowHeight is positive; gridLayout already exists here
        // because getGridLayout ran earlier in the same paint.
        int width = this.rowHeight;
        if (width > 0 && width > 0) {
            this.gridLayout.drawCell(rect);
        }

    }

    private int computeStartOffset() {
        // Entries start below the title when there is one, including the absolute border height of
        // a title that is not auto-sized.
        int top = this.getBounds().getTop();
        if (this.hasTitle()) {
            top += this.getSubLayout().getHeight();
            if (!this.getSubLayout().isAutoSized()) {
                top += Math.abs(this.getSubLayout().getLabelBorder().getHeight());
            }
        }

        return top;
    }

    private LineStyle getTitleBlock() {
        return this.getLayer();
    }

    private String getCellText(int row, int column) {
        return this.cells[row][column];
    }

    private void initCells() {
        // Ten slots per row, though splitCells fills at most two; an empty range gives a table
        // with zero rows.
        this.cells = new String[this.lastIndex - this.firstIndex + 1][10];
        int index;
        if (this.isReversed()) {
            for(index = this.lastIndex; index >= this.firstIndex; --index) {
                this.splitCells(this.lastIndex - index, index);
            }
        } else {
            for(index = this.firstIndex; index <= this.lastIndex; ++index) {
                this.splitCells(index - this.firstIndex, index);
            }
        }

    }

    private LayoutPass flushDrawing() {
        this.host.getCurrentDate();
        return null;
    }

    private int computeColumnCount(int first, int itemSize) {
        // At LEFT/RIGHT the limit and extent are vertical, taken from the bounds in vertical
        // layout or from the saved fixedWidth otherwise; at TOP/BOTTOM they are horizontal, from
        // the bounds or from the canvas width less half the saved fixedHeight.
        if (this.isHorizontal()) {
            if (this.isVerticalLayout()) {
                return this.computeSpacing(first, this.bounds.getBottom(), this.bounds.getBottom() - this.bounds.getTop(), this.bounds.getTop(), itemSize);
            } else {
                int top = this.bounds.getTop();
                int height = this.fixedWidth;
                return this.computeSpacing(first, top + height, height, this.bounds.getTop(), itemSize);
            }
        } else if (this.isVerticalLayout()) {
            return this.computeSpacing(first, this.bounds.getRight(), this.bounds.getRight() - this.bounds.getLeft(), 0, itemSize);
        } else {
            int width = this.host.getFormatSettings().getWidth();
            double fixed = this.fixedHeight;
            return this.computeSpacing(first, width - MathUtil.round(fixed / 2.0D), this.fixedHeight, 0, itemSize);
        }
    }

    private void applyTextStyle() {
        // An active grid clears the render mode; an inactive one applies its own text style.
        this.host.setRenderMode(this.getGridLayout().isActive() ? null : this.getGridLayout().getTextStyle());
    }

    private void applyCellSize() {
        // Example: lineHeight 16 and 5 rows give 82, plus the title height and 2 when there is a
        // title. At BOTTOM the top is moved so the block ends at the current bottom; elsewhere top
        // + height goes to setBoundsWidth. bounds.height ends as this computed height in every
        // branch, even where the saved fixedWidth set the edge.
        int height = this.lineHeight * this.rows + 2;
        if (this.hasTitle()) {
            height += this.getSubLayout().getHeight() + 2;
            if (!this.getSubLayout().isAutoSized()) {
                height += Math.abs(this.getSubLayout().getLabelBorder().getHeight());
            }
        }

        if (this.getPosition() == LegendPosition.BOTTOM && !this.isFlagged()) {
            if (this.isVerticalLayout()) {
                this.adjustBoundsTop(this.bounds.getBottom() - height);
            } else {
                this.adjustBoundsTop(this.bounds.getBottom() - this.fixedWidth);
            }
        } else if (this.isVerticalLayout()) {
            this.setBoundsWidth(this.bounds.getTop() + height);
        } else {
            this.setBoundsWidth(this.bounds.getTop() + this.fixedWidth);
        }

        this.bounds.height = height;
    }

    public void setPosition(LegendPosition position) {
        // Only an actual change invalidates, so setting the same position again triggers no
        // relayout.
        if (this.position != position) {
            this.position = position;
            this.invalidate();
        }

    }

    public void toggleCompact(boolean compact) {
        this.compact = this.toggle(this.compact, compact);
    }

    @Override
    public String getText() {
        return super.getText();
    }

    public void setDisplayMode(Align mode) {
        if (this.requestedMode != mode) {
            // Resolved at once, so displayMode and icon visibility follow the request before the
            // next paint.
            this.requestedMode = mode;
            this.resolveMode();
            this.invalidate();
        }

    }

    @Override
    protected Object reset() {
        // Starts in LEFT with a 100 by 10 table; paint replaces the table with one sized to the
        // shown range.
        this.displayMode = Align.LEFT;
        this.cells = new String[100][10];
        return this;
    }

    public void setFixedSize(boolean fixedSize) {
        this.fixedSize = fixedSize;
    }

    protected int computeRowHeight() {
        // Example: a font line height of 13 with icons rises to 17, and spacing 4 makes 21; at
        // LEFT/RIGHT an enabled title block adds its rounded width.
        int height = this.host.getFormatSettings().getLineHeight();
        if (this.isIconVisible()) {
            height = Math.max(17, height);
        }

        height += this.spacing;
        if (this.isHorizontal() && this.titleBlock != null && this.titleBlock.isEnabled()) {
            height += MathUtil.round(this.titleBlock.getWidth());
        }

        return height;
    }

    public int findEntryAt(int x, int y) {
        boolean inside = this.getBounds().contains(x, y);
        int entry = -1;
        if (inside) {
            // The legend font is set first so computeRowHeight measures with it.
            this.host.getFormatSettings().setTextStyle(this.getFontStyle());
            int entryHeight = this.computeRowHeight();
            if (this.isHorizontal()) {
                if (this.rows > 0) {
                    entry = this.findColumnIndex(entryHeight, y);
                    if (entry != -1) {
                        entry += this.firstIndex;
                    }
                }
            } else if (this.columns > 0) {
                // Each column gets an equal share of the width. The row comes from findColumnIndex
                // and the slot is row * columns + column; reversed mirrors the column and steps
                // back by columns minus the remainder. Example, reversed with 7 entries in 3
                // columns: row 0 and column 0 give 2, remainder 1 takes off 2, leaving slot 0.
                // Slots past itemCount - 1 give -1, and on a shared column edge the later column's
                // result wins.
                int columnWidth = (this.getBounds().getRight() - this.getBounds().getLeft()) / this.columns;
                entry = -1;

                for(int column = 0; column < this.columns; ++column) {
                    int columnStart = this.getBounds().getLeft() + 1 + column * columnWidth;
                    if (x >= columnStart && x <= columnStart + columnWidth) {
                        entry = this.findColumnIndex(entryHeight, y);
                        if (entry != -1) {
                            int rowStart = entry * this.columns;
                            int slot;
                            if (this.isReversed()) {
                                int count = this.columns;
                                slot = rowStart + (count - column - 1);
                                int remainder = (this.lastIndex - this.firstIndex + 1) % count;
                                if (remainder > 0) {
                                    slot -= count - remainder;
                                }
                            } else {
                                slot = rowStart + column;
                            }

                            if (slot > this.itemCount - 1) {
                                entry = -1;
                            } else {
                                entry = slot + this.firstIndex;
                            }
                        }
                    }
                }
            }
        }

        return entry;
    }

    public int findEntryAtPoint(IntPoint point) {
        return this.findEntryAt(point.x, point.y);
    }

    public boolean handleClick(IntPoint point) {
        // Only reacts when icons are visible; with icons hidden or no entry under the point it
        // returns false.
        if (this.isIconVisible()) {
            int entry = this.findEntryAtPoint(point);
            if (entry != -1) {
                this.host.getDateOffset(entry, false);
                throw null;
            }
        }

        return false;
    }

    @Override
    public void attach(ViewHost host) {
        super.attach(host);
        // An existing grid renderer is pointed back at this legend after attaching.
        ColumnRenderer renderer = this.gridLayout;
        if (renderer != null) {
            renderer.context = this;
        }

    }

    public String getLabel(int index) {
        ViewHost host = this.host;
        Align mode = this.displayMode;
        String label;
        // CENTER formats the entry's value, passing the inverse of compact; RIGHT and DISTRIBUTE
        // format its date; a mode not handled here gives an empty string.
        if (mode == Align.CENTER) {
            label = host.formatValue(index, !this.isInverted());
        } else if (mode == Align.RIGHT) {
            this.flushDrawing();
            label = host.formatDate(null, index);
        } else if (mode == Align.JUSTIFY) {
            host.getDateAt(index);
            host.getDateAt(index);
            throw null;
        } else if (mode == Align.DISTRIBUTE) {
            this.flushDrawing();
            label = host.formatDate(null, index);
        } else {
            label = "";
        }

        return label;
    }

    protected boolean hasTitle() {
        // A title counts only when its column is visible and its text is non-empty; sizing and
        // offsets skip it otherwise.
        return this.getSubLayout().isVisible() && !"".equals(this.getSubLayout().getText());
    }

    public LegendPosition getPosition() {
        return this.position;
    }

    public boolean isInverted() {
        return this.compact;
    }

    public LineStyle getTitle() {
        if (this.titleBlock == null) {
            this.titleBlock = new LineStyle(this.host, ArgbColor.BLACK_ALIAS, false);
        }

        return this.titleBlock;
    }

    public int getFirstIndex() {
        return this.firstIndex;
    }

    public int getMargin() {
        return this.margin;
    }

    public boolean isReversed() {
        return this.reversed;
    }

    public int getLastIndex() {
        return this.lastIndex;
    }

    public CellRow getItemList() {
        if (this.legendItems == null) {
            this.legendItems = new CellRow(this);
        }

        return this.legendItems;
    }

    public boolean isDraggable() {
        return this.draggable;
    }

    public ColumnRenderer getGridLayout() {
        if (this.gridLayout == null) {
            this.gridLayout = new ColumnRenderer(this);
        }

        return this.gridLayout;
    }

    public LabelColumn getSubLayout() {
        if (this.subLayout == null) {
            this.subLayout = new LabelColumn(this.host);
        }

        return this.subLayout;
    }

    public boolean isFixedSize() {
        return this.fixedSize;
    }

    public int getOffset() {
        return this.offset;
    }

    public boolean isHorizontal() {
        return this.position == LegendPosition.LEFT || this.position == LegendPosition.RIGHT;
    }

    /**
     * Icons need compact and a mode other than RIGHT; a LEFT request with compact resolves to
     * CENTER, so icons show then.
     */
    public boolean isIconVisible() {
        return this.compact && this.displayMode != Align.RIGHT;
    }

    /**
     * Shrinks the given rectangle by the legend's side and returns the same object, changed in
     * place. When draggable and not flagged, the edge facing the legend moves to the legend's
     * edge, with the border's width or height added at RIGHT and TOP.
     */
    public Rect2 adjustBounds(Rect2 rect) {
        int left = rect.getLeft();
        int top = rect.getTop();
        int right = rect.getRight();
        int bottom = rect.getBottom();
        int gap;
        if (this.isDraggable() && !this.isFlagged()) {
            if (this.position == LegendPosition.LEFT) {
                left = this.bounds.getRight();
                right = (int)rect.getWidth();
            } else if (this.position == LegendPosition.RIGHT) {
                right = this.bounds.getLeft();
                if (this.getBorder().isVisible()) {
                    gap = Math.max(0, this.getBorder().getWidth());
                    right -= gap;
                }
            } else if (this.position == LegendPosition.TOP) {
                top = this.bounds.getBottom();
                if (this.getBorder().isVisible()) {
                    gap = Math.max(0, this.getBorder().getHeight());
                    top += gap;
                }
            } else if (this.position == LegendPosition.BOTTOM) {
                bottom = this.bounds.y;
            }
        }

        if (this.isHorizontal()) {
            // A further gap follows: margin at LEFT/RIGHT, or 3% of the host spacing when margin
            // is 0; offset at TOP/BOTTOM, or 4% of the host minimum. Example: margin 0 and spacing
            // 500 give a 15 pixel gap.
            gap = resolveSize(this.getMargin(), 3, this.host.getSpacing());
            if (this.getPosition() == LegendPosition.LEFT) {
                left += gap;
            } else {
                right -= gap;
            }
        } else {
            gap = resolveSize(this.getOffset(), 4, this.host.getMinimum());
            if (this.getPosition() == LegendPosition.TOP) {
                top += gap;
            } else {
                bottom -= gap;
            }
        }

        rect.x = left;
        rect.y = top;
        rect.width = right - left;
        rect.height = bottom - top;
        return rect;
    }

    @Override
    public void paint(Canvas2 canvas, Rect2 area) {
        if (!this.isVerticalLayout()) {
            // Outside vertical layout the current size is saved here for updateBounds and the
            // later sizing steps.
            this.fixedHeight = this.bounds.width;
            this.fixedWidth = this.bounds.height;
        }

        // When flagged the legend keeps its own top-left corner and only takes the area's size.
        this.copyBounds(this.flagged ? new Rect2(this.bounds.getLeft(), this.bounds.getTop(), area.width, area.height) : area);
        this.resolveMode();
        boolean paged;
        // Paging needs RIGHT mode, autoCollapse and a positive page size. Example: page 3 of size
        // 5 makes firstIndex 10 and caps itemCount at 5.
        if (this.displayMode == Align.RIGHT && this.autoCollapse && this.host.getSeriesOptions().getPageSize() > 0) {
            paged = true;
        } else {
            paged = false;
        }

        if (paged) {
            this.firstIndex = (this.host.getSeriesOptions().getPageIndex() - 1) * this.host.getSeriesOptions().getPageSize();
        }

        this.itemCount = this.computeScrollOffset();
        if (paged) {
            this.itemCount = Math.min(this.itemCount, this.host.getSeriesOptions().getPageSize());
        }

        canvas.setTextStyle(this.getFontStyle());
        // The width of one space less one serves as the gap between columns.
        this.indent = MathUtil.round(canvas.measureText(" ")) - 1;
        this.lineHeight = this.computeRowHeight();
        if (this.hasTitle()) {
            this.getSubLayout().measure();
        }

        if (this.getTitleBlock().isEnabled()) {
            this.symbolWidth = MathUtil.round(this.getTitleBlock().getWidth());
        } else {
            this.symbolWidth = 0;
        }

        // A background anchor overrides the title block line thickness.
        if (this.getBackground().getAnchor() != BackgroundAnchor.NONE) {
            this.symbolWidth = this.getBackground().getSize();
        }

        if (this.isHorizontal()) {
            if (!this.flagged) {
                int height = this.bounds.height;
                // Example: height 200 and widthPercent 10 move the top down by 20 and leave 180.
                int shift = (int)((double)(this.widthPercent * height) * 0.01D);
                this.bounds.y += shift;
                this.bounds.height = height - shift;
            }

            // One column; rows is how many lines fit below the title, and the shown range is cut
            // to that.
            this.columns = 1;
            this.rows = this.computeColumnCount(this.computeStartOffset(), this.lineHeight);
            this.lastIndex = this.firstIndex + Math.min(this.itemCount, this.rows) - 1;
            this.initCells();
        } else {
            // Cells are built for the full range first because column widths are measured from
            // them; the range is trimmed afterwards.
            this.lastIndex = this.firstIndex + this.itemCount - 1;
            this.initCells();
            this.contentHeight = this.computeColumnWidths(-1);
            this.rowHeight = this.getGridLayout().computeWidth(this.contentHeight);
            if (!this.flagged) {
                if (this.getPosition() == LegendPosition.BOTTOM) {
                    this.bounds.setHeight(area.getBottom() - (this.getBorder().getHeight() + this.symbolWidth - 1));
                    if (this.getBorder().isVisible()) {
                        this.bounds.setHeight(this.bounds.getBottom() - this.getBorder().getHeight());
                    }
                } else {
                    this.bounds.setTop(area.getTop() + this.symbolWidth + 1);
                }
            }

            // Width of one entry: text and symbol plus 8, or 35 with icons, plus padding + 16 when
            // padding is positive. Example: 70 + 12 + 8 + 18 = 108 with padding 2.
            int entryWidth = this.contentHeight + this.rowHeight;
            int itemWidth = entryWidth + 8;
            if (this.isIconVisible()) {
                itemWidth = entryWidth + 35;
            }

            int paddingWidth = this.padding;
            if (paddingWidth > 0) {
                paddingWidth += 16;
                itemWidth += paddingWidth;
            }

            this.columns = this.computeColumnCount(8, itemWidth);
            if (this.columns > 0) {
                if (this.isVerticalLayout()) {
                    // Rows round up: 7 entries in 3 columns need 3 rows. Without vertical layout,
                    // rows is how many line heights fit in the saved fixedWidth. Both are capped
                    // at maxRows.
                    int perColumn = this.itemCount / this.columns;
                    this.rows = perColumn;
                    if (this.itemCount % this.columns > 0) {
                        this.rows = perColumn + 1;
                    }
                } else {
                    double height = this.fixedWidth;
                    double entryHeight = this.lineHeight;
                    this.rows = MathUtil.round(Math.floor(height / entryHeight));
                }

                this.rows = Math.min(this.rows, this.maxRows);
            } else {
                this.rows = 0;
            }

            // The range is cut to what the grid holds; with no columns it becomes empty and
            // nothing is drawn.
            this.lastIndex = this.firstIndex + Math.min(this.itemCount, this.columns * this.rows) - 1;
        }

        if (this.lastIndex >= this.firstIndex) {
            // Sizing precedes positioning, and the resolver's layoutCell sees the final bounds
            // before the frame, title and entries are painted.
            this.applyCellSize();
            // LEFT/RIGHT use layoutVertical, TOP/BOTTOM use layoutHorizontal.
            if (this.isHorizontal()) {
                this.layoutVertical();
            } else {
                this.layoutHorizontal();
            }

            if (this.host.getParent() != null) {
                this.copyBounds(this.host.getParent().getLegendResolver().layoutCell(this, this.getBounds()));
            }

            super.paint(canvas, this.getBounds());
            if (this.hasTitle()) {
                this.getSubLayout().drawContent(canvas, this.getBounds());
                canvas.getRenderState().setFontStyle(this.getFontStyle());
            }

            this.drawEntries();
        }

    }
}
