/*
 * Seeds permission, metadata and org rows through sql, then calls each user-side query of the
 * permission cache once and asserts both its answer and how its cache reacts to put, get and
 * remove. seedApp must run first in every test, because role, userRole, grant and bizRole only
 * write rows that point at its app1, ent_a, two items and org ids. UserRulesTest imports these
 * helpers and constants statically, so a changed signature or derived id here affects both test
 * classes.
 */
package kd.bos.permission.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.cache.model.UserPermResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.user.UserServiceHelper;

/** One test per job U1–U7: users' menus, data objects, login orgs, function permissions and role users. */
class UserJobsTest extends PermTestBase {

	static final String APP = "app1", ENT = "ent_a", VIEW = "p_view", EDIT = "p_edit";

	/** App app1 (menus m1: ent_a/p_view, m2: ent_a/p_edit), admin-group model, org tree 100 → 101 → 102 and 100 → 103 (view 15). */
	static void seedApp() {
		sql("insert into t_perm_oldadminenable values (1,'0')");
		sql("insert into t_perm_adminscheme values (1,'1')");
		sql("insert into t_perm_adminschemeentry values (11,1,0,1),(12,1,1,2)");
		sql("insert into t_meta_bizapp (fid,fnumber,fbizcloudid) values ('app1','app1num','cl1')");
		sql("insert into t_meta_appruntime values ('app1','0')");
		// The control JSON puts ent_a under the DIM_ORG dimension, with function control on and
		// app1 as its publishing app, so the data queries below answer in org ids.
		sql("insert into t_meta_entity values ('e1',?,'CtrlType',?,?)", ENT, RuntimeMetaType.PermissionControlType.getValue(),
				"{\"dimension\":\"DIM_ORG\",\"controlFunction\":true,\"publishApps\":[\"app1\"]}");
		sql("insert into t_meta_entitydesign (fid,fnumber,fbizappid) values ('ed1',?,'app1')", ENT);
		sql("insert into t_meta_bizunitrelform values ('r1','app1','ed1')");
		sql("insert into t_meta_formdesign (fid,fnumber,fentityid) values ('fd1','form_a','ed1')");
		sql("insert into t_meta_mainentityinfo values (?,'ed1')", ENT);
		sql("insert into t_perm_permitem (fid,fnumber) values (?,'view'),(?,'edit')", VIEW, EDIT);
		sql("insert into t_perm_functionperm (fid,fentitytypeid,fpermitemid) values (1,?,?),(2,?,?)", ENT, VIEW, ENT, EDIT);
		// m1 requires p_view and m2 requires p_edit, so a user who holds only one of the items
		// gets exactly the other menu hidden.
		sql("insert into t_meta_menuruntime (fid,fappid,fformid,fpermission,fparamtype) values"
				+ " ('m1','app1num','form_a',?,'ListShowParameter'),('m2','app1num','form_a',?,'BillShowParameter')", VIEW, EDIT);
		sql("insert into t_perm_ctrltype (fid,fnumber,fbizobjectid) values ('c1','DIM_ORG','bos_org')");
		sql("insert into t_org_org (fid,fnumber) values (100,'o100'),(101,'o101'),(102,'o102'),(103,'o103')");
		// Each row is view 15, org, parent: 101 and 103 hang under root 100, and 102 hangs under
		// 101. An include-subordinates grant on 101 therefore covers 101 and 102, and one on 100
		// covers all four orgs.
		sql("insert into t_stub_orgstructure values (15,'15',100,0),(15,'15',101,100),(15,'15',102,101),(15,'15',103,100)");
		MainEntityType type = new MainEntityType();
		type.setName(ENT);
		EntityMetadataCache.register(type);
	}

	/** Enabled common role granting items of ent_a in app1. */
	static void role(long roleId, String... items) {
		sql("insert into t_perm_role values (?,'1')", roleId);
		// The role-permission row gets id roleId * 10, and each detail row points back to it, so
		// role 1 writes roleperm 10 with its details under it.
		sql("insert into t_perm_roleperm values (?,?)", roleId * 10, roleId);
		for (String item : items) {
			sql("insert into t_perm_rolepermdetial values (?,?,?,?,?,?)", roleId * 100 + item.length(), roleId * 10, roleId, APP, ENT, item);
		}
	}

	/** User-role assignment on an org (DIM_ORG); start/end may be null. */
	static void userRole(long userId, long roleId, long orgId, boolean sub, Timestamp start, Timestamp end) {
		// The assignment id is userId * 1000 + roleId (user 2 with role 1 gives 2001). The
		// dimension is always DIM_ORG, and the sub flag is stored as '1' or '0'.
		sql("insert into t_perm_userrole values (?,?,?,?,?,'DIM_ORG',?,?)", userId * 1000 + roleId, userId, roleId, start, end, orgId, sub ? "1" : "0");
	}

