/*
 * A settings record of public fields: text labels and affixes, numeric bounds, visibility switches
 * and three lists. The no-argument constructor sets every field to the same value its initializer
 * gives, except the three lists, which have no initializer and are created empty there. The copy
 * constructor takes each field from another instance, sharing its lists rather than copying them.
 */
package adapter.student;

import java.util.ArrayList;

public class Settings2 {

    /**
     * Null when the object is not built through a constructor that assigns it; both constructors
     * shown do assign it.
     */
    public ArrayList items;
    public int count = 0;
    public String unit = "";
    public String pattern = "";
    public boolean hidden = false;
    public boolean required = false;
    public String memo = "";
    public String note = "";
    public String remark = "";
    public ArrayList choices;
    public ArrayList options;
    /**
     * The six show flags default to true, unlike visible, enabled, editable and checked, which
     * default to false.
     */
    public boolean showDate = true;
    public boolean showBadge = true;
    public boolean showLevel = true;
    public boolean showCode = true;
    public boolean showSubtitle = true;
    public boolean showTitle = true;
    public int level = 0;
    public boolean locked = false;
    public String hint = "";
    public String label = "";
    public String format = "";
    public String suffix = "";
    public String prefix = "";
    /**
     * step defaults to 1 while minValue and maxValue both start at 0, so a fresh instance has an
     * empty range of one value.
     */
    public int step = 1;
    public int maxValue = 0;
    public int minValue = 0;
    public String endTime = "";
    public String startTime = "";
    public String location = "";
    public boolean checked = false;
    public boolean editable = false;
    public boolean enabled = false;
    public boolean visible = false;
    public String code = "";
    public String subtitle = "";
    public String title = "";

    public Settings2() {
        this.title = "";
        this.subtitle = "";
        this.code = "";
        this.visible = false;
        this.enabled = false;
        this.editable = false;
        this.checked = false;
        this.location = "";
        this.startTime = "";
        this.endTime = "";
        this.minValue = 0;
        this.maxValue = 0;
        this.step = 1;
        this.prefix = "";
        this.suffix = "";
        this.format = "";
        this.label = "";
        this.locked = false;
        this.hint = "";
        this.level = 0;
        this.showTitle = true;
        this.showSubtitle = true;
        this.showCode = true;
        this.showLevel = true;
        this.showBadge = true;
        this.showDate = true;
        // Creating the lists here means a default instance starts with empty, non-null options,
        // choices and items.
        this.options = new ArrayList();
        this.choices = new ArrayList();
        this.remark = "";
        this.note = "";
        this.memo = "";
        this.required = false;
        this.hidden = false;
        this.pattern = "";
        this.unit = "";
        this.count = 0;
        this.items = new ArrayList();
    }

    /**
     * src must not be null, or the first field read throws NullPointerException.
     */
    public Settings2(Settings2 src) {
        this.title = src.title;
        this.subtitle = src.subtitle;
        this.code = src.code;
        this.visible = src.visible;
        this.enabled = src.enabled;
        this.editable = src.editable;
        this.checked = src.checked;
        this.location = src.location;
        this.startTime = src.startTime;
        this.endTime = src.endTime;
        this.minValue = src.minValue;
        this.maxValue = src.maxValue;
        this.step = src.step;
        this.prefix = src.prefix;
        this.suffix = src.suffix;
        this.format = src.format;
        this.label = src.label;
        this.hint = src.hint;
        this.locked = src.locked;
        this.level = src.level;
        this.showTitle = src.showTitle;
        this.showSubtitle = src.showSubtitle;
        this.showCode = src.showCode;
        this.showLevel = src.showLevel;
        this.showBadge = src.showBadge;
        this.showDate = src.showDate;
        // The lists are assigned by reference, so both instances share them: adding to the copy's
        // options also changes src.options. Strings are immutable, so sharing those is harmless.
        this.options = src.options;
        this.choices = src.choices;
        this.remark = src.remark;
        this.note = src.note;
        this.memo = src.memo;
        this.required = src.required;
        this.hidden = src.hidden;
        this.pattern = src.pattern;
        this.unit = src.unit;
        this.count = src.count;
        this.items = src.items;
    }
}
