/*
 * Holds the data for one form as public fields: two view references, text fields, counters, flags,
 * an optional photo and a meal-register section. It has no methods, so callers read and write the
 * fields directly. Most strings start empty and most numbers start at zero. The lists start null,
 * except history, which starts as an empty list.
 */
package adapter.student;

import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class FormState {

    public EditText inputView;
    public TextView titleView;

    public String name = "";
    public String phone = "";
    public String email = "";
    public String address = "";
    public String city = "";
    public String postcode = "";
    public String remark = "";

    public int count = 0;
    public int step = 1;
    public int mode = 0;
    /**
     * limit starts at 3 and step at 1; every other int here starts at 0.
     */
    public int limit = 3;
    public int rows = 0;
    public int cols = 0;
    public int index = 0;
    public int page = 0;
    public int retries = 0;

    public double latitude = 0;
    public double longitude = 0;
    public double amount = 0;

    public boolean ready = false;
    public boolean dirty = false;
    public boolean valid = false;
    public boolean saved = false;
    public boolean loading = false;
    public boolean error = false;
    public boolean flagged = false;
    public boolean enabledFlag = false;
    public boolean visibleFlag = false;
    public boolean editing = false;
    public boolean changed = false;

    public String token = "";
    public String url = "";
    public String tag = "";
    public String key = "";
    public String source = "";
    public String label = "";
    public String hintText = "";
    public String summary = "";
    public String comment = "";

    /**
     * These three lists, and dayMenuGroups below, are null until assigned, so callers must check
     * for null before using them.
     */
    public ArrayList list = null;
    public ArrayList optionList = null;
    public ArrayList selections = null;
    public ArrayList history = new ArrayList();

    /**
     * photo starts null and hasPhoto false; the class does not tie the two together, so callers
     * keep them in step.
     */
    public Bitmap photo = null;
    public String signature = "";
    public boolean hasPhoto = false;

    public String currency = "";

    // Meal register: the student's register row, day menus and week menu
    public String transactionGuid = "";
    public ArrayList dayMenuGroups = null;
    public String weekMenuGuid = "";
}