	/** Direct grant of an item of ent_a on an org. */
	static void grant(long userId, long orgId, boolean sub, String item) {
		// The org id fills both the first column and the org of the grant, and the item always
		// belongs to app1 and ent_a.
		sql("insert into t_perm_userpermdetail values (?,?,'DIM_ORG',?,?,?,?,?)", orgId, userId, orgId, sub ? "1" : "0", APP, ENT, item);
	}

	/** Enabled business role with its own items of ent_a, its orgs (id, include-sub) given as pairs. */
	static void bizRole(long bizRoleId, String[] items, long... orgSubPairs) {
		sql("insert into t_perm_bizrole values (?,'1')", bizRoleId);
		for (String item : items) {
			sql("insert into t_perm_bizroleperm values (?,?,?,?,?)", bizRoleId * 100 + item.length(), bizRoleId, APP, ENT, item);
		}
		// Even indexes hold org ids and odd ones hold the flag, where 1 means include
		// subordinates. bizRole(5, {EDIT}, 103, 0) writes one org row with id 500, org 103 and
		// '0', and an empty pair list writes no org rows.
		for (int i = 0; i < orgSubPairs.length; i += 2) {
			sql("insert into t_perm_bizroleorg values (?,?,?,?)", bizRoleId * 100 + i, bizRoleId, orgSubPairs[i], orgSubPairs[i + 1] == 1 ? "1" : "0");
		}
	}

	static Timestamp inSeconds(long seconds) {
		return new Timestamp(System.currentTimeMillis() + seconds * 1000);
	}

	static Set<Long> set(List<Long> ids) {
		return new HashSet<>(ids);
	}

	@Test
	void u1HiddenMenusOfAUserAreComputedAndCached() {
		seedApp();
		role(1, VIEW);
		userRole(2, 1, 100, false, null, null);
		// Role 1 grants only p_view on org 100, so m2 is the one hidden menu, and element 0 of the
		// loaded array is that list.
		assertEquals(List.of("m2"), UserMenuCache.loadIntoCache(2L, APP)[0]);
		assertEquals(List.of("m2"), UserMenuCache.getCache(2L, APP));
		// putCache replaces the cached answer without reading the database, so the next get
		// returns m1.
		UserMenuCache.putCache(2L, APP, List.of("m1"));
		assertEquals(List.of("m1"), UserMenuCache.getCache(2L, APP));
		UserMenuCache.putCache(3L, APP, List.of(), 60);
		assertEquals(List.of(), UserMenuCache.getCache(3L, APP));
		// After removeCache the database is asked again, which gives back m2 instead of the m1
		// that was put by hand.
		UserMenuCache.removeCache(2L);
		assertEquals(List.of("m2"), UserMenuCache.getCache(2L, APP));
		UserMenuCache.removeUserMenuAllCache();
		// removeUserMenuAllCache empties the whole user-menu cache type, including user 3's entry.
		assertTrue(CacheMrg.getCache(CacheMrg.getType4UserMenu()).isEmpty());
	}

	@Test
	void u2HiddenMenusForSeveralApps() {
		seedApp();
		sql("insert into t_meta_bizapp (fid,fnumber,fbizcloudid) values ('app2','app2num','cl1')");
		role(1, EDIT);
		userRole(2, 1, 100, false, null, null);
		// The role grants only p_edit, so m1 is hidden in app1. app2 has no menus and maps to an
		// empty set, and the empty app id gets no entry at all.
		Map<String, Set<String>> map = UserMenuCache.getUserNoPermMenuByBatchApp(2L, new HashSet<>(Set.of(APP, "app2", "")));
		assertEquals(Map.of(APP, Set.of("m1"), "app2", Set.of()), map);
	}

