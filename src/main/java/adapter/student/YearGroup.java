package adapter.student;

import java.util.ArrayList;

/**
 * One year, class or key-stage group of the meal register with its done/total counts and payment
 * totals; in year mode its classes hold the per-class figures (filled by CyMRegStdYear.loadYears).
 */
public class YearGroup {
    public String guId = "";
    public String yearId = "";
    public String name = "";
    public int studentCount;
    public int totalCount;
    public double cashTotal;
    public double chequeTotal;
    public int cashCount;
    public int chequeCount;
    public int markedCount;
    public int mealCount;
    public ArrayList classes = new ArrayList();
}
