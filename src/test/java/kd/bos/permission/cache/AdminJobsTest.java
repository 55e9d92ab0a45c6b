/*
 * Runs each admin job against database rows. A test inserts rows through PermTestBase's sql
 * helper, usually starting from seedAdmin, then calls AdminPermCache, AdminUserCache,
 * AdminSchemeHelper or an upgrade utility. It asserts on the returned value or on rows counted
 * afterwards. SYS, THREE, ADMIN, seedAdmin and count are package-visible because AdminRulesTest
 * imports them.
 */
package kd.bos.permission.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.util.AdminSchemeDetailUpgradeUtil;
import kd.bos.permission.cache.util.EncryptionSchemeUpgradeUtil;
import kd.bos.permission.model.AdminType;

/** One test per job A1-A10, P1, P2. */
class AdminJobsTest extends PermTestBase {

	/**
	 * A1 is placed in this cloud, and in a1 getHasPermAppIds lists it together with two further
	 * fixed ids.
	 */
	static final String SYS = AdminPermCache.SYSCLOUDID;
	/**
	 * Used as the scheme id, as the entry's scheme id and as the strategy column of both groups.
	 */
	static final long THREE = PermHelperConst.THREE_STRATEGY_ID;
	/**
	 * The text "1", which is what the fadmintype columns store for Administrator.
	 */
	static final String ADMIN = AdminType.Administrator.toString();

	/**
	 * App A1 (system cloud) with entity/form bd_x bound to items p1, p2 and published to A1; the
	 * three-admin scheme enabled, admin type 1 allowed A1/bd_x/p2; groups 100 (level 1) and 200
	 * (level 2, under 100, allowed A1/bd_x/p1); user 5 in group 200; admin-group model on.
	 */
	static void seedAdmin() {
		// This row with '0' selects the admin-group model; a8 leaves it out to reach the old
		// t_perm_admin model.
		sql("insert into t_perm_oldadminenable values (1,'0')");
		sql("insert into t_meta_bizapp (fid, fnumber, fbizcloudid) values ('A1','a1',?)", SYS);
		sql("insert into t_meta_entitydesign (fid, fnumber, fbizappid) values ('ED1','bd_x','A1')");
		sql("insert into t_meta_formdesign (fid, fnumber, fentityid) values ('FD1','bd_x','ED1')");
		sql("insert into t_meta_mainentityinfo values ('bd_x','ED1')");
		sql("insert into t_meta_entity values ('E1','bd_x','CtrlType',?,?)", RuntimeMetaType.PermissionControlType.getValue(),
				"{\"controlFunction\":true,\"publishApps\":[\"A1\"]}");
		sql("insert into t_perm_functionperm values (1,'bd_x','ED1','p1'), (2,'bd_x','ED1','p2')");
		sql("insert into t_perm_adminscheme values (?,'1')", THREE);
		// Entry 11 puts type 1 into the enabled three-admin scheme, and detail 1 allows it
		// A1/bd_x/p2 only; the virtual checks in a3 read this detail.
		sql("insert into t_perm_adminschemeentry values (11,?,0,?)", THREE, ADMIN);
		sql("insert into t_perm_adminschemedetail values (1,11,0,'A1','bd_x','p2')");
		// Group 200 is level 2 with parent 100, which is level 1.
		sql("insert into t_perm_admingroup values (100,0,1,?,?), (200,100,2,?,?)", ADMIN, THREE, ADMIN, THREE);
		// User 6 is in no group and serves as the non-admin.
		sql("insert into t_perm_useradmingroup values (1,5,200)");
		// Group 200's own row grants p1 only, so user 5 is refused p2 even though the scheme
		// detail allows it.
		sql("insert into t_perm_admingroupfunperm values (1,200,'A1','bd_x','p1')");
	}

