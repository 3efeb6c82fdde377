/*
 * Mutable holder of a title, kind, selected index and item list; the constructor gives it an empty
 * list.
 */
package app.list2;

import java.util.ArrayList;

public class CategoryData
{
    public ArrayList items = null;
    public int selectedIndex = 0;
    public String title = "";
    public int kind = 0;

    public CategoryData()
    {
        this.items = new ArrayList<String>();
    }

}
