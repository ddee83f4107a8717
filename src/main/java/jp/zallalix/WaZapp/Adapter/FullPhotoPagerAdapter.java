package jp.zallalix.WaZapp.Adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import jp.zallalix.WaZapp.fragment.FullPhotoFragment;

/**
 * Pages of the full-screen photo viewer, one FullPhotoFragment per file path. Pages out of view
 * are let go, so only a few bitmaps are held at a time.
 */
public class FullPhotoPagerAdapter extends FragmentStatePagerAdapter {

	private ArrayList<String> mList = new ArrayList<String>();

	public FullPhotoPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void addAll(ArrayList<String> paths) {
		mList.addAll(paths);
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		Bundle args = new Bundle();
		args.putString(FullPhotoFragment.ARGS_SRC, mList.get(position));
		FullPhotoFragment fragment = new FullPhotoFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		return mList.size();
	}
}
