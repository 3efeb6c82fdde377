/*
 * A plain holder of public fields. The constructor sets the flags to false, the numbers to zero,
 * the strings and label to empty, the dates to null and events to a new empty list.
 */
package app.util2;

import java.util.ArrayList;
import java.util.Date;

public class ActivityContext {
  public boolean installed;
  public boolean downloading;
  public boolean enabled;
  public String version;
  public double sizeMB;
  public double progress;
  public double rating;
  public double downloadedMB;
  public double totalMB;
  public double speed;
  public int priority;
  public String notes;
  public boolean pinned;
  public Date startDate;
  public Date endDate;
  public int count;
  public String label;

    /**
     * A raw list that always starts empty rather than null.
     */
    public ArrayList events;

  public ActivityContext() {
    this.installed = false;
    this.downloading = false;
    this.enabled = false;
    this.version = "";
    this.sizeMB = 0.0;
    this.progress = 0.0;
    this.rating = 0.0;
    this.notes = "";
    this.pinned = false;
     this.downloadedMB = 0;
     this.totalMB = 0;
     this.speed = 0;
      this.priority = 0;
      this.startDate = null;
      this.endDate = null;
      this.count = 0;
      this.label = "";

      this.events = new ArrayList();
  }
}
