// Stand-in for the host platform: the runtime entity blacklist, read from the stand-in table t_stub_entityblacklist.
package kd.bos.servicehelper.runmode;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class RunModeServiceHelper {

	/** Blacklist entry id to the blacklisted entity number. */
	public static Map<String, String> getAllEntityBlacklist() {
		return DB.query(DBRoute.meta, "select fid, fentitynum from t_stub_entityblacklist order by fid", rs -> {
			Map<String, String> map = new LinkedHashMap<>();
			while (rs.next()) {
				map.put(rs.getString(1), rs.getString(2));
			}
			return map;
		});
	}
}