	@Test
	void u3DataObjectsOfAUserForAnEntityAndItem() {
		seedApp();
		// The grant on 101 with subordinates gives 101 and 102, and the role on 103 without
		// subordinates adds 103. Root 100 stays outside, so hasAllDimObjPerm is false.
		grant(2, 101, true, VIEW);
		role(1, VIEW);
		userRole(2, 1, 103, false, null, null);
		HasPermDimObjResult r = UserHasPermDimObjCache.getAllHasPermDimObjs(2L, APP, ENT, VIEW);
		assertFalse(r.hasAllDimObjPerm());
		assertEquals(Set.of(101L, 102L, 103L), set(r.getHasPermDimObjs()));
		// The cache is keyed by user, dimension, org view 15, a flag, app, entity and item. This
		// call finds the string map left by the query above.
		Map<String, String> cached = UserHasPermDimObjCache.getCache(2L, "DIM_ORG", "15", true, APP, ENT, VIEW);
		assertNotNull(cached);
		assertEquals(Set.of(101L, 102L, 103L), set(UserHasPermDimObjCache.getAllHasPermDimObjs(2L, "DIM_ORG", "15", false, APP, ENT, VIEW).getHasPermDimObjs()));
		assertEquals(Set.of(), set(UserHasPermDimObjCache.getAllHasPermDimObjs(2L, "DIM_ORG", APP, ENT, EDIT).getHasPermDimObjs()));
		assertEquals(Set.of(101L, 102L, 103L), set(UserHasPermDimObjCache.loadIntoCache(2L, "DIM_ORG", APP, ENT, VIEW).get("DIM_ORG").getHasPermDimObjs()));
		assertEquals(cached, UserHasPermDimObjCache.getCache(2L, "DIM_ORG", APP, ENT, VIEW));
		// The hand-built key follows the order user_dimension_view_flag_app_entity_item, which is
		// why the EDIT lookup on the next line finds the map stored here.
		UserHasPermDimObjCache.putCache("2_DIM_ORG_15_true_app1_ent_a_p_edit", cached);
		assertEquals(cached, UserHasPermDimObjCache.getCache(2L, "DIM_ORG", APP, ENT, EDIT));
		UserHasPermDimObjCache.putCache("3_x", cached, 60);
		// removeAllCache drops every entry, so the VIEW lookup that was filled above now gives
		// null.
		UserHasPermDimObjCache.removeAllCache();
		assertNull(UserHasPermDimObjCache.getCache(2L, "DIM_ORG", "15", true, APP, ENT, VIEW));
	}

	@Test
	void u4AllDataObjectsOfAUserForADimension() {
		seedApp();
		role(1, VIEW);
		userRole(2, 1, 101, false, null, null);
		bizRole(5, new String[] {EDIT}, 103, 0);
		sql("insert into t_perm_userbizrole values (1,2,5,null,null)");
		grant(2, 100, false, EDIT);
		// The dimension-wide query joins every source whatever its item. Role 1 on 101 without
		// subordinates gives 101 but not 102, business role 5 gives 103 and the direct grant gives
		// 100. getUserOrgs returns the same ids.
		assertEquals(Set.of(100L, 101L, 103L), set(UserHasPermDimObjCache.getUserHasPermDimObjs(2L, "DIM_ORG").getHasPermDimObjs()));
		assertEquals(Set.of(100L, 101L, 103L), set(UserHasPermDimObjCache.getUserOrgs(2L)));
	}

	@Test
	void u5LoginOrgIsResetForAMarkedUser() {
		seedApp();
		grant(2, 101, false, VIEW);
		// User 2 belongs to orgs 100 and 101 but is granted only 101, while session s1 holds org
		// 102.
		sql("insert into t_stub_userorg values (2,100),(2,101)");
		sql("insert into t_stub_session values ('s1','acc',2,102)");
		RequestContext ctx = RequestContext.get();
		ctx.setCurrUserId(2L);
		ctx.setAccountId("acc");
		ctx.setGlobalSessionId("s1");
		ctx.setOrgId(102L);
		// Until the user is marked there is nothing to process, so the call returns null.
		assertNull(UserHasPermOrgCache.processChangeLoginOrg("2", null));
		UserHasPermOrgCache.clearUserLoginOrgs(2L);
		assertEquals("1", CacheMrg.getCache(CacheMrg.getType4UserMayChangeLoginOrg(), "2"));
		// Org 102 is not permitted, so processing picks 101. It unmarks the user, writes 101 into
		// session s1 and makes 101 the default org.
		assertEquals(101L, UserHasPermOrgCache.processChangeLoginOrg("2", null));
		assertNull(CacheMrg.getCache(CacheMrg.getType4UserMayChangeLoginOrg(), "2"));
		assertEquals(101L, (long) sessionOrg("s1"));
		assertEquals(101L, UserServiceHelper.getUserDefaultOrgID(2L));
		assertNull(UserHasPermOrgCache.resetHasPermLoginOrg(2L, 101L));
		UserHasPermOrgCache.clearUserLoginDefaultOrgs(List.of(3L, 4L));
		// Marking a list adds one "1" entry per user, keyed by the id as text.
		assertEquals(Map.of("3", "1", "4", "1"), CacheMrg.getCache(CacheMrg.getType4UserMayChangeLoginOrg()));
	}

	/**
	 * Reads the org of a session row, or null when that session id has no row.
	 */
	static Long sessionOrg(String sessionId) {
		return kd.bos.db.DB.query(kd.bos.db.DBRoute.base, "select forgid from t_stub_session where fsessionid = ?", new Object[] {sessionId},
				rs -> rs.next() ? (Long) rs.getObject(1) : null);
	}

