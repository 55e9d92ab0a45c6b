package kd.bos.permission.cache.util;

import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 批量SQL工具
 */
public class SqlUtil {

	/**
	 * total 条数据按每批 batchSize 条所需的批数（向上取整）
	 */
	public static int getBatchCount(int batchSize, int total) {
		return (total + batchSize - 1) / batchSize;
	}

	/**
	 * n 个以逗号分隔的 ? 占位符，如 3 为 "?,?,?"
	 */
	public static String placeholders(int n) {
		return String.join(",", Collections.nCopies(n, "?"));
	}

	/**
	 * 每行执行一次 sql，每批 batchSize 行，按顺序在调用线程中执行，因而处于调用方的事务内；异常抛给调用方以便回滚
	 *
	 * @param sync 保留调用方的签名；总是同步插入
	 */
	public static void syncInsert(List<Object[]> rows, String sql, int batchSize, DBRoute route, boolean sync) {
		for (int from = 0; from < rows.size(); from += batchSize) {
			DB.executeBatch(route, sql, rows.subList(from, Math.min(from + batchSize, rows.size())));
		}
	}
}
