/*
 * Static helpers that split a list into even parts or subtract one list from another, always
 * returning new lists.
 */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 列表工具
 */
public class ListUtil {

	/**
	 * 把 source 分成恰好 n 个连续的部分，各部分大小最多相差 1，如 5 个元素分 3 份为 2、2、1
	 */
	public static <T> List<List<T>> averageAssign(List<T> source, int n) {
		List<List<T>> parts = new ArrayList<>(n);
		// n must be positive, because zero makes this division throw. Two items into 4 parts give
		// base 0 and rest 2, so the part sizes are 1, 1, 0 and 0, and the empty parts are kept.
		int base = source.size() / n;
		int rest = source.size() % n;
		int from = 0;
		for (int i = 0; i < n; i++) {
			int to = from + base + (i < rest ? 1 : 0);
			parts.add(new ArrayList<>(source.subList(from, to)));
			from = to;
		}
		return parts;
	}

	/**
	 * @return source 中不在 toRemove 里的元素组成的新列表；两个参数都不修改
	 */
	public static <T> List<T> removeAll(List<T> source, List<T> toRemove) {
		List<T> result = new ArrayList<>(source);
		// Matching uses equals and hashCode, and every copy of a matched element is removed.
		result.removeAll(new HashSet<>(toRemove));
		return result;
	}
}
