package android.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lookups over the code arrays of the resources (country, area, language, calling codes).
 * The index found is used directly in the parallel name array.
 */
public class Arrays {

	private Arrays() {
	}

	/**
	 * Index of the first element that starts with prefix, or -1 when none does.
	 */
	public static int findFirstStartWith(String[] a, String prefix) {
		for (int i = 0; i < a.length; i++) {
			if (a[i].startsWith(prefix)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Index of the first element equal to key, or -1 when none is.
	 */
	public static int linearSearch(String[] a, String key) {
		for (int i = 0; i < a.length; i++) {
			if (key.equals(a[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Indices, in ascending order, of every element that starts with prefix (empty when none).
	 */
	public static List<Integer> findIndices(String[] a, String prefix) {
		List<Integer> indices = new ArrayList<Integer>();
		for (int i = 0; i < a.length; i++) {
			if (a[i].startsWith(prefix)) {
				indices.add(i);
			}
		}
		return indices;
	}
}
