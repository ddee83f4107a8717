package jp.zallalix.WaZapp.Adapter;

import android.widget.BaseAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Name filter of the person lists: keeps the rows whose name contains the typed text, ignoring
 * case (empty text keeps them all), puts them in the list the adapter shows and redraws it.
 */
abstract class NameFilter<T> extends Filter {
	private final List<T> mAll;
	private final List<T> mShown;
	private final BaseAdapter mAdapter;

	NameFilter(List<T> all, List<T> shown, BaseAdapter adapter) {
		mAll = all;
		mShown = shown;
		mAdapter = adapter;
	}

	abstract String nameOf(T item);

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		String key = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
		ArrayList<T> result = new ArrayList<T>();
		for (T item : new ArrayList<T>(mAll)) {
			String name = nameOf(item);
			if (key.length() == 0 || (name != null && name.toLowerCase(Locale.getDefault()).contains(key))) {
				result.add(item);
			}
		}
		FilterResults results = new FilterResults();
		results.values = result;
		results.count = result.size();
		return results;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		mShown.clear();
		mShown.addAll((List<T>) results.values);
		mAdapter.notifyDataSetChanged();
	}
}
