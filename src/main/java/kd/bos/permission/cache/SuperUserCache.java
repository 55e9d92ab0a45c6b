/*
 * Checks whether the user is listed in t_perm_superuser. The result handler only reports whether a
 * first row exists, and each call queries the database.
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 超级用户：登记在 t_perm_superuser 中的用户拥有所有数据权限。
 */
public class SuperUserCache {

	public static boolean isSuperUser(long userId) {
		Boolean found = DB.query(DBRoute.permission, "SELECT fuserid FROM t_perm_superuser WHERE fuserid = ?",
				new Object[] {userId}, ResultSet::next);
		// A null query result counts as not a superuser.
		return Boolean.TRUE.equals(found);
	}
}
