/*
 * Fills a list of chart rows. For each Row, getView reads a description, a datatype, seven weekly
 * values (Week0 to Week6) and three range thresholds, then colours and formats the seven value
 * cells. Any missing weekly value is written back into the Row as "0", and the click handler later
 * reads those same keys. A tap collects the seven start dates and values into JSON objects, finds
 * their minimum and maximum, and builds a GraphView with one ChartSeries and a y-axis sized from
 * that spread. The periodType given at construction only picks the date label pattern, while
 * AppSettings supplies the extended-weeks switch and the location in the graph title.
 */
package app.list2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import app.util2.DateUtils;
import app.util2.ChartSeries;
import app.util2.GraphView;
import app.util2.Row;
import com.zalvevel.R;
import com.zalvevel.common.AppSettings;

/**
 * Binds each Row to an item_chart row showing up to seven weekly values coloured by the
 * record's ranges. Tapping a row opens a GraphView of those weeks.
 */
public class ChartRowAdapter extends BaseAdapter {

    /**
     * Needed both to resolve colours through ContextCompat and as the context for each GraphView
     * opened on tap.
     */
    private Activity activity;
    private LayoutInflater inflater;

    /**
     * The caller's list is stored as given, not copied, and every element must be a Row. getView
     * also writes default week values into these Rows.
     */
    public ArrayList items;
    /**
     * Only compared with 0: 0 labels the graph's dates "dd MMM" and any other value labels them
     * "MMM yyyy".
     */
    private int periodType;

