/*
 * Mutable set of a question's input limits and defaults. The min, max, default and display values
 * are strings, and dataType starts as Integer.
 */
package app.list2;

public class QuestionSettings
{
    public String guid = "";
    public String description = "";
    public int minLength = 0;
    public int maxLength = 0;
    public String defaultValue = "0";
    public String minValue = "0";
    public String maxValue = "0";
    public String hint = "";
    public Boolean required = false;
    public Boolean editable = false;
    public String dataType = "Integer";
    public String displayValue = "0";
    /**
     * Only lowerBound has an initializer; upperBound still defaults to 0.0.
     */
    public double upperBound, lowerBound = 0;

}
