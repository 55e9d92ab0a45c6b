/*
 * Reads phone and email for a set of user ids from t_sec_user on the base route, one IN query per
 * chunk of ids, and collects one User per row found.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.google.common.collect.Lists;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.SqlUtil;

/**
 * 用户信息（t_sec_user）
 */
public class UserHelper {

	/**
	 * @param lang 调用方的语言；电话与邮箱不分语言
	 * @return t_sec_user 中每个找到的id一个 User（电话、邮箱）；找不到的id不计
	 */
	public static List<User> getUserInfoByIds(Set<Long> userIds, String lang) {
		List<User> users = new ArrayList<>();
		if (userIds == null || userIds.isEmpty()) {
			return users;
		}
		// Ids follow the set's iteration order and are cut into chunks of SQL_IN_QUERY_NUM; with a
		// chunk size of 1,000, 2,500 ids run three queries of 1,000, 1,000 and 500 placeholders.
		for (List<Long> part : Lists.partition(new ArrayList<>(userIds), PermHelperConst.SQL_IN_QUERY_NUM)) {
			String sql = "select fid, fphone, femail from t_sec_user where fid in (" + SqlUtil.placeholders(part.size()) + ")";
			DB.query(DBRoute.base, sql, part.toArray(), rs -> {
				while (rs.next()) {
					User user = new User();
					user.setFphone(rs.getString("fphone"));
					user.setFemail(rs.getString("femail"));
					users.add(user);
				}
				return null;
			});
		}
		return users;
	}
}
