// Stand-in for the host platform: operation logs, stored in the stand-in table t_stub_applog.
// The log is its own service: a record is written in a transaction of its own, so it stays when
// the caller's transaction rolls back.
package kd.bos.servicehelper.log;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {

	public static void addLog(AppLogInfo info) {
		try (TXHandle h = TX.requiresNew()) {
			DB.execute(DBRoute.base, "insert into t_stub_applog (fid, fuserid, forgid, foptime, fopname, fopdescription, fbizobjid, fbizappid, fclienttype, fclientip)"
					+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] {DB.genLongId("t_stub_applog"), info.getUserID(), info.getOrgID(), info.getOpTime(), info.getOpName(),
							info.getOpDescription(), info.getBizObjID(), info.getBizAppID(), info.getClientType(), info.getClientIP()});
		}
	}
}
