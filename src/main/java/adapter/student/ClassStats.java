/*
 * Holds the tallies for one class in a year list: name, student counts, cash and cheque totals
 * with their counts, and meal and marked counts.
 */
package adapter.student;

public class ClassStats {
    public String className;
    public int studentCount;
    public int totalCount;
    public double cashTotal;
    public double chequeTotal;
    public int mealCount;
    public int cashCount;
    public int chequeCount;
    public int markedCount;

    public ClassStats() {
        className = "";
        studentCount = 0;
        totalCount = 0;
        cashTotal = 0;
        chequeTotal = 0;
        mealCount = 0;
        markedCount = 0;
        cashCount = 0;
        chequeCount = 0;
    }
}
