// Stand-in for the host platform: one thread-bound connection; close() commits unless rollback was marked.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
	private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

	private final Connection conn;
	private final TXHandle outer;
	private boolean rollback;
	private boolean closed;

	TXHandle(Connection conn) {
		this.conn = conn;
		this.outer = CURRENT.get();
		CURRENT.set(this);
	}

	/** Stand-in internal: the connection of the current thread's open transaction, or null. */
	public static Connection currentConnection() {
		TXHandle h = CURRENT.get();
		return h == null ? null : h.conn;
	}

	public void markRollback() {
		rollback = true;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		try (Connection c = conn) {
			if (rollback) {
				c.rollback();
			} else {
				c.commit();
			}
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			if (outer == null) {
				CURRENT.remove();
			} else {
				CURRENT.set(outer);
			}
		}
	}
}
