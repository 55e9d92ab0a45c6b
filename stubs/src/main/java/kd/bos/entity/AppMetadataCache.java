// Stand-in for the host platform: apps and their menus, read from t_meta_bizapp, t_meta_appruntime and t_meta_menuruntime.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AppMetadataCache {

	/** The app with this id or, failing that, this number; null when there is none. */
	public static AppInfo getAppInfo(String appIdOrNumber) {
		if (appIdOrNumber == null) {
			return null;
		}
		String sql = "select a.fid, a.fnumber, a.fbizcloudid, r.falluserapp from t_meta_bizapp a"
				+ " left join t_meta_appruntime r on r.fid = a.fid where a.fid = ? or a.fnumber = ?";
		return DB.query(DBRoute.meta, sql, new Object[] { appIdOrNumber, appIdOrNumber }, rs -> {
			AppInfo found = null;
			while (rs.next()) {
				AppInfo app = new AppInfo(rs.getString(1), rs.getString(2), trim(rs.getString(3)), "1".equals(rs.getString(4)));
				if (found == null || appIdOrNumber.equals(app.getId())) {
					found = app;
				}
			}
			return found;
		});
	}

	public static String getAppNumberById(String appId) {
		AppInfo app = getAppInfo(appId);
		return app == null ? null : app.getNumber();
	}

	/** The runtime menus of the app given by id or number (t_meta_menuruntime.fappid holds the app number). */
	public static List<AppMenuInfo> getAppMenusInfoByAppId(String appIdOrNumber) {
		AppInfo app = getAppInfo(appIdOrNumber);
		if (app == null) {
			return new ArrayList<>(0);
		}
		String sql = "select fid, fparentid, fformid, fpermission, fparamtype, fparams from t_meta_menuruntime"
				+ " where fappid = ? order by fid";
		return DB.query(DBRoute.meta, sql, new Object[] { app.getNumber() }, rs -> {
			List<AppMenuInfo> menus = new ArrayList<>();
			while (rs.next()) {
				menus.add(new AppMenuInfo(rs.getString(1), trim(rs.getString(2)), trim(rs.getString(3)), trim(rs.getString(4)),
						trim(rs.getString(5)), trim(rs.getString(6))));
			}
			return menus;
		});
	}

	/** Blank column values (' ') read as "". */
	private static String trim(String s) {
		return s == null ? "" : s.trim();
	}
}
