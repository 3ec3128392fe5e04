/*
 * Builds a ViewPager in a Robolectric activity and backs it with a FragmentListPagerAdapter over a
 * plain list the test keeps. It lays the pager out at 480 by 320 so the pages are created and
 * attached. It then removes a fragment from that list and notifies the adapter. The removed
 * fragment must report POSITION_NONE and be detached, while the remaining one moves to index 0.
 */
package app.chess.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.chess.widget.PagerIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The game screen's side-panel pager: pages follow the shared fragment list.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentListPagerAdapterTest {
	/**
	 * Shows its "text" argument in a TextView, so pages can be told apart by their views. It is
	 * public and static so the fragment manager can instantiate it.
	 */
	public static class Page extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			TextView text = new TextView(inflater.getContext());
			text.setText(getArguments().getString("text"));
			return text;
		}
	}

	/**
	 * The text travels in the arguments Bundle, which onCreateView reads back.
	 */
	private static Page page(String text) {
		Page page = new Page();
		Bundle args = new Bundle();
		args.putString("text", text);
		page.setArguments(args);
		return page;
	}

	@Test
	public void pagesFollowTheListAndDroppedFragmentsLeaveThePager() {
		ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
		AppCompatActivity activity = controller.get();
		ViewPager pager = new ViewPager(activity);
		// A generated id gives the pager a container id, which the fragments added into it need.
		pager.setId(View.generateViewId());
		PagerIndicator indicator = new PagerIndicator(activity, null);
		activity.setContentView(pager);

		// The adapter reads this same list, so changes to it reach the pager after
		// notifyDataSetChanged.
		List<Fragment> fragments = new ArrayList<>();
		Page moves = page("moves");
		Page comment = page("comment");
		fragments.add(moves);
		fragments.add(comment);
		FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(activity.getSupportFragmentManager(), fragments);
		pager.setAdapter(adapter);
		indicator.setViewPager(pager);
		// Measuring and laying out at exact sizes makes the pager instantiate its pages, so moves
		// gets a view and is added.
		pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
		pager.layout(0, 0, 480, 320);

		assertEquals(2, adapter.getCount());
		assertEquals("moves", ((TextView) moves.getView()).getText().toString());
		assertTrue(moves.isAdded());

		// The owner drops a panel and notifies: its page goes, the others report their new index.
		fragments.remove(moves);
		adapter.notifyDataSetChanged();
		// A fragment no longer in the list reports POSITION_NONE, which makes the pager remove its
		// page, so the fragment is no longer added.
		assertEquals(PagerAdapter.POSITION_NONE, adapter.getItemPosition(moves));
		assertFalse(moves.isAdded());
		assertEquals(0, adapter.getItemPosition(comment));
		assertEquals(1, adapter.getCount());
		// Selecting page 0 confirms that getItem indexes the updated list and returns comment.
		pager.setCurrentItem(0);
		assertSame(comment, adapter.getItem(pager.getCurrentItem()));
	}
}
