/*
 * Supplies the two pages of a tabbed pager: "Details" at position 0 holds a DetailsFragment and
 * "Items" at position 1 holds a SyncedListsFragment.
 */
package app.list2;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class TabPagerAdapter extends FragmentPagerAdapter {

	public TabPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		switch (position) {
		case 0:
			return "Details";
		case 1:
			return "Items";
		}
		return null;
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case 0:
			return new DetailsFragment();
		case 1:
			return new SyncedListsFragment();
		}
		// Any position other than 0 or 1 returns null here, just as getPageTitle does.
		return null;
	}

}
