/*
 * Holds a pixel rectangle as a top-left corner plus a size, with a copy constructor, two text
 * forms and a hit test.
 */
package app.geometry;

/**
 * A rectangle on the screen: position (top, left) and size, in pixels.
 */
public final class Bounds
{
    public int top;
    public int left;
    public int width;
    public int height;

    public Bounds(int top, int left, int width, int height)
    {
        this.top = top;
        this.left = left;
        this.width = width;
        this.height = height;
    }

    public Bounds(Bounds other)
    {
        this(other.top, other.left, other.width, other.height);
    }

    public String describe()
    {
        return "top: " + this.top + ", left: " + this.left + ", width: " + this.width + ", height: " + this.height;
    }

    /**
     * "[left,top][right,bottom]".
     */
    public String toShortString()
    {
        // Right and bottom are left+width and top+height; for example, left 10 and width 100 give
        // right 110.
        return "[" + this.left + "," + this.top + "][" + (this.left + this.width) + "," + (this.top + this.height) + "]";
    }

    public boolean contains(float x, float y)
    {
        // Right and bottom edges are exclusive: with left 10 and width 100, x 110 is outside but
        // 109.5 is inside.
        return x >= this.left && x < this.left + this.width && y >= this.top && y < this.top + this.height;
    }
}
