/*
 * Wraps one PopupWindow built on the anchor's context. setContentView keeps the root view so that
 * preShow can install it again while it sizes and configures the window just before it is shown.
 * The window can be dismissed directly or watched through a dismiss listener. setContentView has
 * to come before preShow, or preShow installs a null root.
 */
package app.util2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A PopupWindow anchored to a view: ActionMenuPopup sets its content and shows it.
 */
public class PopupBase {
    protected View anchor;
    protected PopupWindow popupWindow;
    protected WindowManager windowManager;
    /**
     * The content view set last; preShow reads it.
     */
    private View root;

    public PopupBase(View anchor) {
        this.anchor = anchor;
        popupWindow = new PopupWindow(anchor.getContext());
        windowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    public void setContentView(View root) {
        this.root = root;
        popupWindow.setContentView(root);
    }

    protected void preShow() {
        // The transparent drawable gives the window a background without hiding the content's own
        // look. Together with focusable and outside-touchable, a touch outside the popup closes
        // it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(root);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        popupWindow.setOnDismissListener(listener);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }
}
