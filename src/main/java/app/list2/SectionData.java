/*
 * Holds a section title, its entries and nested integer link lists, both null.
 */
package app.list2;

import java.util.ArrayList;

public class SectionData
{
    public String title = "";
    public ArrayList entries = null;
    public ArrayList<ArrayList<Integer>> links = null;


}
