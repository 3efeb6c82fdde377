/*
 * Holds the settings for painting a filled area, a base color plus optional gradient settings, and
 * turns them into an Android Paint. The getPaint overloads choose the path. With no gradient, or
 * when hasGradient is false, they return a solid paint in the base color. Otherwise applyPaint
 * receives a Shader that createShader builds for a rectangle, or for the bounding box that
 * computeBounds finds around a point array. One Paint and one scratch rectangle are reused on
 * every call, so each result is overwritten by the next call. Changes are reported by passing this
 * element to the host's addListener.
 */
package app.chart3d;

import app.chart.BaseElement;
import app.chart.FillMode;
import app.chart.Rect2;
import app.chart.ViewHost;

import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;

public final class FillStyle extends BaseElement
{
    /**
     * Created lazily by getGradient. It stays null until something asks for it, and copyFrom sets
     * it back to null when the source has none.
     */
    private ElementStyle gradient;
    private boolean enabled;
    private transient Paint paint;
    protected boolean visible;
    protected ArgbColor type;
    private ArgbColor backType;
    private FillMode colorPoint;
    private boolean flagRetained;
    private PatternType shape;
    private boolean flagExtra;
    private final Rect2 bounds;
    /**
     * Scratch rectangle that computeBounds fills in and returns on every call, so callers must use
     * the result before the next call.
     */
    private final transient Rect2 tmpBounds;
    /**
     * Set together with type by the constructor and setFixedType, and left unchanged by the other
     * color setters.
     */
    protected transient ArgbColor lastType;
    protected transient boolean dirty;

    public FillStyle(final ViewHost viewHost) {
        this(viewHost, ArgbColor.WHITE_ALIAS, true);
    }

    private Shader createShader(final Rect2 rect2) {
        int[] array;
        // When isStrokeVisible is true, the border color becomes a middle stop between the fill
        // and text colors. Otherwise the gradient runs directly from fill to text.
        if (this.gradient.isStrokeVisible()) {
            array = new int[] { this.gradient.getFillColor().getArgb(), this.gradient.getBorderColor().getArgb(), this.gradient.getTextColor().getArgb() };
        }
        else {
            array = new int[] { this.gradient.getFillColor().getArgb(), this.gradient.getTextColor().getArgb() };
        }
        final int[] colors = array;
        final Position position = this.gradient.getPosition();
        Shader shader = null;
        // Only the FOURTH branch needs the break. Every branch ends at the same rotation step.
        Label_0151: {
            if (position == Position.SECOND) {
                shader = new LinearGradient((float)rect2.x, 0.0f, (float)rect2.getRight(), 0.0f, colors, null, Shader.TileMode.CLAMP);
            }
            else if (position == Position.FIRST) {
                shader = new LinearGradient(0.0f, (float)rect2.y, 0.0f, (float)rect2.getBottom(), colors, null, Shader.TileMode.CLAMP);
            }
            else if (position == Position.FIFTH) {
                // The radius is the rectangle's diagonal, so the gradient reaches every corner.
                // For a 30 by 40 rectangle the radius is hypot(30, 40) = 50.
                final float n = (float)Math.hypot(rect2.width, rect2.height);
                final Point center = rect2.getCenter();
                // The center is the rectangle's center shifted by the gradient's getRotation and
                // getOpacity values.
                shader = new RadialGradient((float)(this.gradient.getRotation() + center.x), (float)(this.gradient.getOpacity() + center.y), n, colors, null, Shader.TileMode.CLAMP);
            }
            else {
                if (position == Position.FOURTH) {
                    shader = new LinearGradient((float)rect2.x, 0.0f, (float)rect2.getRight(), (float)rect2.getBottom(), colors, null, Shader.TileMode.CLAMP);
                    break Label_0151;
                }
                // Any other position gives a diagonal from the bottom edge at x = 0 up to the top
                // edge at the rectangle's right.
                shader = new LinearGradient(0.0f, (float)rect2.getBottom(), (float)rect2.getRight(), (float)rect2.y, colors, null, Shader.TileMode.CLAMP);
            }
        }
        final double scale = this.gradient.getScale();
        // A zero value skips the matrix entirely. Any other value rotates the shader by that many
        // degrees about the origin.
        if (scale != 0.0) {
            final Matrix localMatrix = new Matrix();
            localMatrix.setRotate((float)scale);
            shader.setLocalMatrix(localMatrix);
        }
        return shader;
    }

    private Rect2 computeBounds(final IntPoint[] array) {
        final Rect2 tmpBounds = this.tmpBounds;
        // Width and height are zeroed first, so nothing from the previous call's bounds remains.
        tmpBounds.width = 0;
        tmpBounds.height = 0;
        final int length = array.length;
        // An empty array gives an empty rectangle at (0, 0).
        if (length == 0) {
            final Rect2 tmpBounds2 = this.tmpBounds;
            final int n = 0;
            tmpBounds2.x = n;
            tmpBounds2.y = n;
        }
        else {
            final Point point = array[0];
            this.tmpBounds.x = point.x;
            this.tmpBounds.y = point.y;
            for (int i = 1; i < length; ++i) {
                final Point point2 = array[i];
                final int x = point2.x;
                final int y = point2.y;
                final Rect2 tmpBounds3 = this.tmpBounds;
                // A point left of or above the box moves its left or top edge. A point past the
                // right or bottom edge is passed to setWidth or setHeight.
                if (x < tmpBounds3.x) {
                    tmpBounds3.setLeft(x);
                }
                else if (x > tmpBounds3.getRight()) {
                    this.tmpBounds.setWidth(x);
                }
                final Rect2 tmpBounds4 = this.tmpBounds;
                if (y < tmpBounds4.y) {
                    tmpBounds4.setTop(y);
                }
                else if (y > tmpBounds4.getBottom()) {
                    this.tmpBounds.setHeight(y);
                }
            }
        }
        return this.tmpBounds;
    }

