/*
 * Answers functional-permission questions for a user's business roles. Every public method first
 * resolves the user's active business-role ids through getBizRoleIds and returns an empty
 * collection when there are none. Otherwise it expands those ids into a placeholder IN list for a
 * permission-database query. Menu queries pass the (app, entity, permission item) keys to
 * CommRoleFunPermService, which matches them against the caller's menu tuples. Organization
 * queries return an org id → include-subordinates map through
 * DirectAuthorizeHelper.queryDimIncludeMap, where true wins when an org id repeats.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;

/**
 * 业务角色功能权限：用户分配的启用业务角色（启用有效期校验时只算有效期内的分配；
 * 单业务角色模式下只算用户选中的业务角色）。
 */
public class BizRoleFunPermService {

	/** 业务角色经由启用的关联通用角色得到的 (应用, 实体, 权限项)；后接业务角色id的 IN 列表 */
	private static final String COM_ROLE_PERM_SQL = "SELECT d.fbizappid, d.fentitytypeid, d.fpermitemid FROM t_perm_bizrolecomrole a "
			+ " JOIN t_perm_role b ON a.froleid = b.fid JOIN t_perm_roleperm c ON b.fid = c.froleid "
			+ " JOIN t_perm_rolepermdetial d ON c.fid = d.fid WHERE b.fenable = '1' AND a.fid IN ";

	/**
	 * 业务角色授予权限的菜单（业务角色功能权限或其关联的通用角色）
	 */
	public static Set<String> hasPermMenuList(Long userId, List<Object[]> menuAppEntityPermList) {
		List<Long> bizRoleIds = getBizRoleIds(userId);
		if (bizRoleIds.isEmpty()) {
			return new HashSet<>(0);
		}
		// Both halves of the union use the same placeholder list, so the role ids are bound twice
		// below; for example, roles [5, 9] give the parameters 5, 9, 5, 9.
		String in = "(" + SqlUtil.placeholders(bizRoleIds.size()) + ")";
		// UNION also drops triples that appear both as a direct business-role grant and as a grant
		// through a common role.
		String sql = "SELECT fbizappid, fentitytypeid, fpermitemid FROM t_perm_bizroleperm WHERE fid IN " + in
				+ " UNION " + COM_ROLE_PERM_SQL + in;
		List<Object> params = new ArrayList<>(bizRoleIds);
		params.addAll(bizRoleIds);
		return CommRoleFunPermService.menusOf(menuAppEntityPermList,
				CommRoleFunPermService.queryPermKeys(sql, params.toArray()));
	}

	/**
	 * 业务角色禁用权限（t_perm_bizroledisperm）的菜单
	 */
	public static Set<String> hasDisPermMenuList(Long userId, List<Object[]> menuAppEntityPermList) {
		// Disabled permissions come only from the business roles themselves; common roles linked
		// to those roles are not consulted here.
		List<Long> bizRoleIds = getBizRoleIds(userId);
		if (bizRoleIds.isEmpty()) {
			return new HashSet<>(0);
		}
		String sql = "SELECT DISTINCT fbizappid, fentitytypeid, fpermitemid FROM t_perm_bizroledisperm WHERE fid IN "
				+ "(" + SqlUtil.placeholders(bizRoleIds.size()) + ")";
		return CommRoleFunPermService.menusOf(menuAppEntityPermList,
				CommRoleFunPermService.queryPermKeys(sql, bizRoleIds.toArray()));
	}

