package app.list2;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.o_2;
import androidx.fragment.app.t_2;

/**
 * Fixed at 2 pages. Position 0 is DetailsFragment titled "Details", and position 1 is
 * SyncedListsFragment titled "Items".
 */
public class TabPagerAdapter extends t_2 {

	public TabPagerAdapter(o_2 fm) {
		super(fm);
	}

	@Override
	public int c() {
		return 2;
	}

	@Override
	public CharSequence e(int position) {
		switch (position) {
		case 0:
			return "Details";
		case 1:
			return "Items";
		}
		// Positions other than 0 and 1 get null.
		return null;
	}

	@Override
	public Fragment p(int position) {
		switch (position) {
		case 0:
			return new DetailsFragment();
		case 1:
			return new SyncedListsFragment();
		}
		return null;
	}

}
