/*
 * Mutable pair of a count and an enabled flag with plain accessors; they start at zero and false.
 */
package app.list2;

public class ToggleCounter
{
    private int count;
    private boolean enabled;

    public int getCount()
    {
        return count;
    }

    public boolean getEnabled()
    {
        return enabled;
    }

    public void setCount(int value)
    {
        this.count = value;
    }

    public void setEnabled(boolean value)
    {
        this.enabled = value;
    }


}
