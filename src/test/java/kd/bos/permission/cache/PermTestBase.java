package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.framework.gray.GrayStrategy;

/** Each test starts from empty tables, empty caches and a fresh request context of user 1. */
public abstract class PermTestBase {

	@BeforeEach
	void resetAll() {
		List<String> tables = DB.query(DBRoute.base,
				"select table_name from information_schema.tables where table_schema = 'PUBLIC' and table_type = 'BASE TABLE'", rs -> {
					List<String> names = new ArrayList<>();
					while (rs.next()) {
						names.add(rs.getString(1));
					}
					return names;
				});
		for (String table : tables) {
			DB.execute(DBRoute.base, "delete from " + table);
		}
		CacheMrg.clearAllCache();
		CacheMrg.clearHasEnableOldAdmin();
		CacheMrg.clearCache(CacheMrg.getType4UserMayChangeLoginOrg());
		GrayStrategy.clear();
		RequestContext ctx = new RequestContext();
		ctx.setCurrUserId(1L);
		RequestContext.set(ctx);
	}

	/** Runs one statement with positional parameters. */
	protected static void sql(String sql, Object... params) {
		DB.execute(DBRoute.base, sql, params);
	}

	/** The columns of the first row a query returns. */
	protected static List<Object> firstRow(String sql) {
		return DB.query(DBRoute.base, sql, null, rs -> {
			List<Object> row = new ArrayList<>();
			rs.next();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				row.add(rs.getObject(i));
			}
			return row;
		});
	}
}