    public ChartRowAdapter(Activity act, ArrayList data, int peridType) {
        activity    = act;
        items       = data;
        periodType  = peridType;

        inflater    = LayoutInflater.from(act);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Row getItem(int position){
        // The list is untyped, and every element must be a Row or this cast fails.
        return (Row) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View myView 	= null;
        ViewHolder view = null;

        // A new row is inflated only when there is no recycled view. The holder is kept as the
        // view's tag, so later calls skip the seven findViewById lookups.
        if (convertView == null) {

            myView = inflater.inflate(R.layout.item_chart, null,false);

            view = new ViewHolder();
            view.description = (TextView) myView.findViewById(R.id.chart_name);

            view.week0Value = (TextView) myView.findViewById(R.id.week0);
            view.week1Value = (TextView) myView.findViewById(R.id.week1);
            view.week2Value = (TextView) myView.findViewById(R.id.week2);
            view.week3Value = (TextView) myView.findViewById(R.id.week3);
            view.week4Value = (TextView) myView.findViewById(R.id.week4);
            view.week5Value = (TextView) myView.findViewById(R.id.week5);
            view.week6Value = (TextView) myView.findViewById(R.id.week6);

            myView.setTag(view);
        } else {
            myView 	= convertView;
            view 	= (ViewHolder)convertView.getTag();
        }

        // Every cell is set again below on each call, so a recycled view shows nothing from the
        // row it held before.
        final Row record = (Row) items.get(position);

        // populate the view with data
        String description = record.getValue("CustomDescription");
        if (description == null || description.equals("")) {
            description = record.getValue("Description");
            view.description.setText(description);
        } else {
            view.description.setText(description);
        }

        // With no Datatype the row falls back to "N", so values show as whole numbers.
        String datatype = record.getValue("Datatype");
        if (datatype == null) {
            datatype = "N";
        }

        // Non-empty week text must parse as a double, and getView does not catch that parse. Empty
        // or absent text counts as 0 and is stored back as "0". That leaves a "value" key in the
        // JSON the tap handler builds, which its getString calls need.
        String week0Value = record.getValue("Week0");
        double week0 = 0;
        if (week0Value != null && week0Value.length()>0) {
            week0 = Double.parseDouble(week0Value);
        } else {
            week0Value = "0";
            record.setValue("Week0",week0Value);
        }

        String week1Value = record.getValue("Week1");
        double week1 = 0;
        if (week1Value != null && week1Value.length()>0) {
            week1 = Double.parseDouble(week1Value);
        } else {
            week1Value = "0";
            record.setValue("Week1",week1Value);
        }

        String week2Value = record.getValue("Week2");
        double week2 = 0;
        if (week2Value != null && week2Value.length()>0) {
            week2 = Double.parseDouble(week2Value);
        } else {
            week2Value = "0";
            record.setValue("Week2",week2Value);
        }

        String week3Value = record.getValue("Week3");
        double week3 = 0;
        if (week3Value != null && week3Value.length()>0) {
            week3 = Double.parseDouble(week3Value);
        } else {
            week3Value = "0";
            record.setValue("Week3",week3Value);
        }

        String week4Value = record.getValue("Week4");
        double week4 = 0;
        if (week4Value != null && week4Value.length()>0) {
            week4 = Double.parseDouble(week4Value);
        } else {
            week4Value = "0";
            record.setValue("Week4",week4Value);
        }

        String week5Value = record.getValue("Week5");
        double week5 = 0;
        if (week5Value != null && week5Value.length()>0) {
            week5 = Double.parseDouble(week5Value);
        } else {
            week5Value = "0";
            record.setValue("Week5",week5Value);
        }

        String week6Value = record.getValue("Week6");
        double week6 = 0;
        if (week6Value != null && week6Value.length()>0) {
            week6 = Double.parseDouble(week6Value);
        } else {
            week6Value = "0";
            record.setValue("Week6",week6Value);
        }

        view.week0Value.setTextColor(ContextCompat.getColor(activity, com.zalvevel.R.color.zalvevel_white));
        view.week1Value.setTextColor(ContextCompat.getColor(activity, com.zalvevel.R.color.zalvevel_white));
        view.week2Value.setTextColor(ContextCompat.getColor(activity, com.zalvevel.R.color.zalvevel_white));
        view.week3Value.setTextColor(ContextCompat.getColor(activity, com.zalvevel.R.color.zalvevel_white));
        view.week4Value.setTextColor(ContextCompat.getColor(activity, com.zalvevel.R.color.zalvevel_white));
        view.week5Value.setTextColor(ContextCompat.getColor(activity, com.zalvevel.R.color.zalvevel_white));
        view.week6Value.setTextColor(ContextCompat.getColor(activity, com.zalvevel.R.color.zalvevel_white));

        // Weeks 3 to 6 are hidden first and shown again only when AppSettings.showExtendedWeeks is
        // set. A recycled view then never keeps the previous row's visibility.
        view.week3Value.setVisibility(View.GONE);
        view.week4Value.setVisibility(View.GONE);
        view.week5Value.setVisibility(View.GONE);
        view.week6Value.setVisibility(View.GONE);
        if (AppSettings.showExtendedWeeks) {
            view.week3Value.setVisibility(View.VISIBLE);
            view.week4Value.setVisibility(View.VISIBLE);
            view.week5Value.setVisibility(View.VISIBLE);
            view.week6Value.setVisibility(View.VISIBLE);
        }

        /** get values from record **/
        double green = 0;
        // A missing or empty threshold counts as 0. In color, 0 for Green_Range turns off the
        // green colour.
        String greenString  = record.getValue("Green_Range");
        if (greenString != null && greenString.length()>0) {
            green = Double.parseDouble(greenString);
        }

        double ambar = 0;
        String ambarString  = record.getValue("Ambar_Range");
        if (ambarString != null && ambarString.length()>0) {
            ambar = Double.parseDouble(ambarString);
        }

        double black = 0;
        String blackString  = record.getValue("Black_Range");
        if (blackString != null && blackString.length()>0) {
            black = Double.parseDouble(blackString);
        }

        /** set color of values based on ranges **/

        // week0
        view.week0Value.setTextColor(color(week0, ambar, green, black));

        // week1
        view.week1Value.setTextColor(color(week1, ambar, green, black));

        // week2
        view.week2Value.setTextColor(color(week2, ambar, green, black));

        // week3
        view.week3Value.setTextColor(color(week3, ambar, green, black));

        // week4
        view.week4Value.setTextColor(color(week4, ambar, green, black));

        // week5
        view.week5Value.setTextColor(color(week5, ambar, green, black));

        // week6
        view.week6Value.setTextColor(color(week6, ambar, green, black));

        // Only "%", "N", "D" and the pound sign format the row text. Any other type shows the raw
        // values. For example, 0.456 as "%" shows
        // "46%". 12.6 shows "13" as "N", "12.60" as "D" and "£12.60" with the pound sign.
        view.week0Value.setText(week0Value);
        view.week1Value.setText(week1Value);
        view.week2Value.setText(week2Value);
        view.week3Value.setText(week3Value);
        view.week4Value.setText(week4Value);
        view.week5Value.setText(week5Value);
        view.week6Value.setText(week6Value);
        // Each matching format replaces the raw text set just above. The match ignores case, so
        // "n" and "d" also apply.
        if (datatype.equalsIgnoreCase("%")) {
            view.week0Value.setText(String.format("%1.0f", week0 * 100) + "%");
            view.week1Value.setText(String.format("%1.0f", week1 * 100) + "%");
            view.week2Value.setText(String.format("%1.0f", week2 * 100) + "%");
            view.week3Value.setText(String.format("%1.0f", week3 * 100) + "%");
            view.week4Value.setText(String.format("%1.0f", week4 * 100) + "%");
            view.week5Value.setText(String.format("%1.0f", week5 * 100) + "%");
            view.week6Value.setText(String.format("%1.0f", week6 * 100) + "%");
        }

        if (datatype.equalsIgnoreCase("N")) {
            view.week0Value.setText(String.format("%1.0f", week0));
            view.week1Value.setText(String.format("%1.0f", week1));
            view.week2Value.setText(String.format("%1.0f", week2));
            view.week3Value.setText(String.format("%1.0f", week3));
            view.week4Value.setText(String.format("%1.0f", week4));
            view.week5Value.setText(String.format("%1.0f", week5));
            view.week6Value.setText(String.format("%1.0f", week6));
        }

        if (datatype.equalsIgnoreCase("D")) {
            view.week0Value.setText(String.format("%1.2f", week0));
            view.week1Value.setText(String.format("%1.2f", week1));
            view.week2Value.setText(String.format("%1.2f", week2));
            view.week3Value.setText(String.format("%1.2f", week3));
            view.week4Value.setText(String.format("%1.2f", week4));
            view.week5Value.setText(String.format("%1.2f", week5));
            view.week6Value.setText(String.format("%1.2f", week6));
        }

        if (datatype.equalsIgnoreCase("\u00A3")) {
            view.week0Value.setText(String.format("\u00A3%1.2f", week0));
            view.week1Value.setText(String.format("\u00A3%1.2f", week1));
            view.week2Value.setText(String.format("\u00A3%1.2f", week2));
            view.week3Value.setText(String.format("\u00A3%1.2f", week3));
            view.week4Value.setText(String.format("\u00A3%1.2f", week4));
            view.week5Value.setText(String.format("\u00A3%1.2f", week5));
            view.week6Value.setText(String.format("\u00A3%1.2f", week6));
        }

        // Listen for ListView Item Click
        myView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Used when the record has no GraphicTypeId.
                int graphType = 1;

                // Index i holds Week i's start date and value, so the first entry is Week0 and the
                // last is Week6.
                ArrayList weeklies = new ArrayList();

                try {
                    JSONObject weekly0 = new JSONObject();
                    // If a start date is missing, the key is left out of the object. The getString
                    // on that key then throws, the catch below takes it, and no graph opens.
                    weekly0.put("startDate", record.getValue("StartDateWeek0"));
                    weekly0.put("value", record.getValue("Week0"));
                    weeklies.add(weekly0);
                    JSONObject weekly1 = new JSONObject();
                    weekly1.put("startDate", record.getValue("StartDateWeek1"));
                    weekly1.put("value", record.getValue("Week1"));
                    weeklies.add(weekly1);
                    JSONObject weekly2 = new JSONObject();
                    weekly2.put("startDate", record.getValue("StartDateWeek2"));
                    weekly2.put("value", record.getValue("Week2"));
                    weeklies.add(weekly2);
                    JSONObject weekly3 = new JSONObject();
                    weekly3.put("startDate", record.getValue("StartDateWeek3"));
                    weekly3.put("value", record.getValue("Week3"));
                    weeklies.add(weekly3);
                    JSONObject weekly4 = new JSONObject();
                    weekly4.put("startDate", record.getValue("StartDateWeek4"));
                    weekly4.put("value", record.getValue("Week4"));
                    weeklies.add(weekly4);
                    JSONObject weekly5 = new JSONObject();
                    weekly5.put("startDate", record.getValue("StartDateWeek5"));
                    weekly5.put("value", record.getValue("Week5"));
                    weeklies.add(weekly5);
                    JSONObject weekly6 = new JSONObject();
                    weekly6.put("startDate", record.getValue("StartDateWeek6"));
                    weekly6.put("value", record.getValue("Week6"));
                    weeklies.add(weekly6);

                    if (record.getValue("GraphicTypeId") != null)
                        graphType = Integer.parseInt(record.getValue("GraphicTypeId"));

                    // GraphicColor is read as "#RRGGBB", two hex digits per channel. For example
                    // "#1A2B3C" gives r=26, g=43, b=60. A shorter or absent value throws and is
                    // caught below, so the tap does nothing.
                    int r = Integer.valueOf(record.getValue("GraphicColor").substring(1, 3), 16);
                    int g = Integer.valueOf(record.getValue("GraphicColor").substring(3, 5), 16);
                    int b = Integer.valueOf(record.getValue("GraphicColor").substring(5, 7), 16);

                    // The x-axis runs from Week6's start date (the oldest) to Week0's.
                    final String minDate = (((JSONObject) weeklies.get(weeklies.size() - 1)).getString("startDate"));
                    final String maxDate = (((JSONObject) weeklies.get(0)).getString("startDate"));
                    // Both bounds start from Week0's value. The loop below then widens them over
                    // all seven entries, Week0 included.
                    double minVal = (Double.parseDouble(((JSONObject) weeklies.get(0)).getString("value")));
                    double maxVal = (Double.parseDouble(((JSONObject) weeklies.get(0)).getString("value")));

                    GraphView graph = null;
                    String chartName = record.getValue("CustomDescription");
                    if (chartName != null && !chartName.equals("")) {
                        // The title prefers CustomDescription, the same fallback the row text
                        // uses, and appends the location from AppSettings.
                        graph = new GraphView(activity, chartName + " at " + AppSettings.locationAddress);
                    } else {
                        graph = new GraphView(activity, record.getValue("Description") + " at " + AppSettings.locationAddress);
                    }
                    graph.setYAxis(45.0, 70.0, 5.0, "");

                    if (periodType == 0) {
                        graph.setXAxis(DateUtils.parseDateOnly(minDate), DateUtils.parseDateOnly(maxDate), 3, "dd MMM");
                    } else {
                        graph.setXAxis(DateUtils.parseDateOnly(minDate), DateUtils.parseDateOnly(maxDate), 3, "MMM yyyy");
                    }

                    ChartSeries series = new ChartSeries(graphType, 2, 1, record.getValue("Description"), r, g, b);

                    // One pass both adds each week as a dated point and tracks the minimum and
                    // maximum values for the y-axis.
                    Iterator iter = weeklies.iterator();
                    while (iter.hasNext()) {
                        JSONObject weekly = (JSONObject) iter.next();

                        if (minVal > Double.parseDouble(weekly.getString("value")))
                            minVal = Double.parseDouble(weekly.getString("value"));

                        if (maxVal < Double.parseDouble(weekly.getString("value")))
                            maxVal = Double.parseDouble(weekly.getString("value"));

                        series.addPoint(DateUtils.parseDateOnly(weekly.getString("startDate")), Double.parseDouble(weekly.getString("value")));

                    }

                    // Unlike the row text, which needs an exact match, any Datatype that contains
                    // "%" gives a percent axis here.
                    String yaxisType = record.getValue("Datatype");
                    if (yaxisType == null) {
                        yaxisType = "";
                    }
                    // This is true for every axis except a percent one.
                    series.plainNumberFormat = true;

                    if (yaxisType.contains("%")) {
                        series.plainNumberFormat = false;
                        // Percent values are fractions, so the step is not rounded. Values
                        // 0.2..0.7 give step 0.1, with bounds 0.1 and 0.8.
                        double stepSize = (maxVal - minVal) / 5;
                        // A minimum of exactly 0 keeps the axis floor at 0 and pads only the top
                        // by one step.
                        if (minVal == 0) {
                            graph.setYAxis(minVal, maxVal + stepSize, stepSize, "#%");
                        } else {
                            graph.setYAxis(minVal - stepSize, maxVal + stepSize, stepSize, "#%");
                        }
                    } else {

                        boolean isMinAndMaxSame = false;
                        // When all values are equal, maxVal is doubled so the step below comes
                        // from a non-zero spread. For example, all values 10 give maxVal 20 and
                        // step int(10/5)+1 = 3. The top then uses (int)20/2 + 3 = 13, so the
                        // halving restores the real maximum.
                        if (maxVal == minVal) {
                            isMinAndMaxSame = true;
                            maxVal = 2 * maxVal;
                        }

                        // The step is the truncated fifth of the spread plus one, so it is at
                        // least 1. For example, min 12 and max 37 give int(25/5)+1 = 6.
                        double stepSize = (double) ((int) ((maxVal - minVal) / 5) + 1);

                        // When every value is 0, maxVal stays 0 and the step is 1, so the axis
                        // runs from 0 to 1.
                        if (minVal == 0) {
                            if (isMinAndMaxSame == true)
                                graph.setYAxis(minVal, (double) ((int) maxVal / 2) + stepSize, stepSize, "");
                            else
                                graph.setYAxis(minVal, (double) ((int) maxVal) + stepSize, stepSize, "");
                        } else {
                            // Both bounds are truncated to whole numbers before padding by one
                            // step. For example, min 12, max 37 and step 6 give an axis from 6 to
                            // 43.
                            graph.setYAxis((double) ((int) minVal) - stepSize, (isMinAndMaxSame == true ? (double) ((int) maxVal / 2) : (double) ((int) maxVal)) + stepSize, stepSize, "");

                        }
                    }

                    graph.addSeries(series);
                    graph.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return myView;
    }

    /**
     * Picks a cell colour from the thresholds, checked in this order: below ambar gives the ambar
     * colour, else below black gives chart_black, else at or above a positive green gives
     * chart_green, else white. For example, with ambar 50, black 60 and green 80, the values 40,
     * 55, 85 and 70 give ambar, black, green and white. With every threshold 0, only negative
     * values change colour, and they show as ambar.
     */
    private int color(double value, double ambar, double green, double black) {
        int value_color = ContextCompat.getColor(activity, com.zalvevel.R.color.zalvevel_white);

        if (value < ambar) {
            value_color = ContextCompat.getColor(activity, com.zalvevel.R.color.ambar);
        } else if (value < black) {
            value_color = ContextCompat.getColor(activity, com.zalvevel.R.color.chart_black);
        } else if (value >= green) {
            if (green > 0) {
                value_color = ContextCompat.getColor(activity, com.zalvevel.R.color.chart_green);
            }
        }
        return value_color;
    }

    // holder class to contain inflated xml file elements
    public static class ViewHolder {

        public TextView description;

        /**
         * These fields follow R.id.week0 to R.id.week6 in order, so weekNValue always shows the
         * record's WeekN.
         */
        public TextView week0Value;
        public TextView week1Value;
        public TextView week2Value;
        public TextView week3Value;
        public TextView week4Value;
        public TextView week5Value;
        public TextView week6Value;
    }
}
