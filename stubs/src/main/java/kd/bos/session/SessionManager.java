// Stand-in for the host platform: session values, held in the stand-in table t_stub_session.
package kd.bos.session;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SessionManager {

	/** Sets one value of a session; keys: "userId", "orgId". A session not in the table is left alone. */
	public static void editSessionValue(String sessionId, String key, String value) {
		DB.execute(DBRoute.base, "update t_stub_session set " + column(key) + " = ? where fsessionid = ?", new Object[] {Long.valueOf(value), sessionId});
	}

	/** Session id → login org id as text (null when the session holds no org), for the user's sessions in the account. */
	public static Map<String, String> getSessionOrgByUserId(String accountId, String userId) {
		return DB.query(DBRoute.base, "select fsessionid, forgid from t_stub_session where faccountid = ? and fuserid = ? order by fsessionid",
				new Object[] {accountId, Long.valueOf(userId)}, rs -> {
					Map<String, String> map = new LinkedHashMap<>();
					while (rs.next()) {
						map.put(rs.getString("fsessionid"), rs.getString("forgid"));
					}
					return map;
				});
	}

	static String column(String key) {
		switch (String.valueOf(key)) {
			case "userId":
				return "fuserid";
			case "orgId":
				return "forgid";
			default:
				throw new IllegalArgumentException("unknown session key: " + key);
		}
	}
}
