package axis;

import app.data.NumericValue;

/**
 * Holds a constant numeric value.
 */
public class ConstantValue extends NumericValue
{
    /**
     * Only the constructor assigns this, and the class has no setter, so the value stays fixed.
     */
    private double value;

    /**
     * Creates a new instance of the ConstantValue class with the specified value.
     *
     * @param value the numeric value to represent
     */
    public ConstantValue(double value)
    {
        this.value = value;
    }

    /**
     * Retrieves the value represented by this instance.
     *
     * @return the numeric value
     */
    public double getValue()
    {
        return value;
    }
}
