/*
 * Feeds a caller-owned fragment list to a ViewPager, one page per entry in list order. The owner
 * edits the list, then calls notifyDataSetChanged.
 */
package app.chess.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class FragmentListPagerAdapter extends FragmentStatePagerAdapter {
	private final List<Fragment> fragments;

	public FragmentListPagerAdapter(final FragmentManager fm, final List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public int getItemPosition(final Object object) {
		// A page whose fragment is no longer listed gets POSITION_NONE, so the pager removes it; a
		// listed fragment reports its current index, so reordering moves it.
		int position = POSITION_NONE;

		if (object instanceof Fragment) {
			position = fragments.indexOf(object);

			if (position < 0) {
				position = POSITION_NONE;
			}
		}

		return position;
	}

	@Override
	public Fragment getItem(final int position) {
		return fragments.get(position);
	}
}
