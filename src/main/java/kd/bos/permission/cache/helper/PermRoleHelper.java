/*
 * Queries common-role assignments from the permission database. The user-id lookups share
 * queryUserIdsByRoleIds, which parses role ids to Long, runs a %s-templated SQL in batches and
 * merges all user ids into one set. getCommRoleInfoMap builds dimension-object data by running
 * queryRoleDims once for the user's own roles and, when requested, once more for the user's
 * groups. It merges both results into one id → include-subordinates map and derives the two sets
 * from that map.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Lists;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.CommRoleFunPermService;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;

/**
 * 通用角色：t_perm_userrole 给用户分配角色（及其维度 fdimtype/fdimid/fisincludesuborg），
 * 用户组通过 t_sec_usergroupstaff + t_perm_usergrouprole 获得角色（同样带维度）。角色id为字符串形式的 t_perm_role.fid。
 */
public class PermRoleHelper {

	/**
	 * @return 分配了其中任一启用角色的用户（启用有效期校验时只算有效期内的分配）
	 */
	public static Set<Long> getEnableUserIds(Set<String> roleIds) {
		// With validity checking on, the shared clause refers to alias ur, which matches the
		// t_perm_userrole alias here.
		String sql = "select distinct ur.fuserid from t_perm_userrole ur inner join t_perm_role r on r.fid = ur.froleid"
				+ " where r.fenable = '1' and ur.froleid in (%s)" + (PermCommonUtil.isEnableValidateTime() ? CommRoleFunPermService.VALIDATE_TIME_SQL : "");
		return queryUserIdsByRoleIds(sql, roleIds);
	}

	/**
	 * @return 分配了其中任一角色的所有用户，不论角色是否启用
	 */
	public static Set<Long> getUserIds(Set<String> roleIds) {
		return queryUserIdsByRoleIds("select distinct ur.fuserid from t_perm_userrole ur where ur.froleid in (%s)", roleIds);
	}

	/**
	 * @return 关联了这些通用角色的业务角色的用户（可修改的集合）
	 */
	public static Set<Long> getBusiRoleUserIdsByCommRoleIds(Set<String> roleIds) {
		// Business roles reach common roles through t_perm_bizrolecomrole; no enable or validity
		// condition applies to either kind of role.
		String sql = "select distinct ubr.fuserid from t_perm_userbizrole ubr"
				+ " inner join t_perm_bizrolecomrole brc on brc.fid = ubr.fbizroleid where brc.froleid in (%s)";
		return queryUserIdsByRoleIds(sql, roleIds);
	}

	/**
	 * 用户经由通用角色得到的维度对象：用户自己的角色，以及（selectTSecUserGroupStaff="1" 时）所在用户组的角色
	 *
	 * @param param queryType "getDimIncludeSubInfo"；userId（Long）；dimTypeList（List&lt;String&gt;，匹配任一非空写法）；
	 *              dimIdList（为空时不按id过滤）；enable（t_perm_role.fenable，需 selectTPermRole="1"）；
	 *              selectTPermRolePermDetail="1" 时按 appId、entityNum、permItemId 只取授予该权限项的角色
	 * @return "dimIdIncludesubMap"（Map&lt;Long,Boolean&gt;，重复时 true 优先）、"allDimIdSet" 与
	 *         "includesubDimIdSet"（Set&lt;Long&gt;）；其他 queryType 或没有维度类型时返回空 map
	 */
	public static Map<String, Object> getCommRoleInfoMap(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<>(4);
		List<String> dimTypes = new ArrayList<>();
		Collection<?> dimTypeList = (Collection<?>) param.get("dimTypeList");
		if (dimTypeList != null) {
			for (Object dimType : dimTypeList) {
				// Null and blank entries are skipped; values are bound through toString, so
				// non-String entries are accepted.
				if (dimType != null && !dimType.toString().trim().isEmpty()) {
					dimTypes.add(dimType.toString());
				}
			}
		}
		// Returns the empty map before any query when the query type differs or no dimension type
		// is left to match.
		if (!"getDimIncludeSubInfo".equals(param.get("queryType")) || dimTypes.isEmpty()) {
			return result;
		}
		Map<Long, Boolean> dimIdIncludesubMap = new HashMap<>();
		String userRoleFrom = "t_perm_userrole ur";
		// Validity applies only to direct user-role rows; group-role rows below are read without
		// it.
		String userRoleWhere = "ur.fuserid = ?" + (PermCommonUtil.isEnableValidateTime() ? CommRoleFunPermService.VALIDATE_TIME_SQL : "");
		queryRoleDims(userRoleFrom, userRoleWhere, "ur", dimTypes, param, dimIdIncludesubMap);
		if ("1".equals(param.get("selectTSecUserGroupStaff"))) {
			String groupFrom = "t_sec_usergroupstaff gs inner join t_perm_usergrouprole ugr on ugr.fusergroupid = gs.fusergroupid";
			// Group rows take their dimension and role columns from alias ugr, while the user
			// filter is on gs.
			queryRoleDims(groupFrom, "gs.fuserid = ?", "ugr", dimTypes, param, dimIdIncludesubMap);
		}
		Set<Long> includesubDimIdSet = new HashSet<>();
		dimIdIncludesubMap.forEach((id, includeSub) -> {
			if (includeSub) {
				includesubDimIdSet.add(id);
			}
		});
		result.put("dimIdIncludesubMap", dimIdIncludesubMap);
		// allDimIdSet is a separate copy, so changing it does not affect the map's keys.
		result.put("allDimIdSet", new HashSet<>(dimIdIncludesubMap.keySet()));
		result.put("includesubDimIdSet", includesubDimIdSet);
		return result;
	}

