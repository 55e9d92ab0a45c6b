// Stand-in for the host platform: operation logs, stored in the stand-in table t_stub_applog.
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {

	public static void addLog(AppLogInfo info) {
		DB.execute(DBRoute.base, "insert into t_stub_applog (fid, fuserid, forgid, foptime, fopname, fopdescription, fbizobjid, fbizappid, fclienttype, fclientip)"
				+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] {DB.genLongId("t_stub_applog"), info.getUserID(), info.getOrgID(), info.getOpTime(), info.getOpName(),
						info.getOpDescription(), info.getBizObjID(), info.getBizAppID(), info.getClientType(), info.getClientIP()});
	}

	/** Stand-in internal (for tests and the example): the stored records, oldest first. */
	public static List<AppLogInfo> getLogs() {
		return DB.query(DBRoute.base, "select * from t_stub_applog order by fid", null, rs -> {
			List<AppLogInfo> logs = new ArrayList<>();
			while (rs.next()) {
				AppLogInfo info = new AppLogInfo();
				long userId = rs.getLong("fuserid");
				info.setUserID(rs.wasNull() ? null : userId);
				long orgId = rs.getLong("forgid");
				info.setOrgID(rs.wasNull() ? null : orgId);
				java.sql.Timestamp opTime = rs.getTimestamp("foptime");
				info.setOpTime(opTime == null ? null : new java.util.Date(opTime.getTime()));
				info.setOpName(rs.getString("fopname"));
				info.setOpDescription(rs.getString("fopdescription"));
				info.setBizObjID(rs.getString("fbizobjid"));
				info.setBizAppID(rs.getString("fbizappid"));
				info.setClientType(rs.getString("fclienttype"));
				info.setClientIP(rs.getString("fclientip"));
				logs.add(info);
			}
			return logs;
		});
	}
}
