// Stand-in for the host platform: reads the sessions held in the stand-in table t_stub_session.
package kd.bos.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SessionQuery {

	/** One map per session of the account, holding the asked keys ("userId", "orgId") as text. */
	public static List<Map<String, String>> getAllSessions(String accountId, String[] keys) {
		String[] columns = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			columns[i] = SessionManager.column(keys[i]);
		}
		return DB.query(DBRoute.base, "select * from t_stub_session where faccountid = ? order by fsessionid", new Object[] {accountId}, rs -> {
			List<Map<String, String>> sessions = new ArrayList<>();
			while (rs.next()) {
				Map<String, String> map = new HashMap<>(keys.length * 2);
				for (int i = 0; i < keys.length; i++) {
					map.put(keys[i], rs.getString(columns[i]));
				}
				sessions.add(map);
			}
			return sessions;
		});
	}
}
