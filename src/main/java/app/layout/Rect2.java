/*
 * Holds the four integer edges of a rectangle; the constructor takes them in the order left, top,
 * bottom, right, so callers must not assume left, top, right, bottom.
 */
package app.layout;

public class Rect2 
{
    public int right;		
    private int top;		
    private int left;		
    private int bottom;		

    public Rect2(int left, int top, int bottom, int right)
    {
        this.left = left;
        this.top = top;
        this.bottom = bottom;
        this.right = right;
    }
    
    public int getTop()
    {
        return top;
    }

    public int getRight()
    {
        return right;
    }

    public int getBottom()
    {
        return bottom;
    }

}
