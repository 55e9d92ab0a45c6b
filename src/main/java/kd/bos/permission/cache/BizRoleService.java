/*
 * Looks up the users assigned a given business role with one permission-database query and reads
 * each distinct user id into a list. No enable, selected-role or validity condition applies.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 业务角色服务
 */
public class BizRoleService {

	/**
	 * 分配了该业务角色的用户（不论有效期）
	 */
	public static List<Long> getUsersByBizRoleID(Long bizRoleId) {
		return DB.query(DBRoute.permission,
				"SELECT DISTINCT fuserid FROM t_perm_userbizrole WHERE fbizroleid = ?", new Object[] {bizRoleId}, rs -> {
					List<Long> ids = new ArrayList<>(16);
					while (rs.next()) {
						ids.add(rs.getLong(1));
					}
					return ids;
				});
	}
}
