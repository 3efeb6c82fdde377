/*
 * Positions of the list view are used as indexes into cheeseList, so that list must follow the
 * rows' order. A tap hands the tapped folder's children to the linked item list, and does nothing
 * until setItemListView is called. A long press only records draggedPosition. From then on,
 * onTouchEvent swaps entries of cheeseList as the finger crosses rows and refreshes the
 * GroupArrayAdapter, until the finger lifts or the gesture is cancelled.
 */
package com.zalvevel.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

import app.util2.Folder;
import app.util2.GroupArrayAdapter;

/**
 * The folder list of CyDynamicGroupItems. A tap shows the folder's sites in the item list; a long
 * press picks the folder up, and moving the finger over other rows moves it there until release.
 */
public class DynamicGroupListView extends ListView {

    private ArrayList cheeseList;
    private Activity parentActivity;
    private DynamicItemListView itemListView;
    /**
     * INVALID_POSITION means no folder is being dragged.
     */
    private int draggedPosition = INVALID_POSITION;

    public DynamicGroupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (itemListView != null) itemListView.showSites(parentActivity, ((Folder) cheeseList.get(position)).children);
            }
        });
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                draggedPosition = position;
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    public void setCheeseList(ArrayList list) {
        cheeseList = list;
    }

    public void setParentActivity(Activity activity) {
        parentActivity = activity;
    }

    public void setItemListView(DynamicItemListView view) {
        itemListView = view;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a drag, the list keeps its normal scrolling and tap handling.
        if (draggedPosition == INVALID_POSITION) return super.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            // The row under the finger, or INVALID_POSITION over a gap or outside the rows.
            int over = pointToPosition((int) event.getX(), (int) event.getY());
            if (over != INVALID_POSITION && over != draggedPosition) {
                Collections.swap(cheeseList, draggedPosition, over);
                // The dragged folder is followed to its new position, and the adapter then
                // rebuilds its index before redrawing. With [A,B,C], dragging A from 0 over row 2
                // gives [C,B,A], and the drag continues from 2.
                draggedPosition = over;
                ((GroupArrayAdapter) getAdapter()).rebuildIndex();
                ((BaseAdapter) getAdapter()).notifyDataSetChanged();
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            draggedPosition = INVALID_POSITION;
        }
        // Every event of a drag is consumed, so the list does not scroll while a folder is moved.
        return true;
    }
}
