/*
 * Holds the icon, label and click listener of one ActionMenuPopup entry.
 */
package app.util2;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Fields left unset stay null; ActionMenuPopup then hides the icon or label, or attaches no click
 * listener.
 */
public class PopupMenuItem {

    private Drawable icon;
    private String label;
    private View.OnClickListener listener;

    public Drawable getIcon() {
        return icon;
    }

    public View.OnClickListener getListener() {
        return listener;
    }

    public String getLabel() {
        return label;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
