package app.util2;

import android.view.View;

/**
 * The ActionMenuPopup under the names its callers use: addAction/addActionItem add an entry, and
 * setAnimStyle and the like choose the position that picks its animation (1-5).
 */
public class ActionPopup extends ActionMenuPopup {

    public ActionPopup(View anchor) {
        super(anchor);
    }

    public void addAction(PopupMenuItem item) { addItem(item); }
    public void addActionItem(PopupMenuItem item) { addItem(item); }

    public void setAnimStyle(int position) { setPosition(position); }
    public void setAnimationStyle(int position) { setPosition(position); }
    public void setDirection(int position) { setPosition(position); }
    public void setGravity(int position) { setPosition(position); }
    public void setDisplayStyle(int position) { setPosition(position); }
    public void setStyle(int position) { setPosition(position); }
}
