// Stand-in for the host platform: business app lookups read from t_meta_bizapp(_l), t_meta_appruntime, t_meta_entitydesign and t_meta_formdesign.
package kd.bos.servicehelper.devportal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BizAppServiceHelp {

	/** Id of the app whose entity design has this entity number or belongs to this form; null when none. */
	public static String getAppIdByFormNum(String formOrEntityNum) {
		String sql = "select ed.fbizappid from t_meta_entitydesign ed where ed.fnumber = ?"
				+ " or ed.fid in (select f.fentityid from t_meta_formdesign f where f.fnumber = ?)";
		return DB.query(DBRoute.meta, sql, new Object[] { formOrEntityNum, formOrEntityNum }, rs -> {
			while (rs.next()) {
				String appId = rs.getString(1);
				if (appId != null && !appId.trim().isEmpty()) {
					return appId;
				}
			}
			return null;
		});
	}

	/** Every app, as records with id, number, name, masterid, parentid and bizcloud (a record with id). */
	public static DynamicObjectCollection getAllBizApps() {
		return queryApps("", new Object[] { RequestContext.get().getLang().name() });
	}

	public static DynamicObjectCollection getAllBizAppsByCloudID(String cloudId) {
		return queryApps(" where a.fbizcloudid = ?", new Object[] { RequestContext.get().getLang().name(), cloudId });
	}

	public static boolean isAllUserApp(String appId) {
		return DB.query(DBRoute.meta, "select falluserapp from t_meta_appruntime where fid = ?", new Object[] { appId },
				rs -> rs.next() && "1".equals(rs.getString(1)));
	}

	private static DynamicObjectCollection queryApps(String where, Object[] params) {
		String sql = "select a.fid, a.fnumber, l.fname, a.fmasterid, a.fparentid, a.fbizcloudid from t_meta_bizapp a"
				+ " left join t_meta_bizapp_l l on l.fid = a.fid and l.flocaleid = ?" + where + " order by a.fseq, a.fid";
		return DB.query(DBRoute.meta, sql, params, rs -> {
			DynamicObjectCollection apps = new DynamicObjectCollection();
			while (rs.next()) {
				DynamicObject app = new DynamicObject();
				app.set("id", rs.getString(1));
				app.set("number", rs.getString(2));
				app.set("name", new LocaleString(rs.getString(3)));
				app.set("masterid", rs.getString(4));
				app.set("parentid", rs.getString(5));
				DynamicObject cloud = new DynamicObject();
				cloud.set("id", rs.getString(6));
				app.set("bizcloud", cloud);
				apps.add(app);
			}
			return apps;
		});
	}
}