	@Test
	void u6FunctionPermissionsOfAUserAndTheirNextChange() {
		seedApp();
		role(1, VIEW);
		userRole(2, 1, 100, false, null, inSeconds(600));
		grant(2, 100, false, EDIT);
		UserPermResult upr = PermCommonUtil.getUserPermInfo(2L);
		Map<String, Map<String, Set<String>>> expected = Map.of(APP, Map.of(ENT, Set.of(VIEW, EDIT)));
		assertEquals(expected, upr.getUserPermInfoMap());
		// The remaining expire time counts the seconds to the role's end 600 seconds away. A
		// little test time may pass before it is read, hence 590 < remain <= 600.
		assertTrue(upr.getRemainExpireTime() > 590 && upr.getRemainExpireTime() <= 600, "remain " + upr.getRemainExpireTime());
		assertEquals(expected, PermCommonUtil.getUserPermInfo(2L, APP).getUserPermInfoMap());
		assertEquals(expected, PermCommonUtil.getUserPermWithNoOrg(2L));
		// The form map keeps only entities of the listed forms. form_a maps to ent_a and keeps its
		// items, while an unknown form gives an empty map.
		assertEquals(expected, PermCommonUtil.getUserPermWithNoOrg(2L, APP, Map.of("form_a", ENT)));
		assertEquals(Map.of(), PermCommonUtil.getUserPermWithNoOrg(2L, APP, Map.of("form_b", "ent_b")));
		// Only the direct grant (p_edit) appears here; items from the role do not.
		assertEquals(Map.of(APP, Map.of(ENT, List.of(EDIT))), PermCommonUtil.getUserPermDetailByUser(2L));
		assertEquals(1, PermCommonUtil.queryDirectAssignPermSize(2L));
		// The entity-to-app map sends ent_a to app1, and the check succeeds only when the given
		// map holds p_view under that app and entity.
		assertTrue(PermCommonUtil.hasPermInSpecificMap(ENT, VIEW, expected, Map.of(ENT, APP)));
		assertFalse(PermCommonUtil.hasPermInSpecificMap(ENT, VIEW, Map.of(APP, Map.of(ENT, Set.of(EDIT))), Map.of(ENT, APP)));
	}

	@Test
	void u7UsersOfRolesAndBusinessRoles() {
		seedApp();
		role(1, VIEW);
		userRole(2, 1, 100, false, null, null);
		userRole(3, 1, 100, false, null, null);
		sql("insert into t_perm_role values (2,'0')");
		userRole(4, 2, 100, false, null, null);
		bizRole(5, new String[] {EDIT});
		// Links business role 5 to common role 1, so user 6 reaches role 1 only through business
		// role 5.
		sql("insert into t_perm_bizrolecomrole values (1,5,1)");
		sql("insert into t_perm_userbizrole values (1,6,5,null,null)");
		sql("insert into t_sec_usertypes values (1,7,'6'),(2,3,'1')");
		sql("insert into t_perm_superuser values (8)");
		sql("insert into t_stub_session values ('s1','acc',2,100),('s2','acc',3,100),('s3','acc',2,100),('s4','other',9,100)");
		RequestContext.get().setAccountId("acc");
		// Role 2 is disabled ('0'), so its user 4 is left out of both role-user lists.
		assertEquals(Set.of(2L, 3L), set(PermCommonUtil.getUserByRole("1")));
		assertEquals(Set.of(2L, 3L), set(PermCommonUtil.getUserByRole(List.of("1", "2"))));
		// The influenced users also count user 4 of disabled role 2 and user 6 through business
		// role 5.
		assertEquals(Set.of(2L, 3L, 4L, 6L), set(PermCommonUtil.getInfluencedUserByRole(List.of("1", "2"))));
		assertEquals(List.of(6L), PermCommonUtil.getUserByBizRole("5"));
		Map<String, List<String>> appEntity = PermCommonUtil.getAppEntityByBizRole(5L);
		assertEquals(Map.of(APP, List.of(ENT)), appEntity);
		assertEquals(List.of(7L), PermCommonUtil.getRobotIds());
		assertTrue(PermCommonUtil.isSuperUser(8L));
		assertFalse(PermCommonUtil.isSuperUser(2L));
		assertTrue(PermCommonUtil.isCosmicUser(10L));
		assertFalse(PermCommonUtil.isCosmicUser(2L));
		// Only sessions of the current account "acc" count, and each user only once: s1 and s3
		// both give user 2, and user 9 of account "other" is left out.
		assertEquals(Set.of(2L, 3L), PermCommonUtil.getAllLoginUserIds());
	}
}
