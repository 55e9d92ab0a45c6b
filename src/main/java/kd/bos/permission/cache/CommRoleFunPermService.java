package kd.bos.permission.cache;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.util.PermCommonUtil;

/**
 * 通用角色功能权限
 */
public class CommRoleFunPermService {

	/** 角色分配有效期条件（与 PermCommonUtil.getUserPermWithNoOrg 相同），别名 ur */
	public static final String VALIDATE_TIME_SQL = " and (now() between ur.fstarttime and ur.fendtime or (ur.fstarttime is null and  ur.fendtime is null) or  (now() >= ur.fstarttime and ur.fendtime is null) or (ur.fstarttime is null and now() <=  ur.fendtime ))";

	/**
	 * 用户启用的通用角色授予权限的菜单
	 *
	 * @param userId 用户id
	 * @param menuAppEntityPermList {菜单id, 验权应用id(可为空), 实体编码, 权限项id}，只读
	 * @return 有权菜单id
	 */
	public static Set<String> hasPermMenuList(Long userId, List<Object[]> menuAppEntityPermList) {
		StringBuilder sql = new StringBuilder()
				.append("SELECT DISTINCT rpd.fbizappid, rpd.fentitytypeid, rpd.fpermitemid FROM t_perm_roleperm rp ")
				.append(" INNER JOIN t_perm_rolepermdetial rpd ON rp.fid = rpd.fid ")
				.append(" INNER JOIN (SELECT DISTINCT ur.froleid FROM t_perm_userrole ur ")
				.append("   INNER JOIN t_perm_role r ON r.fid = ur.froleid ")
				.append("   WHERE ur.fuserid = ? AND r.fenable = '1' ");
		if (PermCommonUtil.isEnableValidateTime()) {
			sql.append(VALIDATE_TIME_SQL);
		}
		sql.append(" ) urr ON urr.froleid = rp.froleid ");
		return menusOf(menuAppEntityPermList, queryPermKeys(sql.toString(), new Object[] {userId}));
	}

	/** 查询 (应用, 实体, 权限项) 三列，返回 permKey 集合 */
	static Set<String> queryPermKeys(String sql, Object[] params) {
		return DB.query(DBRoute.permission, sql, params, rs -> {
			Set<String> result = new HashSet<>(64);
			while (rs.next()) {
				String key = permKey(rs.getString(1), rs.getString(2), rs.getString(3));
				if (key != null) {
					result.add(key);
				}
			}
			return result;
		});
	}

	/** 三元组完全匹配的菜单id；应用、实体或权限项为空的菜单不匹配。不修改列表 */
	static Set<String> menusOf(List<Object[]> menuAppEntityPermList, Set<String> permKeys) {
		Set<String> menuIds = new HashSet<>(16);
		if (permKeys.isEmpty()) {
			return menuIds;
		}
		for (Object[] tuple : menuAppEntityPermList) {
			String key = permKey((String) tuple[1], (String) tuple[2], (String) tuple[3]);
			if (key != null && permKeys.contains(key)) {
				menuIds.add((String) tuple[0]);
			}
		}
		return menuIds;
	}

	private static String permKey(String appId, String entityNum, String permItemId) {
		if (isBlank(appId) || isBlank(entityNum) || isBlank(permItemId)) {
			return null;
		}
		return appId + '\u0001' + entityNum + '\u0001' + permItemId;
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
