/*
 * Collects chart settings into an ActivityContext and opens the chart activity with them.
 * addSeries appends to its events list, and setXAxis and setYAxis store the axis limits and
 * labels. show publishes the object through the static GlobalDataStore.graphData field instead of
 * the Intent, then starts the chart activity. show does nothing until at least one series has been
 * added.
 */
package app.util2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalvevel.common.CyTeeChartGraph;

import java.util.Date;

public class GraphView {

    private Activity activity;

    private ActivityContext graphData = null;

    public GraphView(Activity activity, String version) {
        Logger.log("CyGraphView CyGraphView ");
        this.activity = activity;
        graphData = new ActivityContext();
        graphData.version = version;
    }

    public void addSeries(ChartSeries series){
        Logger.log("CyGraphView AddSeries ");
        graphData.events.add(series);
    }

    /**
     * firstDate comes first and lastDate second. This call also sets pinned and priority.
     */
    public void setXAxis(Date firstDate, Date lastDate, int maxPoints, String label){
        Logger.log("CyGraphView SetXAxis ");
        graphData.startDate = firstDate;
        graphData.endDate = lastDate;
        graphData.pinned = true;
        graphData.priority = 1;
        graphData.count = maxPoints;
        graphData.label = label;
    }

    public void setYAxis(double maxSizeMb, double maxProgress, double maxRating, String category){
        Logger.log("CyGraphView SetYAxis ");
        // The y-axis limits go into fields named sizeMB, progress and rating, and the category
        // goes into notes.
        graphData.sizeMB = maxSizeMb;
        graphData.progress = maxProgress;
        graphData.rating = maxRating;
        graphData.notes = category;
    }

    public void show(){
        Logger.log("CyGraphView Show ");
        if (graphData.events.size() > 0){
            // -- hand the graph data to the chart activity
            com.zalvevel.common.GlobalDataStore.graphData = graphData;
            Intent iGraph = new Intent(activity, CyTeeChartGraph.class);
            Bundle extras = new Bundle();
            // Request code 99 identifies this chart launch when the caller's onActivityResult
            // runs.
            activity.startActivityForResult(iGraph, 99);
        }
    }
}
