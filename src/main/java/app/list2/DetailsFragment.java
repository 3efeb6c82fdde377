/*
 * Shows the open questionnaire's groups in an expandable list with every group expanded.
 * onCreateView finds the list and stores the host activity in GlobalDataStore.currentActivity2;
 * onStart, which the fragment lifecycle runs afterwards, builds a fresh adapter from that activity
 * and the shared questionnaire groups on each start.
 */
package app.list2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.R;

public class DetailsFragment extends Fragment {
	
	private ExpandableListView elv_details;
	private QuestionAdapter detailsAdapter;

	@Override
	public void onStart() {
		super.onStart();
		
		detailsAdapter = new QuestionAdapter(GlobalDataStore.currentActivity2, GlobalDataStore.openQuestionnaire.groups, true);
		elv_details.setAdapter(detailsAdapter);
		
		// Groups start collapsed after setAdapter, so each one is expanded explicitly.
		for (int j = 0; j < detailsAdapter.getGroupCount(); j++) {
			elv_details.expandGroup(j);
		}  
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.details_fragment, container, false);
		elv_details = (ExpandableListView) view.findViewById(R.id.elv_details);
		GlobalDataStore.currentActivity2 = getActivity();
		return view;
	}

}
