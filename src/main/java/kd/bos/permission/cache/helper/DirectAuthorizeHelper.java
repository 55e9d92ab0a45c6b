/*
 * Reads a user's direct grants from t_perm_userpermdetail in several shapes: dimension-object maps
 * for one permission triple, dimension objects across given dimension types, matching menu ids, a
 * nested app → entity → items map, and a row count. The dimension lookups go through
 * queryDimIncludeMap, which other permission services also use for any SQL that selects an id and
 * a flag column.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.util.SqlUtil;

/**
 * 用户直接授权（t_perm_userpermdetail）：一行授予用户在维度对象 fdimid（维度类型 fdimtype，
 * 即控制类型编码如 DIM_ORG；fisincludesuborg='1' 表示包含下级）上的应用/实体/权限项。
 * 与 PermCommonUtil 的直接授权查询一致，只有 fdimid > 0 的行生效。
 */
public class DirectAuthorizeHelper {

	/**
	 * @return 维度类型 dimTypeNum 下授予该应用、实体、权限项的维度对象id → 是否包含下级；同一id重复时 true 优先
	 */
	public static Map<Long, Boolean> getUserPermDimIncludeMap(Long userId, String dimTypeNum, String appId,
			String entityNum, String permItemId) {
		String sql = "select fdimid, fisincludesuborg from t_perm_userpermdetail where fuserid = ? and fdimtype = ?"
				+ " and fbizappid = ? and fentitytypeid = ? and fpermitemid = ? and fdimid > 0";
		// Parameters follow the placeholder order: user, dimension type, app, entity, item.
		return queryDimIncludeMap(sql, new Object[] {userId, dimTypeNum, appId, entityNum, permItemId});
	}

	/**
	 * @param param "userId"（Long）与 "dimTypeInfo"（PermCommonUtil.getSuitableDimType 的 String[]）；
	 *              fdimtype 等于其中任一非空写法的行匹配
	 * @return 不分应用、实体、权限项的 "allDimObjs" 与 "includeSubDimObjs"（均为 Set&lt;Long&gt;，总是存在）
	 */
	public static Map<String, Object> getDimIncludeSubInfoMap(Map<String, Object> param) {
		Set<Long> allDimObjs = new HashSet<>();
		Set<Long> includeSubDimObjs = new HashSet<>();
		List<Object> params = new ArrayList<>();
		params.add(param.get("userId"));
		String[] dimTypeInfo = (String[]) param.get("dimTypeInfo");
		if (dimTypeInfo != null) {
			for (String dimType : dimTypeInfo) {
				// Null or blank spellings are dropped so they never become IN-list entries.
				if (dimType != null && !dimType.trim().isEmpty()) {
					params.add(dimType);
				}
			}
		}
		// When no usable dimension type remains, the query is skipped and both sets come back
		// empty instead of an empty IN list being built.
		if (params.size() > 1) {
			String sql = "select fdimid, fisincludesuborg from t_perm_userpermdetail where fuserid = ? and fdimtype in ("
					+ SqlUtil.placeholders(params.size() - 1) + ") and fdimid > 0";
			queryDimIncludeMap(sql, params.toArray()).forEach((id, includeSub) -> {
				allDimObjs.add(id);
				if (includeSub) {
					includeSubDimObjs.add(id);
				}
			});
		}
		Map<String, Object> result = new HashMap<>(2);
		result.put("allDimObjs", allDimObjs);
		result.put("includeSubDimObjs", includeSubDimObjs);
		return result;
	}

	/**
	 * @param menuAppEntityPermList {菜单id, 验权应用id(可为空), 实体编码, 权限项id}，只读
	 * @return 应用、实体、权限项直接授权给用户的菜单id
	 */
	public static Set<String> hasPermMenuList(Long userId, List<Object[]> menuAppEntityPermList) {
		Set<String> result = new HashSet<>();
		Set<List<String>> granted = new HashSet<>();
		// Flattens the nested map into (app, entity, item) lists. List equality is element by
		// element, so HashSet lookups match triples by value.
		getUserPermDetailByUser(userId).forEach((appId, entities) -> entities.forEach(
				(entityNum, permItemIds) -> permItemIds.forEach(permItemId -> granted.add(Arrays.asList(appId, entityNum, permItemId)))));
		for (Object[] tuple : menuAppEntityPermList) {
			// Tuple fields are compared through toString, so any non-null type works; a null app,
			// entity or item excludes the menu.
			if (tuple[1] != null && tuple[2] != null && tuple[3] != null
					&& granted.contains(Arrays.asList(tuple[1].toString(), tuple[2].toString(), tuple[3].toString()))) {
				result.add(String.valueOf(tuple[0]));
			}
		}
		return result;
	}

	/**
	 * @return 用户的直接授权：appId → 实体编码 → 去重的权限项id（应用、实体或权限项为空的行不计）
	 */
	public static Map<String, Map<String, List<String>>> getUserPermDetailByUser(Long userId) {
		String sql = "select distinct fbizappid, fentitytypeid, fpermitemid from t_perm_userpermdetail where fuserid = ?"
				+ " and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid > ' ' and fdimid > 0";
		return DB.query(DBRoute.permission, sql, new Object[] {userId}, rs -> {
			Map<String, Map<String, List<String>>> map = new HashMap<>();
			while (rs.next()) {
				// The inner map and list are created the first time an app or entity appears;
				// DISTINCT in the query keeps each item once per entity.
				map.computeIfAbsent(rs.getString("fbizappid"), k -> new HashMap<>())
						.computeIfAbsent(rs.getString("fentitytypeid"), k -> new ArrayList<>()).add(rs.getString("fpermitemid"));
			}
			return map;
		});
	}

	/**
	 * @return 用户直接授权的行数
	 */
	public static int queryDirectAssignPermSize(Long userId) {
		// Counts every row, including rows with fdimid of 0 or less that the other queries here
		// ignore.
		String sql = "select count(1) cnt from t_perm_userpermdetail where fuserid = ?";
		// COUNT always returns one row, so the 0 fallback only covers an empty result set.
		return DB.query(DBRoute.permission, sql, new Object[] {userId}, rs -> rs.next() ? rs.getInt("cnt") : 0);
	}

	/**
	 * @param sql 依次查询维度对象id与是否包含下级
	 * @return id → 是否包含下级（"1"）；同一id重复时 true 优先
	 */
	public static Map<Long, Boolean> queryDimIncludeMap(String sql, Object[] params) {
		return DB.query(DBRoute.permission, sql, params, rs -> {
			Map<Long, Boolean> map = new HashMap<>();
			while (rs.next()) {
				// Merging with logicalOr keeps true once it is seen: rows (7,'0') then (7,'1')
				// give 7 → true, and the reverse order also gives true. Any value other than "1",
				// null included, reads as false.
				map.merge(rs.getLong(1), "1".equals(rs.getString(2)), Boolean::logicalOr);
			}
			return map;
		});
	}
}