	/**
	 * 把角色行（别名 alias：froleid、fdimtype、fdimid、fisincludesuborg）的 fdimid/fisincludesuborg 读入 map；
	 * userWhere 含唯一的用户占位符
	 */
	private static void queryRoleDims(String from, String userWhere, String alias, List<String> dimTypes,
			Map<String, Object> param, Map<Long, Boolean> map) {
		List<Object> params = new ArrayList<>();
		// The user id is bound first because userWhere holds the only placeholder before the
		// dimension types.
		params.add(param.get("userId"));
		StringBuilder sql = new StringBuilder("select ").append(alias).append(".fdimid, ").append(alias).append(".fisincludesuborg from ").append(from);
		// The role join is added only when selectTPermRole is "1"; without the join, the enable
		// filter below is not applied.
		boolean joinRole = "1".equals(param.get("selectTPermRole"));
		if (joinRole) {
			sql.append(" inner join t_perm_role r on r.fid = ").append(alias).append(".froleid");
		}
		sql.append(" where ").append(userWhere).append(" and ").append(alias).append(".fdimid > 0 and ").append(alias)
				.append(".fdimtype in (").append(SqlUtil.placeholders(dimTypes.size())).append(')');
		params.addAll(dimTypes);
		Collection<?> dimIdList = (Collection<?>) param.get("dimIdList");
		if (dimIdList != null && !dimIdList.isEmpty()) {
			sql.append(" and ").append(alias).append(".fdimid in (").append(SqlUtil.placeholders(dimIdList.size())).append(')');
			for (Object dimId : dimIdList) {
				// Ids go through toString and then Long.valueOf, so String or numeric ids both
				// work; non-numeric text throws NumberFormatException.
				params.add(Long.valueOf(dimId.toString()));
			}
		}
		Object enable = param.get("enable");
		if (joinRole && enable != null) {
			sql.append(" and r.fenable = ?");
			params.add(enable.toString());
		}
		if ("1".equals(param.get("selectTPermRolePermDetail"))) {
			// Keeps only roles whose permission details grant the exact app, entity and item
			// triple.
			sql.append(" and exists (select 1 from t_perm_roleperm rp inner join t_perm_rolepermdetial rpd on rpd.fid = rp.fid")
					.append(" where rp.froleid = ").append(alias).append(".froleid and rpd.fbizappid = ? and rpd.fentitytypeid = ? and rpd.fpermitemid = ?)");
			params.add(param.get("appId"));
			params.add(param.get("entityNum"));
			params.add(param.get("permItemId"));
		}
		// Each call's results are OR-merged into the shared map, so an id included with
		// subordinates by either the user's roles or a group's roles stays true.
		DirectAuthorizeHelper.queryDimIncludeMap(sql.toString(), params.toArray()).forEach((id, includeSub) -> map.merge(id, includeSub, Boolean::logicalOr));
	}

	/**
	 * @param sqlWithIn 以 "%s" 放角色id占位符、查询 fuserid 的 SQL
	 */
	private static Set<Long> queryUserIdsByRoleIds(String sqlWithIn, Set<String> roleIds) {
		Set<Long> userIds = new HashSet<>();
		if (roleIds == null || roleIds.isEmpty()) {
			return userIds;
		}
		List<Long> ids = new ArrayList<>(roleIds.size());
		for (String roleId : roleIds) {
			// Ids are trimmed before parsing; a non-numeric id throws NumberFormatException.
			ids.add(Long.valueOf(roleId.trim()));
		}
		// Splits the ids into chunks of PermHelperConst.SQL_IN_QUERY_NUM to bound each IN list;
		// for example, a chunk size of 2 over ids [1, 2, 3] runs one query for [1, 2] and one for
		// [3].
		for (List<Long> part : Lists.partition(ids, PermHelperConst.SQL_IN_QUERY_NUM)) {
			// The template's %s receives only generated placeholders; the ids themselves are bound
			// as parameters.
			DB.query(DBRoute.permission, String.format(sqlWithIn, SqlUtil.placeholders(part.size())), part.toArray(), rs -> {
				while (rs.next()) {
					userIds.add(rs.getLong("fuserid"));
				}
				// The handler fills the outer set directly, so its return value is not used.
				return null;
			});
		}
		return userIds;
	}
}
