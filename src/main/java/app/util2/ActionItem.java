package app.util2;

import android.view.View;

/**
 * A PopupMenuItem under the setter names its callers use.
 */
public class ActionItem extends PopupMenuItem {
    public void setTitle(String title) { setLabel(title); }
    public void setOnClickListener(View.OnClickListener listener) { setListener(listener); }
    public void setAction(View.OnClickListener listener) { setListener(listener); }
    public void setClickListener(View.OnClickListener listener) { setListener(listener); }
}
