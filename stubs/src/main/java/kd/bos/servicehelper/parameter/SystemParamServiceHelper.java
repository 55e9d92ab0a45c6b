// Stand-in for the host platform: system parameters of an app and org, held in the stand-in table t_stub_sysparam.
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

	/** Key → value of the app's parameters for the org; an integer text value comes back as Integer, any other as its text; null when none is stored. */
	public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
		long orgId = param.getOrgId() == null ? 0L : param.getOrgId();
		return DB.query(DBRoute.base, "select fkey, fvalue from t_stub_sysparam where fappid = ? and forgid = ? order by fkey",
				new Object[] {param.getAppId(), orgId}, rs -> {
					Map<String, Object> map = new LinkedHashMap<>();
					while (rs.next()) {
						String value = rs.getString("fvalue");
						map.put(rs.getString("fkey"), value != null && value.trim().matches("-?\\d{1,9}") ? (Object) Integer.valueOf(value.trim()) : value);
					}
					return map.isEmpty() ? null : map;
				});
	}
}
