// Stand-in for the host platform: every route runs on one embedded H2 database (schema from the classpath).
package kd.bos.db;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.tx.TXHandle;

public final class DB {
	private static final String ID_SEQUENCE = "stub_id_seq";
	private static boolean initialised;

	private DB() {
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, sql, null, handler);
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		return run(sql, conn -> {
			try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
				return handler.handle(rs);
			}
		});
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		return queryDataSet(algoKey, route, sql, null);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		return query(route, sql, params, rs -> {
			ResultSetMetaData md = rs.getMetaData();
			int n = md.getColumnCount();
			String[] names = new String[n];
			DataType[] types = new DataType[n];
			for (int i = 0; i < n; i++) {
				names[i] = md.getColumnLabel(i + 1);
				types[i] = DataType.StringType;
			}
			DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(names, types));
			while (rs.next()) {
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++) {
					Object v = rs.getObject(i + 1);
					row[i] = v instanceof Clob ? rs.getString(i + 1) : v;
				}
				builder.append(row);
			}
			return builder.build();
		});
	}

	public static void execute(DBRoute route, String sql) {
		execute(route, sql, null);
	}

	public static void execute(DBRoute route, String sql, Object[] params) {
		run(sql, conn -> {
			try (PreparedStatement ps = prepare(conn, sql, params)) {
				return ps.execute();
			}
		});
	}

	public static void executeBatch(DBRoute route, String sql, List<Object[]> paramRows) {
		run(sql, conn -> {
			try (PreparedStatement ps = prepare(conn, sql, null)) {
				for (Object[] params : paramRows) {
					bind(ps, params);
					ps.addBatch();
				}
				return ps.executeBatch();
			}
		});
	}

	public static long genLongId(String table) {
		return genLongIds(table, 1)[0];
	}

	public static long[] genLongIds(String table, int count) {
		return run(ID_SEQUENCE, conn -> {
			long[] ids = new long[count];
			try (PreparedStatement ps = conn.prepareStatement("VALUES NEXT VALUE FOR " + ID_SEQUENCE)) {
				for (int i = 0; i < count; i++) {
					try (ResultSet rs = ps.executeQuery()) {
						rs.next();
						ids[i] = rs.getLong(1);
					}
				}
			}
			return ids;
		});
	}

	public static String[] genStringIds(String table, int count) {
		return Arrays.stream(genLongIds(table, count)).mapToObj(Long::toString).toArray(String[]::new);
	}

	/** Stand-in internal: a new connection to the database (created with its schema on first use). */
	public static Connection openConnection() {
		try {
			Connection conn = DriverManager.getConnection(System.getProperty("security.db.url", "jdbc:h2:mem:security;DB_CLOSE_DELAY=-1"));
			try {
				initialise(conn);
			} catch (SQLException | RuntimeException e) {
				conn.close();
				throw e;
			}
			return conn;
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private static synchronized void initialise(Connection conn) throws SQLException {
		if (initialised) {
			return;
		}
		try (Statement st = conn.createStatement()) {
			for (String script : new String[] {"schema.sql", "stub-schema.sql"}) {
				runScript(st, script);
			}
			st.execute("CREATE SEQUENCE IF NOT EXISTS " + ID_SEQUENCE + " START WITH 1000000000000000000");
		}
		initialised = true;
	}

	private static void runScript(Statement st, String resource) throws SQLException {
		InputStream in = DB.class.getClassLoader().getResourceAsStream(resource);
		if (in == null) {
			return;
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			StringBuilder stmt = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				String trimmed = line.trim();
				if (trimmed.startsWith("--")) {
					continue;
				}
				stmt.append(line).append('\n');
				if (trimmed.endsWith(";")) {
					st.execute(stmt.substring(0, stmt.lastIndexOf(";")));
					stmt.setLength(0);
				}
			}
			if (!stmt.toString().isBlank()) {
				st.execute(stmt.toString());
			}
		} catch (java.io.IOException e) {
			throw new SQLException("cannot read " + resource, e);
		}
	}

	private interface Work<T> {
		T apply(Connection conn) throws Exception;
	}

	private static <T> T run(String sql, Work<T> work) {
		try {
			Connection tx = TXHandle.currentConnection();
			if (tx != null) {
				return work.apply(tx);
			}
			try (Connection conn = openConnection()) {
				return work.apply(conn);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage() + " [SQL: " + sql + "]", e);
		}
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			bind(ps, params);
		} catch (SQLException e) {
			ps.close();
			throw e;
		}
		return ps;
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		int count = params == null ? 0 : params.length;
		for (int i = 0; i < count; i++) {
			Object p = params[i];
			int index = i + 1;
			if (p instanceof SqlParameter sp) {
				if (sp.getValue() == null) {
					ps.setNull(index, sp.getSqlType());
				} else {
					ps.setObject(index, sp.getValue(), sp.getSqlType());
				}
			} else if (p == null) {
				ps.setNull(index, Types.NULL);
			} else if (p instanceof Enum<?> e) {
				ps.setString(index, e.name());
			} else if (p instanceof java.util.Date d) {
				ps.setTimestamp(index, new Timestamp(d.getTime()));
			} else {
				ps.setObject(index, p);
			}
		}
	}
}
