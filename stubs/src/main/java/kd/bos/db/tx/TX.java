// Stand-in for the host platform: opens a transaction bound to the current thread.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public final class TX {
	private TX() {
	}

	public static TXHandle requiresNew() {
		Connection conn = DB.openConnection();
		try {
			conn.setAutoCommit(false);
		} catch (SQLException e) {
			try {
				conn.close();
			} catch (SQLException closeFailure) {
				e.addSuppressed(closeFailure);
			}
			throw new RuntimeException(e.getMessage(), e);
		}
		return new TXHandle(conn);
	}
}
