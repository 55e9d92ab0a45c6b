// Stand-in for the host platform: database routes (all of them lead to the one H2 database).
package kd.bos.db;

public final class DBRoute {
	public static final DBRoute base = new DBRoute();
	public static final DBRoute basedata = new DBRoute();
	public static final DBRoute meta = new DBRoute();
	public static final DBRoute permission = new DBRoute();
	public static final DBRoute main = new DBRoute();

	private DBRoute() {
	}
}
