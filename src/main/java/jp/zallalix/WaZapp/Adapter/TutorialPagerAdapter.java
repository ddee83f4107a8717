/*
 * Feeds tutorial pages to a pager. addAll appends entries and refreshes the pager, and getItem
 * builds a new TutorialFragment for a position, passing that entry's caption and drawable name as
 * arguments.
 */
package jp.zallalix.WaZapp.Adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;

import java.util.ArrayList;

import jp.zallalix.WaZapp.fragment.TutorialFragment;

/**
 * Pages of the tutorial. Each page is a TutorialFragment made from one entry: key 0 = caption
 * ("text"), key 1 = drawable name ("image").
 */
public class TutorialPagerAdapter extends FragmentPagerAdapter {

	/**
	 * An entry missing key 0 or 1 gives a null "text" or "image" argument.
	 */
	private ArrayList<SparseArrayCompat<String>> mList = new ArrayList<SparseArrayCompat<String>>();

	public TutorialPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Appends after the existing pages and keeps them.
	 */
	public void addAll(ArrayList<SparseArrayCompat<String>> list) {
		mList.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		Bundle args = new Bundle();
		args.putString("text", mList.get(position).get(0));
		args.putString("image", mList.get(position).get(1));
		TutorialFragment fragment = new TutorialFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		return mList.size();
	}
}
