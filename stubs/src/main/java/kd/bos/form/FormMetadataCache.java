// Stand-in for the host platform: form configurations read from t_meta_formdesign, t_meta_mainentityinfo(_l), t_meta_entitydesign and t_meta_bizapp.
package kd.bos.form;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class FormMetadataCache {

	public static FormConfig getFormConfig(String formNum) {
		String sql = "select m.fid, app.fnumber from t_meta_formdesign f"
				+ " left join t_meta_mainentityinfo m on m.fdentityid = f.fentityid"
				+ " left join t_meta_entitydesign ed on ed.fid = f.fentityid"
				+ " left join t_meta_bizapp app on app.fid = ed.fbizappid where f.fnumber = ?";
		String[] row = DB.query(DBRoute.meta, sql, new Object[] { formNum },
				rs -> rs.next() ? new String[] { rs.getString(1), rs.getString(2) } : null);
		if (row == null) {
			throw new IllegalArgumentException("Form not found: " + formNum);
		}
		String entityNum = row[0] == null || row[0].trim().isEmpty() ? null : row[0];
		String caption = entityNum == null ? null : caption(entityNum);
		return new FormConfig(entityNum == null ? "empty" : entityNum,
				new LocaleString(caption == null ? formNum : caption), row[1]);
	}

	/** The entity's name in the current language, else in zh_CN, else null. */
	private static String caption(String entityNum) {
		String lang = RequestContext.get().getLang().name();
		return DB.query(DBRoute.meta, "select flocaleid, fname from t_meta_mainentityinfo_l where fid = ? and flocaleid in (?, 'zh_CN')",
				new Object[] { entityNum, lang }, rs -> {
					String name = null;
					while (rs.next()) {
						String value = rs.getString(2);
						if (value != null && !value.trim().isEmpty() && (name == null || lang.equals(rs.getString(1)))) {
							name = value;
						}
					}
					return name;
				});
	}
}
