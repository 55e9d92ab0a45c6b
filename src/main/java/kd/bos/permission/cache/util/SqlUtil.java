package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 批量SQL工具
 */
public class SqlUtil {

	/**
	 * @return the number of batches of batchSize needed for total items: ceil(total / batchSize)
	 */
	public static int getBatchCount(int batchSize, int total) {
		return (total + batchSize - 1) / batchSize;
	}

	/**
	 * Runs sql once per row, batchSize rows per {@link DB#executeBatch}, in order, on the calling
	 * thread and so inside the caller's transaction. Exceptions propagate, so the caller can roll
	 * back.
	 *
	 * @param sync kept for the callers' signature; the insert always runs synchronously
	 */
	public static void syncInsert(List<Object[]> rows, String sql, int batchSize, DBRoute route, boolean sync) {
		for (int from = 0; from < rows.size(); from += batchSize) {
			DB.executeBatch(route, sql, rows.subList(from, Math.min(from + batchSize, rows.size())));
		}
	}
}
