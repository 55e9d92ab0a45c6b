/*
 * Pins down the rules the admin jobs rest on. These cover which enabled strategy decides an
 * admin's apps and virtual rights, and how a group without rows of its own borrows from its
 * ancestors up to level 1. They also cover where super admins differ from lower admins, and how
 * the admin-type cache loads, keeps and drops values. Finally, they check that charge orgs follow
 * a parent org in both models, and how the upgrade and preset utilities behave on failure and when
 * repeated.
 */
package kd.bos.permission.cache;

import static kd.bos.permission.cache.AdminJobsTest.ADMIN;
import static kd.bos.permission.cache.AdminJobsTest.THREE;
import static kd.bos.permission.cache.AdminJobsTest.count;
import static kd.bos.permission.cache.AdminJobsTest.seedAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.util.AdminSchemeDetailUpgradeUtil;
import kd.bos.permission.cache.util.EncryptionSchemeUpgradeUtil;
import kd.bos.permission.model.AdminType;

/** The rules the admin jobs rest on. */
class AdminRulesTest extends PermTestBase {

	static final long SUPER = PermHelperConst.SUPERADMIN_STRATEGY_ID;

	@Test
	void superAdminStrategyAgainstOtherStrategies() {
		// old model: user 5 an admin of type 1; app A1 in the system cloud, B1 elsewhere; no scheme details
		sql("insert into t_meta_bizapp (fid, fnumber, fbizcloudid) values ('A1','a1',?), ('B1','b1','C9')", AdminJobsTest.SYS);
		// Only the super-admin scheme is enabled. Entry 11 belongs to it and entry 12 to the
		// disabled three-admin scheme, both for type 1.
		sql("insert into t_perm_adminscheme values (?,'1'), (?,'0')", SUPER, THREE);
		sql("insert into t_perm_adminschemeentry values (11,?,0,?), (12,?,0,?)", SUPER, ADMIN, THREE, ADMIN);
		// No model row is inserted, so this old-model row applies.
		sql("insert into t_perm_admin values (1,5,'10',?)", ADMIN);
		Set<String> items = Set.of("p1");
		// Under the super-admin strategy the list holds the system-cloud app A1 and two fixed ids;
		// B1, from cloud C9, is left out.
		assertEquals(List.of("A1", AdminPermCache.APPID_BASE, "L+YYPU4WNDE"), AdminPermCache.getHasPermAppIds(5L));
		// With no details at all, the virtual check passes for B1, and the batch form hands back
		// the very set it was given.
		assertTrue(AdminSchemeHelper.checkVirtualAdminPerm(AdminType.Administrator, "B1", "bd_x", items));
		assertSame(items, AdminSchemeHelper.batchCheckVirtualAdminPerm(AdminType.Administrator, "B1", "bd_x", items));
		// the three-admin strategy reads the scheme details only
		sql("update t_perm_adminscheme set fenable = case when fid = ? then '1' else '0' end", THREE);
		// Entry 12's only detail allows B1/bd_x/p1.
		sql("insert into t_perm_adminschemedetail values (1,12,0,'B1','bd_x','p1')");
		// The app list now follows that detail: B1 is in and A1 is out.
		assertEquals(List.of("B1", AdminPermCache.APPID_BASE, "L+YYPU4WNDE"), AdminPermCache.getHasPermAppIds(5L));
		assertTrue(AdminSchemeHelper.checkVirtualAdminPerm(AdminType.Administrator, "B1", "bd_x", items));
		assertFalse(AdminSchemeHelper.checkVirtualAdminPerm(AdminType.Administrator, "A1", "bd_x", items));
		assertEquals(Set.of(), AdminSchemeHelper.batchCheckVirtualAdminPerm(AdminType.Administrator, "B1", "bd_x", Set.of("p2")));
	}

	@Test
	void groupWithoutOwnFunctionPermsClimbsToParent() {
		seedAdmin();
		// user 8 in group 300 (level 3, under 200, no rows of its own); user 9 in group 400 (level 2, under 100): nothing up to level 1
		sql("insert into t_perm_admingroup values (300,200,3,?,?), (400,100,2,?,?)", ADMIN, THREE, ADMIN, THREE);
		sql("insert into t_perm_useradmingroup values (2,8,300), (3,9,400)");
		// Only group 200 holds org 301.
		sql("insert into t_perm_admingrouporg values (1,200,301)");
		// Entry 11 now allows A2/bd_z/p9 as well as A1/bd_x/p2.
		sql("insert into t_perm_adminschemedetail values (2,11,0,'A2','bd_z','p9')");
		// Group 300 has no rows, so user 8 gets group 200's app, item and org.
		assertEquals(List.of("A1"), AdminPermCache.getAdminHasPermAppIds(8L));
		assertTrue(AdminPermCache.checkAdminPerm(8L, "A1", "bd_x", "p1"));
		assertEquals(List.of(301L), AdminPermCache.getAdminChargeOrgRange(8L, "01").getHasPermOrgs());
		// at level 1 the admin scheme decides
		assertEquals(Set.of("A1", "A2"), new HashSet<>(AdminPermCache.getAdminHasPermAppIds(9L)));
		// p1 is held by the sibling group 200 but is absent from the details, so it fails; p2 is
		// in the details and passes.
		assertFalse(AdminPermCache.checkAdminPerm(9L, "A1", "bd_x", "p1"));
		assertTrue(AdminPermCache.checkAdminPerm(9L, "A1", "bd_x", "p2"));
		// Reaching level 1 also grants all orgs, while getAdminSysPerm, which reads group rows,
		// returns nothing.
		assertTrue(AdminPermCache.getAdminChargeOrgRange(9L, "01").hasAllOrgPerm());
		assertTrue(AdminPermCache.getAdminSysPerm(9L).isEmpty());
	}

