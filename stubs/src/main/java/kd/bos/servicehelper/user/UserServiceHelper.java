// Stand-in for the host platform: users' default orgs (t_stub_userdefaultorg) and the orgs they join (t_stub_userorg).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class UserServiceHelper {

	/** The user's default org, or null when none is set. */
	public static Long getUserDefaultOrgID(long userId) {
		return DB.query(DBRoute.base, "select forgid from t_stub_userdefaultorg where fuserid = ?", new Object[] {userId}, rs -> {
			if (!rs.next()) {
				return null;
			}
			long orgId = rs.getLong(1);
			return rs.wasNull() ? null : orgId;
		});
	}

	public static void setUserDefaultOrg(long userId, Long orgId) {
		DB.execute(DBRoute.base, "merge into t_stub_userdefaultorg (fuserid, forgid) key (fuserid) values (?, ?)", new Object[] {userId, orgId});
	}

	/** The orgs the user joins, by org id. */
	public static List<Long> getOrgsUserJoin(long userId) {
		return DB.query(DBRoute.base, "select distinct forgid from t_stub_userorg where fuserid = ? order by forgid", new Object[] {userId}, rs -> {
			List<Long> orgIds = new ArrayList<>();
			while (rs.next()) {
				orgIds.add(rs.getLong(1));
			}
			return orgIds;
		});
	}

	/** Sets the current user's default org. */
	public static void switchUserDefaultOrg(Long orgId) {
		setUserDefaultOrg(RequestContext.get().getCurrUserId(), orgId);
	}
}
