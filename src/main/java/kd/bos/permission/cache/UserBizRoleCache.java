/*
 * Reads the user's selected business role from the database on every call; the first non-zero id
 * found wins.
 */
package kd.bos.permission.cache;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 用户当前选中的业务角色（单业务角色模式），存放在 t_perm_userselbizrole 中。
 */
public class UserBizRoleCache {

	/**
	 * @return 选中的业务角色id（十进制文本）；未选中时返回 ""，从不返回 null
	 */
	public static String getSelBizRole(long userId) {
		String bizRoleId = DB.query(DBRoute.permission, "SELECT fbizroleid FROM t_perm_userselbizrole WHERE fuserid = ?",
				new Object[] {userId}, rs -> {
					while (rs.next()) {
						long id = rs.getLong(1);
						// Zero is skipped as "no selection", so a row holding 0 yields "" just
						// like a missing row.
						if (id != 0L) {
							return String.valueOf(id);
						}
					}
					return "";
				});
		// Guards against a null handler result, so callers only need to test for an empty string.
		return bizRoleId == null ? "" : bizRoleId;
	}
}
