package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 列表工具
 */
public class ListUtil {

	/**
	 * Splits source into exactly n consecutive parts whose sizes differ by at most 1, e.g. 5
	 * elements in 3 parts give sizes 2, 2, 1.
	 */
	public static <T> List<List<T>> averageAssign(List<T> source, int n) {
		List<List<T>> parts = new ArrayList<>(Math.max(n, 0));
		int base = n > 0 ? source.size() / n : 0;
		int rest = n > 0 ? source.size() % n : 0;
		int from = 0;
		for (int i = 0; i < n; i++) {
			int to = from + base + (i < rest ? 1 : 0);
			parts.add(new ArrayList<>(source.subList(from, to)));
			from = to;
		}
		return parts;
	}

	/**
	 * @return a new list of the elements of source that are not in toRemove (source when toRemove
	 *         is null); neither argument is changed
	 */
	public static <T> List<T> removeAll(List<T> source, List<T> toRemove) {
		if (toRemove == null) {
			return source;
		}
		List<T> result = new ArrayList<>(source);
		result.removeAll(new HashSet<>(toRemove));
		return result;
	}
}