	/**
	 * Returns the first column of the first row on the base route, or 0 when the query returns no
	 * row.
	 */
	static int count(String sql, Object... params) {
		return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getInt(1) : 0);
	}

	@Test
	void a1AppsAnAdminMayManage() {
		seedAdmin();
		assertEquals(List.of("A1", AdminPermCache.APPID_BASE, "L+YYPU4WNDE"), AdminPermCache.getHasPermAppIds(5L));
		// The admin-only lists hold A1 alone, without the two extra ids.
		assertEquals(List.of("A1"), AdminPermCache.getAdminHasPermAppIds(5L));
		assertEquals(List.of("A1"), AdminPermCache.getAdminHasPermAppIds(5L, AdminType.Administrator));
		assertTrue(AdminPermCache.getAdminHasPermAppIds(6L).isEmpty());
	}

	@Test
	void a2MenusHiddenFromAnAdmin() {
		seedAdmin();
		// Menus name the app by its number a1. Menu m2 needs p2, which group 200 lacks, so only m2
		// is hidden.
		sql("insert into t_meta_menuruntime (fid, fappid, fformid, fpermission) values ('m1','a1','bd_x','p1'), ('m2','a1','bd_x','p2')");
		assertEquals(List.of("m2"), AdminPermCache.getAdminNoPermMenuIds(5L, "A1"));
		assertNull(AdminPermCache.getAdminNoPermMenuIds(6L, "A1", null));
	}

	@Test
	void a3AdminMayUseEntity() {
		seedAdmin();
		assertTrue(AdminPermCache.checkAdminPerm(5L, "A1", "bd_x", "p1"));
		assertFalse(AdminPermCache.checkAdminPerm(5L, "A1", "bd_x", "p2"));
		assertFalse(AdminPermCache.checkAdminPerm(6L, "A1", "bd_x"));
		// without an item, a group holding rows for the entity decides at entity level
		assertTrue(AdminPermCache.checkAdminPerm(5L, "A1", "bd_x"));
		// Takes a group id, not a user id, and returns that group's own items.
		assertEquals(Set.of("p1"), AdminPermCache.getEntityAdminPerm(200L, "A1", "bd_x"));
		assertEquals(1, AdminPermCache.countEntityAdminGroupPerm(200L));
		assertEquals(0, AdminPermCache.countEntityAdminGroupPerm(100L));
		// Virtual checks go by admin type, and only type 1 has a scheme entry.
		assertTrue(AdminPermCache.checkVirtualAdminPerm(AdminType.Administrator, "A1", "bd_x"));
		assertFalse(AdminPermCache.checkVirtualAdminPerm(AdminType.SecurityAdmin, "A1", "bd_x"));
		// When items are given, the detail decides: p2 passes, p1 fails, and the batch form keeps
		// only p2.
		assertTrue(AdminSchemeHelper.checkVirtualAdminPerm(AdminType.Administrator, "A1", "bd_x", Set.of("p2")));
		assertFalse(AdminSchemeHelper.checkVirtualAdminPerm(AdminType.Administrator, "A1", "bd_x", Set.of("p1")));
		assertEquals(Set.of("p2"), AdminSchemeHelper.batchCheckVirtualAdminPerm(AdminType.Administrator, "A1", "bd_x",
				new HashSet<>(Arrays.asList("p1", "p2"))));
	}

	@Test
	void a4UsersBeyondOrgRange() {
		seedAdmin();
		// Group 200 adds users 7 and 8, and group 100 adds user 9. User 5 gets only 7 and 8, not
		// the users added by the parent group.
		sql("insert into t_perm_admingroupadduser values (1,200,7), (2,200,8), (3,100,9)");
		// The result is unused; the call loads user 5 into the admin-user cache before the range
		// query, as a5, a6 and a7 also do.
		AdminUserCache.isAdminUser("5");
		assertEquals(Set.of(7L, 8L), new HashSet<>(AdminPermCache.getAdminExtraUser(5L)));
	}

	@Test
	void a5OrgsAnAdminManages() {
		seedAdmin();
		// Orgs 301 and 302 answer view "01", and business unit 401 answers view "15".
		sql("insert into t_perm_admingrouporg values (1,200,301), (2,200,302)");
		sql("insert into t_perm_admingroupbizunit values (3,200,401)");
		AdminUserCache.isAdminUser("5");
		HasPermOrgResult orgs = AdminPermCache.getAdminChargeOrgRange(5L, "01");
		assertFalse(orgs.hasAllOrgPerm());
		assertEquals(Set.of(301L, 302L), new HashSet<>(orgs.getHasPermOrgs()));
		assertEquals(List.of(401L), AdminPermCache.getAdminChargeOrgRange(5L, "15").getHasPermOrgs());
	}

	@Test
	void a6AppsInAdminCharge() {
		seedAdmin();
		sql("insert into t_perm_admingroupapp values (1,200,'B1'), (2,200,'B2')");
		AdminUserCache.isAdminUser("5");
		assertEquals(Set.of("B1", "B2"), new HashSet<>(AdminPermCache.getAdminChargeAppRange(5L)));
	}

	@Test
	void a7AdminSysPerm() {
		seedAdmin();
		// X9 and bd_y are neither a seeded app nor a seeded entity.
		sql("insert into t_perm_admingroupfunperm values (2,200,'A1','bd_x','p2'), (3,200,'X9','bd_y','p3')");
		AdminUserCache.isAdminUser("5");
		Map<String, Map<String, List<String>>> perm = AdminPermCache.getAdminSysPerm(5L);
		assertEquals(Set.of("p1", "p2"), new HashSet<>(perm.get("A1").get("bd_x")));
		assertEquals(List.of("p3"), perm.get("X9").get("bd_y"));
		// The two-map form keeps only A1/bd_x, whereas getAdminSysPerm above also returns X9/bd_y.
		Map<String, Object> two = AdminPermCache.getAdminSysPermTwoMap(5L);
		assertEquals(Map.of("A1", Set.of("bd_x")), two.get("adminSysAppEntSetMap"));
		assertEquals(Map.of("bd_x", Set.of("p1", "p2")), two.get("adminSysEntPermItemSetMap"));
	}

	@Test
	void a8AdminTypeOfUserOldModel() {
		// no perm_oldadminenable row: the old model, t_perm_admin rows of types in an enabled scheme
		sql("insert into t_perm_adminscheme values (?,'1')", THREE);
		sql("insert into t_perm_adminschemeentry values (11,?,0,?)", THREE, AdminType.SecurityAdmin.toString());
		// Type 1 has no enabled scheme entry, so only user 5, a SecurityAdmin, counts as an admin;
		// user 6 does not.
		sql("insert into t_perm_admin values (1,5,'20',?), (2,6,'20',?)", AdminType.SecurityAdmin.toString(), ADMIN);
		assertTrue(AdminUserCache.isAdminUser("5"));
		assertTrue(AdminUserCache.isAdminUser("5", "20"));
		// The second argument must match the "20" stored in the rows.
		assertFalse(AdminUserCache.isAdminUser("5", "10"));
		assertTrue(AdminUserCache.isAdminUser("5", AdminType.SecurityAdmin));
		assertEquals("20", AdminUserCache.getVirtualType("5", "20"));
		assertEquals(AdminType.SecurityAdmin, AdminUserCache.getAdminType("5"));
		assertNull(AdminUserCache.getAdminType("6"));
		// A cached JSON value wins over the rows until it is removed below.
		AdminUserCache.putCache("6", "{\"adminRootType\":\"10\",\"adminType\":\"1\"}");
		assertEquals(AdminType.Administrator, AdminUserCache.getAdminType("6"));
		AdminUserCache.removeCache("6");
		assertFalse(AdminUserCache.isAdminUser("6"));
	}

	@Test
	void a9ChargeOrgsFollowAddedOrgs() {
		seedAdmin();
		// Group 200 holds business unit 400, so adding 401 and 402 under it gives that group two
		// new rows.
		sql("insert into t_perm_admingroupbizunit values (1,200,400)");
		assertTrue(AdminUserCache.updateAdminChargeOrgs(400L, List.of(401L, 402L), true));
		assertEquals(2, count("select count(*) from t_perm_admingroupbizunit where fusergroupid = 200 and forgid in (401,402)"));
		// No group holds org 999.
		assertFalse(AdminUserCache.updateAdminChargeOrgs(999L, List.of(401L), "01", true));
	}

	@Test
	void a10AllVirtualAdminsHaveContact() {
		seedAdmin();
		sql("insert into t_perm_useradmintag values (1,5,?), (2,6,?)", ADMIN, ADMIN);
		// User 5 has only a phone and user 6 only an email, and a single space counts as blank;
		// either contact on its own is enough.
		sql("insert into t_sec_user values (5,'138',' '), (6,' ','a@b.c')");
		assertTrue(AdminSchemeHelper.isAllVirAdminBindedContact(THREE));
		sql("update t_sec_user set femail = ' ' where fid = 6");
		assertFalse(AdminSchemeHelper.isAllVirAdminBindedContact(THREE));
	}

	@Test
	void p1RebuildAdminSchemeDetails() {
		// entry 11 of a preset scheme, entry 13 of scheme 77; bd_x is bound to p1, p2
		sql("insert into t_perm_functionperm values (1,'bd_x','ED1','p1'), (2,'bd_x','ED1','p2')");
		sql("insert into t_perm_adminschemeentry values (11,?,0,?), (13,77,0,?)", THREE, ADMIN, ADMIN);
		// Detail 5 names item old, which bd_x does not bind; details 6 and 7 name p1.
		sql("insert into t_perm_adminschemedetail values (5,11,0,'A1','bd_x','old'), (6,11,0,'A1','bd_x','p1'), (7,13,0,'A1','bd_x','p1')");
		StringBuilder info = new StringBuilder();
		assertTrue(AdminSchemeDetailUpgradeUtil.upgrade(info));
		// Each entry ends up with one detail per item bound to bd_x. Entry 11 of the preset scheme
		// gets ids 1 and 2, entry 13 gets ids above 100, and item old is gone.
		assertEquals(4, count("select count(*) from t_perm_adminschemedetail"));
		assertEquals(2, count("select count(*) from t_perm_adminschemedetail where fentryid = 11 and fdetailid in (1,2)"));
		assertEquals(2, count("select count(*) from t_perm_adminschemedetail where fentryid = 13 and fdetailid > 100 and fpermitemid in ('p1','p2')"));
		// A successful run leaves info empty and adds one log row for perm_adminscheme.
		assertEquals("", info.toString());
		assertEquals(1, count("select count(*) from t_stub_applog where fbizobjid = 'perm_adminscheme'"));
	}

	@Test
	void p2PresetEncryptionScheme() {
		StringBuilder info = new StringBuilder();
		assertTrue(EncryptionSchemeUpgradeUtil.preset("lic_default", info));
		assertEquals(1, count("select count(*) from t_perm_encryptionscheme where fnumber = 'lic_default'"
				+ " and falgorithm = 'AES/GCM/NoPadding' and flength = '128' and fenable = '1' and fissystem = '1'"));
	}
}