	@Test
	void superAdminAgainstLowerAdmin() {
		seedAdmin();
		// user 7 in the level-1 group 100 (the scheme also allows p1); menu m3 (p1) only for super admins
		sql("insert into t_perm_useradmingroup values (2,7,100)");
		sql("insert into t_perm_adminschemedetail values (2,11,0,'A1','bd_x','p1')");
		sql("insert into t_perm_admingroupbizunit values (1,200,401)");
		sql("insert into t_meta_menuruntime (fid, fappid, fformid, fpermission, fparams) values ('m3','a1','bd_x','p1',?)",
				"{\"superAdminOnlyUse\":\"true\"}");
		// Membership of the level-1 group 100 makes user 7 a super admin; user 5, in group 200, is
		// not one.
		assertTrue(AdminUserCache.isAdminUser("7", AdminPermCache.ADMINTYPE_SUPERADMIN));
		assertFalse(AdminUserCache.isAdminUser("5", AdminPermCache.ADMINTYPE_SUPERADMIN));
		assertEquals(List.of("A1", AdminPermCache.APPID_BASE, "L+YYPU4WNDE"), AdminPermCache.getHasPermAppIds(7L));
		// For view "15" the super admin holds all orgs with an empty list, while user 5 holds only
		// group 200's business unit 401.
		HasPermOrgResult superOrgs = AdminPermCache.getAdminChargeOrgRange(7L, "15");
		assertTrue(superOrgs.hasAllOrgPerm());
		assertTrue(superOrgs.getHasPermOrgs().isEmpty());
		HasPermOrgResult lowerOrgs = AdminPermCache.getAdminChargeOrgRange(5L, "15");
		assertFalse(lowerOrgs.hasAllOrgPerm());
		assertEquals(List.of(401L), lowerOrgs.getHasPermOrgs());
		// m3 is flagged superAdminOnlyUse, so user 5 loses it even though group 200 holds p1,
		// while user 7 keeps every menu.
		assertEquals(List.of(), AdminPermCache.getAdminNoPermMenuIds(7L, "A1"));
		assertEquals(List.of("m3"), AdminPermCache.getAdminNoPermMenuIds(5L, "A1"));
	}

	@Test
	void adminTypeCacheHitMissAndRemoval() {
		seedAdmin();
		// The region that holds one JSON value per user id.
		String region = CacheMrg.getType4AdminGroupUser();
		// miss: loaded from the rows and cached, the non-admin as "{}"
		assertEquals(AdminType.Administrator, AdminUserCache.getAdminType("5"));
		assertNull(AdminUserCache.getAdminType("6"));
		assertEquals("{}", CacheMrg.getCache(region, "6"));
		// hit: later row changes are not seen
		sql("delete from t_perm_useradmingroup");
		sql("insert into t_perm_useradmingroup values (2,6,200)");
		assertTrue(AdminUserCache.isAdminUser("5"));
		assertFalse(AdminUserCache.isAdminUser("6"));
		// removal of both keys reloads them
		AdminUserCache.removeCache(List.of("5", "6"));
		assertFalse(AdminUserCache.isAdminUser("5"));
		assertEquals(AdminType.Administrator, AdminUserCache.getAdminType("6"));
		// a cached value that is no JSON map is replaced by a fresh load
		AdminUserCache.putCache("6", "not json");
		// The fresh load sees user 6 in group 200, so the check with "20" passes.
		assertTrue(AdminUserCache.isAdminUser("6", "20"));
		// removing the whole region also empties the charge-org region
		CacheMrg.putCache(CacheMrg.getType4AdminChargeOrgs(), "6", "x");
		AdminUserCache.removeAllCache();
		assertNull(CacheMrg.getCache(region, "6"));
		assertNull(CacheMrg.getCache(CacheMrg.getType4AdminChargeOrgs(), "6"));
	}