    private Paint applyPaint(final Shader shader) {
        if (this.paint == null) {
            // The Paint is built once and then reused. Flag 1 is Paint.ANTI_ALIAS_FLAG.
            this.paint = new Paint(1);
            this.paint.setFilterBitmap(true);
            this.paint.setAntiAlias(true);
        }
        // Style, color, shader and dither are set again on every call, because the cached Paint
        // may still hold the previous caller's shader.
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(this.type.getArgb());
        this.paint.setShader(shader);
        // Dithering is turned on only when a gradient shader is attached.
        this.paint.setDither(shader != null);
        return this.paint;
    }

    private void notifyChanged() {
        // Nothing is reported until a host is attached.
        if (this.host != null) {
            this.host.addListener(this);
        }
    }

    @Override
    public void attach(final ViewHost viewHost) {
        super.attach(viewHost);
        // A gradient created before attach still holds the old host, so it is moved to the new one
        // here.
        if (this.gradient != null) {
            this.gradient.attach(this.host);
        }
    }

    public void setAlpha(final int n) {
        this.type = this.type.darken(n);
        this.notifyChanged();
    }

    protected void setType(final ArgbColor argbColor, final int alpha) {
        this.type = argbColor;
        this.setAlpha(alpha);
    }

    public void copyFrom(final FillStyle fillStyle) {
        // Copies the scalar settings. lastType, the cached Paint and dirty keep this object's own
        // values.
        this.backType = fillStyle.backType;
        this.type = fillStyle.type;
        this.visible = fillStyle.visible;
        this.shape = fillStyle.shape;
        this.enabled = fillStyle.enabled;
        this.flagRetained = fillStyle.flagRetained;
        this.flagExtra = fillStyle.flagExtra;
        this.colorPoint = fillStyle.colorPoint;
        // The source gradient is copied into this object's own ElementStyle, creating one if
        // needed, rather than sharing the source's instance.
        if (fillStyle.gradient != null) {
            this.getGradient().copyFrom(fillStyle.gradient);
        }
        else {
            this.gradient = null;
        }
        this.notifyChanged();
    }

    public ArgbColor getType() {
        return this.type;
    }

    public ElementStyle getGradient() {
        if (this.gradient == null) {
            this.gradient = new ElementStyle(this.host);
        }
        return this.gradient;
    }

    public boolean hasGradient() {
        // Requires an existing gradient whose hidden field is true. Calling getGradient alone does
        // not make this return true.
        return this.gradient != null && this.gradient.hidden;
    }

    public Layout getTexture() {
        return null;
    }

    /**
     * With no area given there is nothing to size a gradient to, so no shader is set.
     */
    public Paint getPaint() {
        return this.applyPaint(null);
    }

    public Paint getPaint(final Rect2 rect2) {
        if (this.hasGradient()) {
            return this.applyPaint(this.createShader(rect2));
        }
        return this.applyPaint(null);
    }

    public Paint getPaint(final IntPoint[] array) {
        if (this.hasGradient()) {
            // The gradient spans the bounding box of the points. Points (5, 5) and (25, 15) start
            // the box at (5, 5).
            return this.applyPaint(this.createShader(this.computeBounds(array)));
        }
        return this.applyPaint(null);
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setColorType(final ArgbColor argbColor) {
        // updateColor, inherited from BaseElement, decides the stored value.
        this.type = this.updateColor(this.type, argbColor);
    }

    /**
     * Sets the color without any change notification, and also records it as lastType.
     */
    public void setFixedType(final ArgbColor type) {
        this.lastType = type;
        this.type = type;
    }

    public void setBackType(final ArgbColor argbColor) {
        this.backType = this.updateColor(this.backType, argbColor);
    }

    @Override
    public void invalidate() {
        this.notifyChanged();
        super.invalidate();
    }

    public void setGradientAlpha(final int n) {
        // The base color comes from ProjectionRenderer.pickPattern, and an existing gradient's
        // border width is set to the same n.
        this.type = ProjectionRenderer.pickPattern(n, this.type);
        if (this.gradient != null) {
            this.gradient.setBorderWidth(n);
        }
    }

    public void setVisible(final boolean b) {
        this.visible = this.updateFlag(this.visible, b);
    }

    public FillStyle(final ViewHost viewHost, final ArgbColor argbColor) {
        this(viewHost, argbColor, true);
    }

    public FillStyle(final ViewHost viewHost, final ArgbColor type, final boolean b) {
        super(viewHost);
        // These defaults are set first. type and visible are then overwritten by the arguments.
        this.visible = true;
        this.type = ArgbColor.WHITE_ALIAS;
        this.backType = ArgbColor.DEFAULT_BACK_ALIAS;
        this.colorPoint = FillMode.HATCHED;
        this.flagRetained = true;
        this.shape = PatternType.BACKWARD_DIAGONAL;
        this.flagExtra = true;
        this.bounds = new Rect2(0, 0, 0, 0);
        this.tmpBounds = new Rect2(0, 0, 0, 0);
        this.type = type;
        this.lastType = type;
        this.visible = b;
        // dirty starts out equal to the visible argument.
        this.dirty = b;
    }
}
