/*
 * Holds the drawing attributes of one chart element: position, fill, border and text colors,
 * border width, scale, rotation, opacity, a segment array and two visibility flags. The setters
 * for position and border color compare by reference and call invalidate only when the value
 * changes. The other setters pass the old and new values through the inherited apply helpers.
 * applyTo pushes these attributes onto a canvas and then draws a rectangle.
 */
package app.chart3d;

import app.chart.BaseElement;
import app.chart.Rect2;
import app.chart.ViewHost;

public class ElementStyle extends BaseElement implements Cloneable
{
	private IntPoint[] segments = null;

	protected boolean hidden;

	private Position position = Position.FIRST;
	private ArgbColor fillColor = ArgbColor.GOLD_ALIAS;
	private ArgbColor borderColor = ArgbColor.DARK_GRAY_ALIAS;
	private ArgbColor textColor = ArgbColor.WHITE_ALIAS;
	private int borderWidth = 0;
	private double scale = 0;
	private int rotation = 0;
	private int opacity = 0;
	private boolean strokeVisible;

	public ElementStyle(ViewHost viewHost)
	{
		super(viewHost);
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	/**
	 * Copies all eleven fields of this class by assignment, so the segments array and the color
	 * objects end up shared with source. State held by BaseElement is not copied.
	 */
	public void copyFrom(ElementStyle source)
	{
		this.scale = source.scale;
		this.position = source.position;
		this.fillColor = source.fillColor;
		this.borderColor = source.borderColor;
		this.textColor = source.textColor;
		this.rotation = source.rotation;
		this.opacity = source.opacity;
		this.segments = source.segments;
		this.strokeVisible = source.strokeVisible;
		this.hidden = source.hidden;
		this.borderWidth = source.borderWidth;
	}


	/**
	 * The copy comes first so that the style held by the canvas already matches this one by the
	 * time draw runs.
	 */
	public void applyTo(Canvas2 canvas, Rect2 rect)
	{
		canvas.getStyle().getElementStyle().copyFrom(this);
		canvas.draw(rect);
	}

	public double getScale()
	{
		return scale;
	}

	public Position getPosition()
	{
		return position;
	}

	public ArgbColor getTextColor()
	{
		return textColor;
	}

	public ArgbColor getBorderColor()
	{
		return borderColor;
	}

	public int getRotation()
	{
		return rotation;
	}

	public int getOpacity()
	{
		return opacity;
	}

	public ArgbColor getFillColor()
	{
		return fillColor;
	}

	public boolean isStrokeVisible()
	{
		return strokeVisible;
	}

	public void setPosition(Position position)
	{
		if (this.position != position)
		{
			this.position = position;
			invalidate();
		}
	}

	public void setTextColor(ArgbColor value)
	{
		textColor = applyColor(textColor, value);
	}

	public void setBorderColor(ArgbColor color)
	{
		// This compares references, so an equal but distinct ArgbColor still counts as a change.
		// Stroke visibility follows the new color, so passing ArgbColor.TRANSPARENT turns the
		// stroke off. A later setStrokeVisible call can override that.
		if (borderColor != color)
		{
			borderColor = color;
			strokeVisible = !color.isTransparent();
			invalidate();
		}
	}

	public void setFillColor(ArgbColor value)
	{
		fillColor = applyColor(fillColor, value);
	}

	public void setBorderWidth(int value)
	{
		borderWidth = applyValue(borderWidth, value);
	}

	public void setStrokeVisible(boolean value)
	{
		strokeVisible = applyFlag(strokeVisible, value);
	}

	public void setHidden(boolean value)
	{
		hidden = applyFlag(hidden, value);
	}
}
