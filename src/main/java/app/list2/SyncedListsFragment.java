/*
 * Shows the same question groups in two expandable lists side by side and keeps them in step. The
 * primary list uses EventFormAdapter and the secondary uses QuestionExpandableAdapter, both over
 * CyKitEventForm.questionGroups, while a header strip is built from CyKitListFlavours.flavourRows.
 * Clicking a group header in the primary list expands or collapses the same group in the secondary
 * list, whose own header clicks are ignored. Scrolling either list moves the other to the same
 * first visible position and pixel offset, and a pair of flags stops each mirrored scroll from
 * echoing back.
 */
package app.list2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util2.Row;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitEventForm;
import com.zalvevel.kit.CyKitListFlavours;
import com.zalvevel.kit.R;

import java.util.ArrayList;

public class SyncedListsFragment extends Fragment {

	private EventFormAdapter primaryAdapter;
	private QuestionExpandableAdapter secondaryAdapter;
	
	private ExpandableListView primaryList;
	private ExpandableListView secondaryList;
	private LinearLayout filterContainer;
	/**
	 * Set just before one list moves the other, so the moved list's next onScroll skips mirroring;
	 * each flag is cleared at the end of every callback of its list.
	 */
	private boolean ignoreSecondaryScroll = false;
	private boolean ignorePrimaryScroll = false;

	/**
	 * Needs filterContainer, both lists and currentActivity2 to be set first, so onCreateView
	 * calls it only after finding the views.
	 */
	private void rebuildLists() {
		
		// Existing headers are removed first, so a rebuild does not duplicate them; every
		// QuestionTypeId must be an integer string.
		filterContainer.removeAllViews();
		for (Row row : CyKitListFlavours.flavourRows) {
			int flavourId = Integer.parseInt(row.getValue("QuestionTypeId"));
			String text = row.getValue("Description");
			TextView hText = GlobalDataStore.createHeaderTextView(text, flavourId);
			filterContainer.addView(hText);
		}
		
		primaryAdapter = new EventFormAdapter(GlobalDataStore.currentActivity2, CyKitEventForm.questionGroups);
		primaryList.setAdapter(primaryAdapter);
		
		secondaryAdapter = new QuestionExpandableAdapter(GlobalDataStore.currentActivity2, CyKitEventForm.questionGroups);
		secondaryList.setAdapter(secondaryAdapter);
		
		// The count is taken from the primary adapter, which works for both lists only because
		// both adapters wrap the same group list.
		int count = primaryAdapter.getGroupCount();
		for (int position = 0; position < count; position++) {
			primaryList.expandGroup(position);
			secondaryList.expandGroup(position);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.synced_lists_fragment, container, false);
		
		GlobalDataStore.currentActivity2 = getActivity();
	
		primaryList = (ExpandableListView) view.findViewById(R.id.elv_primary);
	
		secondaryList = (ExpandableListView) view.findViewById(R.id.elv_secondary);
		secondaryList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the click, so the secondary list never toggles on its
                // own and stays driven by the primary.
                return true;
            }
		});
		
		primaryList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// This runs before the primary list's default toggle, so its current state is the
				// opposite of the result: an expanded primary group is about to collapse, and the
				// secondary follows.
				if (primaryList.isGroupExpanded(groupPosition)) {
					secondaryList.collapseGroup(groupPosition);
				} else {
					secondaryList.expandGroup(groupPosition);
				}
                // Returning false lets the primary list perform its own expand or collapse.
                return false;
            }
		});

		filterContainer = (LinearLayout) view.findViewById(R.id.filterContainer);
		
		primaryList.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
				final int index = primaryList.getFirstVisiblePosition();
				// The top child's getTop gives the pixel offset of the partly scrolled first row;
				// it is 0 when the list has no children.
				View yview = primaryList.getChildAt(0);
				final int offset = (yview == null) ? 0 : yview.getTop();
				
				if (!ignorePrimaryScroll) {
					// Setting this first makes the secondary's resulting onScroll skip mirroring
					// back into the primary list.
					ignoreSecondaryScroll = true;
					secondaryList.setSelectionFromTop(index, offset);	
				}
				ignorePrimaryScroll = false;
			}
		});
		
		secondaryList.setOnScrollListener(new AbsListView.OnScrollListener() {

           @Override
           public void onScrollStateChanged(AbsListView view, int scrollState) {

           }

           @Override
           public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                
                final int i = secondaryList.getFirstVisiblePosition();
                View v = secondaryList.getChildAt(0);
                final int top = (v == null) ? 0 : v.getTop();
                
                if (!ignoreSecondaryScroll ) {            	
                	ignorePrimaryScroll = true;
                	final int offset = top;
	                // The primary is moved in a posted runnable rather than right away, so the
	                // repositioning happens after the current scroll callback finishes.
	                primaryList.post(new Runnable() {
	                     public void run() { 
	                    	 primaryList.setSelectionFromTop(i, offset);
	                     }
	                });                
                }
                ignoreSecondaryScroll = false;
           }
		});

		rebuildLists();

		return view;
	}
}