	/**
	 * 授予 (应用, 实体, 权限项) 的业务角色的组织：组织id → 是否包含下级。禁用权限不在此扣除
	 */
	public static Map<Long, Boolean> getHasPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
		List<Long> bizRoleIds = getBizRoleIds(userId);
		if (bizRoleIds.isEmpty()) {
			return new HashMap<>(0);
		}
		// An org row qualifies when its business role grants the triple either directly or through
		// an enabled linked common role. Both EXISTS branches take the same three values.
		String sql = "SELECT o.forgid, o.fisincludesuborg FROM t_perm_bizroleorg o WHERE o.fid IN "
				+ "(" + SqlUtil.placeholders(bizRoleIds.size()) + ")"
				+ " AND (EXISTS (SELECT 1 FROM t_perm_bizroleperm p WHERE p.fid = o.fid"
				+ " AND p.fbizappid = ? AND p.fentitytypeid = ? AND p.fpermitemid = ?)"
				+ " OR EXISTS (SELECT 1 FROM t_perm_bizrolecomrole a JOIN t_perm_role b ON a.froleid = b.fid"
				+ " JOIN t_perm_roleperm c ON b.fid = c.froleid JOIN t_perm_rolepermdetial d ON c.fid = d.fid"
				+ " WHERE a.fid = o.fid AND b.fenable = '1'"
				+ " AND d.fbizappid = ? AND d.fentitytypeid = ? AND d.fpermitemid = ?))";
		List<Object> params = new ArrayList<>(bizRoleIds);
		// After the role ids, binds app, entity and item twice, in the order the two EXISTS
		// subqueries use them.
		for (int i = 0; i < 2; i++) {
			params.add(appId);
			params.add(entityNum);
			params.add(permItemId);
		}
		return DirectAuthorizeHelper.queryDimIncludeMap(sql, params.toArray());
	}

	/**
	 * 对 (应用, 实体, 权限项) 有禁用权限的业务角色的组织：组织id → 是否包含下级
	 */
	public static Map<Long, Boolean> getHasDisPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
		List<Long> bizRoleIds = getBizRoleIds(userId);
		if (bizRoleIds.isEmpty()) {
			return new HashMap<>(0);
		}
		String sql = "SELECT o.forgid, o.fisincludesuborg FROM t_perm_bizroleorg o WHERE o.fid IN "
				+ "(" + SqlUtil.placeholders(bizRoleIds.size()) + ")"
				+ " AND EXISTS (SELECT 1 FROM t_perm_bizroledisperm p WHERE p.fid = o.fid"
				+ " AND p.fbizappid = ? AND p.fentitytypeid = ? AND p.fpermitemid = ?)";
		List<Object> params = new ArrayList<>(bizRoleIds);
		params.add(appId);
		params.add(entityNum);
		params.add(permItemId);
		return DirectAuthorizeHelper.queryDimIncludeMap(sql, params.toArray());
	}

	/**
	 * 用户业务角色的全部组织（不分应用）：组织id → 是否包含下级。非组织类型返回空
	 */
	public static Map<Long, Boolean> getUserHasPermDimObjs(long userId, String dimType) {
		// Only organization dimensions are answered, written either as DIM_ORG or bos_org. Any
		// other type returns an empty map without a query.
		if (!"DIM_ORG".equals(dimType) && !"bos_org".equals(dimType)) {
			return new HashMap<>(0);
		}
		List<Long> bizRoleIds = getBizRoleIds(userId);
		if (bizRoleIds.isEmpty()) {
			return new HashMap<>(0);
		}
		String sql = "SELECT o.forgid, o.fisincludesuborg FROM t_perm_bizroleorg o WHERE o.fid IN "
				+ "(" + SqlUtil.placeholders(bizRoleIds.size()) + ")";
		return DirectAuthorizeHelper.queryDimIncludeMap(sql, bizRoleIds.toArray());
	}

	/** 用户当前生效的业务角色id（别名 ur，以便套用与通用角色相同的有效期条件） */
	private static List<Long> getBizRoleIds(Long userId) {
		StringBuilder sql = new StringBuilder()
				.append("SELECT DISTINCT ur.fbizroleid FROM t_perm_userbizrole ur ")
				.append(" INNER JOIN t_perm_bizrole br ON br.fid = ur.fbizroleid ")
				.append(" WHERE ur.fuserid = ? AND br.fenable = '1' ");
		List<Object> params = new ArrayList<>(2);
		params.add(userId);
		// In single-business-role mode only the role the user has selected counts. An empty
		// selection means there are no active roles, so every caller returns an empty result.
		if (PermCommonUtil.isEnableSingleBizRole()) {
			String selBizRoleId = UserBizRoleCache.getSelBizRole(userId);
			if (selBizRoleId == null || selBizRoleId.isEmpty()) {
				return new ArrayList<>(0);
			}
			sql.append(" AND ur.fbizroleid = ? ");
			// The selected id comes back as decimal text, so it parses back to the same Long.
			params.add(Long.valueOf(selBizRoleId));
		}
		// Without validity checking, assignments count regardless of their start and end times.
		if (PermCommonUtil.isEnableValidateTime()) {
			sql.append(CommRoleFunPermService.VALIDATE_TIME_SQL);
		}
		// DISTINCT keeps each role id once, so the IN lists the callers build hold no repeats.
		return DB.query(DBRoute.permission, sql.toString(), params.toArray(), rs -> {
			List<Long> result = new ArrayList<>(8);
			while (rs.next()) {
				result.add(rs.getLong(1));
			}
			return result;
		});
	}
}
