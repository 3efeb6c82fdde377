/*
 * Shows a popup menu beside an anchor view, listing the PopupMenuItem entries collected through
 * addItem. Each call to show rebuilds the item rows, measures the content, places the popup on the
 * side of the anchor with more room, points one of two arrows at the anchor's centre and picks an
 * enter animation before displaying it. It uses anchor, popupWindow, windowManager and preShow
 * from PopupBase, and setPosition must be called before show to change the animation rule.
 */
package app.util2;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ActionMenuPopup extends PopupBase {

    private final View contentView;
    private final ImageView arrowUp;
    private final ImageView arrowDown;
    private final LayoutInflater inflater;
    private ViewGroup container;
    private int position;
    private final Context context;
    /**
     * Raw list of PopupMenuItem objects in insertion order; addItems casts each element, so
     * anything else added here fails at show time.
     */
    private ArrayList items = new ArrayList();

    public ActionMenuPopup(View anchor) {
        super(anchor);

        context = anchor.getContext();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        contentView = inflater.inflate(R.layout.actionmenupopup, null);

        arrowUp = (ImageView) contentView.findViewById(R.id.arrow_up);
        arrowDown = (ImageView) contentView.findViewById(R.id.arrow_down);

        setContentView(contentView);
        container = (ViewGroup) contentView.findViewById(R.id.tracks);
        // 5: animation chosen from where the anchor lies on the screen
        position = 5;
    }

    /**
     * Clears the container first so repeated show calls do not duplicate rows; items added after a
     * show appear only on the next show.
     */
    private void addItems() {
        container.removeAllViews();
        for  (int i=0; i<items.size(); i++) {
            View view = createItemView(((PopupMenuItem) items.get(i)).getLabel(), ((PopupMenuItem) items.get(i)).getIcon(), ((PopupMenuItem) items.get(i)).getListener());

            view.setFocusable(true);
            view.setClickable(true);

            container.addView(view);
        }
    }

    /**
     * A null icon or label is hidden with GONE so it takes no space; a null listener leaves the
     * row without a click handler.
     */
    private View createItemView(final String label, final Drawable icon, final View.OnClickListener listener) {
        final LinearLayout track = (LinearLayout) inflater.inflate(R.layout.actionmenupopup_item, null);

        final ImageView image = (ImageView) track.findViewById(R.id.image);
        final TextView label_view = (TextView) track.findViewById(R.id.title);

        if (icon != null)
            image.setImageDrawable(icon);
        else
            image.setVisibility(View.GONE);

        if (label != null)
            label_view.setText(label);
        else
            label_view.setVisibility(View.GONE);

        if (listener != null)
            track.setOnClickListener(listener);

        return track;
    }

    /**
     * Values 1 to 4 force the left, right, center or reflect style, 5 picks one from the arrow's
     * place, and any other value leaves the style unchanged. anchorLeft receives the anchor's
     * centre x and anchorBelow receives onTop, so the PopDown styles apply when the popup sits
     * above the anchor.
     */
    private void applyAnimation(int width, int anchorLeft, boolean anchorBelow) {
        int arrowOffset = anchorLeft - arrowDown.getMeasuredWidth() / 2;

        switch (position) {
            case 1:
                popupWindow.setAnimationStyle(anchorBelow ? R.style.Animations_PopDownMenu_Left : R.style.Animations_PopUpMenu_Left);
                break;

            case 2:
                popupWindow.setAnimationStyle(anchorBelow ? R.style.Animations_PopDownMenu_Right : R.style.Animations_PopUpMenu_Right);
                break;

            case 3:
                popupWindow.setAnimationStyle(anchorBelow ? R.style.Animations_PopDownMenu_Center : R.style.Animations_PopUpMenu_Center);
                break;

            case 4:
                popupWindow.setAnimationStyle(anchorBelow ? R.style.Animations_PopDownMenu_Reflect : R.style.Animations_PopUpMenu_Reflect);
                break;

            case 5:
                // Example: a 1080-wide screen gives grid 270; an anchor centred at 600 with a
                // 40-pixel arrow gives offset 580, which lies between 270 and 810, so the center
                // style is used.
                int grid = width / 4;

                if (arrowOffset <= grid)
                    popupWindow.setAnimationStyle(anchorBelow ? R.style.Animations_PopDownMenu_Left : R.style.Animations_PopUpMenu_Left);
                else if (arrowOffset > grid && arrowOffset < (grid * 3))
                    popupWindow.setAnimationStyle(anchorBelow ? R.style.Animations_PopDownMenu_Center : R.style.Animations_PopUpMenu_Center);
                else
                    popupWindow.setAnimationStyle(anchorBelow ? R.style.Animations_PopDownMenu_Right : R.style.Animations_PopUpMenu_Right);
                break;
        }
    }

    /**
     * requestedX is the anchor's centre measured from the popup's left edge; the margin moves the
     * arrow left by half its width so its middle lands there, using the down arrow's width for
     * either arrow.
     */
    private void positionArrow(int arrowId, int requestedX) {
        final ImageView arrow = (arrowId == R.id.arrow_up) ? arrowUp : arrowDown;
        final ImageView hideArrow = (arrowId == R.id.arrow_up) ? arrowDown : arrowUp;

        final int arrowWidth = arrowDown.getMeasuredWidth();

        arrow.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
        param.leftMargin = requestedX - arrowWidth / 2;

        hideArrow.setVisibility(View.INVISIBLE);
    }

    public void addItem(PopupMenuItem item) {
        items.add(item);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void show() {
        preShow();

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        final Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

        addItems();

        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final int rootHeight = contentView.getMeasuredHeight();
        final int rootWidth = contentView.getMeasuredWidth();

        final int screenWidth = windowManager.getDefaultDisplay().getWidth();
        final int screenHeight = windowManager.getDefaultDisplay().getHeight();

        int yPos;
        int xPos;
        boolean onTop;

        // Example on a 1080-wide screen: an anchor at left 900, 100 wide, with a 400-wide popup
        // overflows (1300 > 1080), so xPos is 900 - 300 = 600 and the popup's right edge meets the
        // anchor's right edge at 1000. A wider anchor centres the popup on it; otherwise the popup
        // starts at the anchor's left.
        if ((anchorRect.left + rootWidth) > screenWidth)
            xPos = anchorRect.left - (rootWidth - anchor.getWidth());
        else if (anchor.getWidth() > rootWidth)
            xPos = anchorRect.centerX() - (rootWidth/2);
        else
            xPos = anchorRect.left;

        final int dyTop = anchorRect.top;
        final int dyBottom = screenHeight - anchorRect.bottom;

        // The popup goes on the side with more screen space; if it is still taller than that
        // space, yPos falls back to 15 pixels from the top.
        onTop = dyTop > dyBottom;

        if (onTop) {
            if (rootHeight > dyTop)
                yPos = 15;
            else
                yPos = anchorRect.top - rootHeight;
        } else {
            yPos = anchorRect.bottom;
            yPos = (rootHeight > dyBottom) ? 15 : yPos;
        }

        // Above the anchor the down arrow shows, below it the up arrow; the x passed is relative
        // to xPos, so it is computed only after xPos is final.
        positionArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up), anchorRect.centerX()-xPos);

        applyAnimation(screenWidth, anchorRect.centerX(), onTop);

        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }
}
