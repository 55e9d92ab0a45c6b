package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 用户直接授权（t_perm_userpermdetail）：一行授予用户在维度对象 fdimid（维度类型 fdimtype，
 * 即控制类型编码如 DIM_ORG；fisincludesuborg='1' 表示包含下级）上的应用/实体/权限项。
 * 与 PermCommonUtil 的直接授权查询一致，只有 fdimid > 0 的行生效。
 */
public class DirectAuthorizeHelper {

	/**
	 * @return dimension object id → include sub, for the grants of exactly this app, entity and
	 *         permission item in dimension dimTypeNum; true wins when an id appears twice
	 */
	public static Map<Long, Boolean> getUserPermDimIncludeMap(Long userId, String dimTypeNum, String appId,
			String entityNum, String permItemId) {
		String sql = "select fdimid, fisincludesuborg from t_perm_userpermdetail where fuserid = ? and fdimtype = ?"
				+ " and fbizappid = ? and fentitytypeid = ? and fpermitemid = ? and fdimid > 0";
		return queryDimIncludeMap(sql, new Object[] {userId, dimTypeNum, appId, entityNum, permItemId});
	}

	/**
	 * @param param "userId" (Long) and "dimTypeInfo" (String[] from PermCommonUtil.getSuitableDimType);
	 *              a row matches when its fdimtype equals any non-blank form
	 * @return "allDimObjs" and "includeSubDimObjs" (both Set&lt;Long&gt;, always present) over all
	 *         apps, entities and permission items
	 */
	public static Map<String, Object> getDimIncludeSubInfoMap(Map<String, Object> param) {
		Set<Long> allDimObjs = new HashSet<>();
		Set<Long> includeSubDimObjs = new HashSet<>();
		List<Object> params = new ArrayList<>();
		params.add(param.get("userId"));
		StringBuilder in = new StringBuilder();
		String[] dimTypeInfo = (String[]) param.get("dimTypeInfo");
		if (dimTypeInfo != null) {
			for (String dimType : dimTypeInfo) {
				if (dimType != null && !dimType.trim().isEmpty()) {
					in.append(in.length() == 0 ? "?" : ",?");
					params.add(dimType);
				}
			}
		}
		if (in.length() > 0) {
			String sql = "select fdimid, fisincludesuborg from t_perm_userpermdetail where fuserid = ? and fdimtype in ("
					+ in + ") and fdimid > 0";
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
	 * @param menuAppEntityPermList tuples {menuId, checkPermAppId (may be null), entityNum, permItemId};
	 *                              only read
	 * @return the menu ids whose app, entity and permission item are directly granted to the user
	 */
	public static Set<String> hasPermMenuList(Long userId, List<Object[]> menuAppEntityPermList) {
		Set<String> result = new HashSet<>();
		if (menuAppEntityPermList == null || menuAppEntityPermList.isEmpty()) {
			return result;
		}
		Set<List<String>> granted = new HashSet<>();
		getUserPermDetailByUser(userId).forEach((appId, entities) -> entities.forEach(
				(entityNum, permItemIds) -> permItemIds.forEach(permItemId -> granted.add(List.of(appId, entityNum, permItemId)))));
		for (Object[] tuple : menuAppEntityPermList) {
			if (tuple[1] != null && tuple[2] != null && tuple[3] != null
					&& granted.contains(List.of(tuple[1].toString(), tuple[2].toString(), tuple[3].toString()))) {
				result.add(String.valueOf(tuple[0]));
			}
		}
		return result;
	}

	/**
	 * @return the user's direct grants: appId → entityNum → distinct permItemIds (blank app, entity
	 *         or item rows are left out)
	 */
	public static Map<String, Map<String, List<String>>> getUserPermDetailByUser(Long userId) {
		String sql = "select distinct fbizappid, fentitytypeid, fpermitemid from t_perm_userpermdetail where fuserid = ?"
				+ " and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid > ' ' and fdimid > 0";
		return DB.query(DBRoute.permission, sql, new Object[] {userId}, rs -> {
			Map<String, Map<String, List<String>>> map = new HashMap<>();
			while (rs.next()) {
				map.computeIfAbsent(rs.getString("fbizappid"), k -> new HashMap<>())
						.computeIfAbsent(rs.getString("fentitytypeid"), k -> new ArrayList<>()).add(rs.getString("fpermitemid"));
			}
			return map;
		});
	}

	/**
	 * @return the number of direct-assignment rows of the user
	 */
	public static int queryDirectAssignPermSize(Long userId) {
		String sql = "select count(1) cnt from t_perm_userpermdetail where fuserid = ?";
		return DB.query(DBRoute.permission, sql, new Object[] {userId}, rs -> rs.next() ? rs.getInt("cnt") : 0);
	}

	/**
	 * @param sql selects a dimension object id and its include-sub flag, in that order
	 * @return id → include subordinates ("1"); true wins when an id repeats
	 */
	public static Map<Long, Boolean> queryDimIncludeMap(String sql, Object[] params) {
		return DB.query(DBRoute.permission, sql, params, rs -> {
			Map<Long, Boolean> map = new HashMap<>();
			while (rs.next()) {
				map.merge(rs.getLong(1), "1".equals(rs.getString(2)), Boolean::logicalOr);
			}
			return map;
		});
	}
}