	@Test
	void chargeOrgsAddedAndRemovedInBothModels() {
		// old model: admin 1 holds org 100 (view 01) and biz units 100, 101 (view 15)
		sql("insert into t_perm_admin values (1,5,'20',?)", ADMIN);
		sql("insert into t_perm_adminorgentry values ('e1',1,0,100)");
		sql("insert into t_perm_adminbizentry values ('b1',1,0,100), ('b2',1,0,101)");
		// Admin 1 holds org 100 in view "01", so adding 102 under 100 for that view gives it an
		// org entry for 102.
		assertTrue(AdminUserCache.updateAdminChargeOrgs(100L, List.of(102L), "01", true));
		assertEquals(1, count("select count(*) from t_perm_adminorgentry where fid = 1 and fadminorgid = 102"));
		// Removing 101 under 100 for view "15" drops b2 and keeps b1, the parent.
		assertTrue(AdminUserCache.updateAdminChargeOrgs(100L, List.of(101L), "15", false));
		assertEquals(0, count("select count(*) from t_perm_adminbizentry where fentryid = 'b2'"));
		assertEquals(1, count("select count(*) from t_perm_adminbizentry where fentryid = 'b1'"));
		// admin-group model, one fid per row: groups 500 and 600 hold 100; 500 already holds 101
		sql("insert into t_perm_oldadminenable values (1,'0')");
		// Called after the model row changes, so that the next update reads the admin-group model.
		CacheMrg.clearHasEnableOldAdmin();
		sql("insert into t_perm_admingroupbizunit values (1,500,100), (2,500,101), (3,600,100), (4,700,101)");
		// Group 500 already holds 101 and keeps a single row for it; group 600 gains one.
		assertTrue(AdminUserCache.updateAdminChargeOrgs(100L, List.of(101L), true));
		assertEquals(1, count("select count(*) from t_perm_admingroupbizunit where fusergroupid = 500 and forgid = 101"));
		assertEquals(1, count("select count(*) from t_perm_admingroupbizunit where fusergroupid = 600 and forgid = 101"));
		CacheMrg.putCache(CacheMrg.getType4AdminChargeOrgs(), "5", "x");
		// Removal takes 101 from groups 500 and 600 and keeps their rows for 100. It spares group
		// 700, which does not hold 100, and clears user 5's charge-org cache entry.
		assertTrue(AdminUserCache.updateAdminChargeOrgs(100L, List.of(101L), false));
		assertEquals(0, count("select count(*) from t_perm_admingroupbizunit where fusergroupid in (500,600) and forgid = 101"));
		assertEquals(2, count("select count(*) from t_perm_admingroupbizunit where forgid = 100"));
		assertEquals(1, count("select count(*) from t_perm_admingroupbizunit where fusergroupid = 700"));
		assertNull(CacheMrg.getCache(CacheMrg.getType4AdminChargeOrgs(), "5"));
		// a missing parent org is refused before anything is read
		assertFalse(AdminUserCache.updateAdminChargeOrgs(null, List.of(101L), true));
	}

	@Test
	void upgradeRollsBackWhenItFails() {
		// Item bad is bound to bd_x, so the rebuild tries to write a detail for it.
		sql("insert into t_perm_functionperm values (1,'bd_x','ED1','p1'), (2,'bd_x','ED1','bad')");
		sql("insert into t_perm_adminschemeentry values (13,77,0,?)", ADMIN);
		sql("insert into t_perm_adminschemedetail values (5,13,0,'A1','bd_x','old')");
		// This constraint makes that write fail.
		sql("alter table t_perm_adminschemedetail add constraint test_no_bad check (fpermitemid <> 'bad')");
		// The finally block drops the constraint again for the tests that follow.
		try {
			StringBuilder info = new StringBuilder();
			// On failure the method returns false and writes a message to info. Detail 5 survives,
			// so the rebuild is rolled back, yet one log row is still added.
			assertFalse(AdminSchemeDetailUpgradeUtil.upgrade(info));
			assertFalse(info.toString().isEmpty());
			assertEquals(1, count("select count(*) from t_perm_adminschemedetail"));
			assertEquals(1, count("select count(*) from t_perm_adminschemedetail where fdetailid = 5 and fpermitemid = 'old'"));
			assertEquals(1, count("select count(*) from t_stub_applog"));
		} finally {
			sql("alter table t_perm_adminschemedetail drop constraint test_no_bad");
		}
	}

	@Test
	void presetTwiceInsertsOneRow() {
		assertTrue(EncryptionSchemeUpgradeUtil.preset("lic_default", new StringBuilder()));
		// A second call, even with null info, still succeeds and adds no row.
		assertTrue(EncryptionSchemeUpgradeUtil.preset("lic_default", null));
		assertEquals(1, count("select count(*) from t_perm_encryptionscheme"));
	}
}
