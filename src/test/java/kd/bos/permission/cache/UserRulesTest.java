/*
 * Pins the rules that the user-side permission queries rest on, reusing UserJobsTest's seed,
 * constants and row helpers through static imports. Each test seeds app1, then alternates queries
 * with changes to rows, system parameters, caches or the request context, and asserts how the
 * answer moves. Answers are cached per user, so every step that changes rows after a first query
 * removes the user's cache or clears all caches before it expects a new answer.
 */
package kd.bos.permission.cache;

import static kd.bos.permission.cache.UserJobsTest.APP;
import static kd.bos.permission.cache.UserJobsTest.EDIT;
import static kd.bos.permission.cache.UserJobsTest.ENT;
import static kd.bos.permission.cache.UserJobsTest.VIEW;
import static kd.bos.permission.cache.UserJobsTest.bizRole;
import static kd.bos.permission.cache.UserJobsTest.grant;
import static kd.bos.permission.cache.UserJobsTest.inSeconds;
import static kd.bos.permission.cache.UserJobsTest.role;
import static kd.bos.permission.cache.UserJobsTest.seedApp;
import static kd.bos.permission.cache.UserJobsTest.sessionOrg;
import static kd.bos.permission.cache.UserJobsTest.set;
import static kd.bos.permission.cache.UserJobsTest.userRole;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;

/** The rules the U jobs rest on: denials, subordinates, super users, business role modes, validity windows, caching, login orgs. */
class UserRulesTest extends PermTestBase {

	/**
	 * Turns a system parameter on by writing a 'true' row for the given key; the other values stay
	 * the same for every key.
	 */
	private static void sysParam(String key) {
		sql("insert into t_stub_sysparam values ('83bfebc8000037ac',100000,?,'true')", key);
	}

	private static Set<Long> objs(long userId, String item) {
		return set(UserHasPermDimObjCache.getAllHasPermDimObjs(userId, APP, ENT, item).getHasPermDimObjs());
	}

	private static Set<Object> menus(long userId) {
		return new HashSet<>(UserMenuCache.getCache(userId, APP));
	}

	@Test
	void denialBeatsGrantAlsoOverSubordinates() {
		seedApp();
		role(1, VIEW, EDIT);
		userRole(2, 1, 100, false, null, null);
		// A function denial of p_edit on org 100 takes p_edit out of the user's function
		// permissions even though role 1 grants it, so m2 becomes hidden.
		sql("insert into t_perm_disfunperm values (1,2,'bos_org',100,'0',?,?,?)", APP, ENT, EDIT);
		assertEquals(Map.of(APP, Map.of(ENT, Set.of(VIEW))), PermCommonUtil.getUserPermWithNoOrg(2L));
		assertEquals(Set.of("m2"), menus(2));
		// data: granted 100 with its subordinates, 101 denied with its subordinates, 103 denied by a business role
		grant(2, 100, true, VIEW);
		// The grant on 100 with subordinates alone would cover 100 to 103. Denying p_view on 101
		// with subordinates removes 101 and 102.
		sql("insert into t_perm_disfunperm values (2,2,'bos_org',101,'1',?,?,?)", APP, ENT, VIEW);
		bizRole(6, new String[0], 103, 0);
		// Business role 6 holds org 103 and denies p_view, which removes 103 and leaves only 100.
		sql("insert into t_perm_bizroledisperm values (1,6,?,?,?)", APP, ENT, VIEW);
		sql("insert into t_perm_userbizrole values (1,2,6,null,null)");
		assertEquals(Set.of(100L), objs(2, VIEW));
		// The earlier menu answer is still cached. Removing it lets the next query see the new
		// rows, after which both menus are expected hidden.
		UserMenuCache.removeCache(2L);
		assertEquals(Set.of("m1", "m2"), menus(2));
	}

	@Test
	void adminWithNothingDeniedKeepsBusinessDenials() {
		seedApp();
		sql("update t_meta_bizapp set fbizcloudid = '83bfebc800000bac' where fid = ?", APP);
		// Group 60 (level 2) sits under group 50 (level 1). User 2 belongs to 60, which holds both
		// items of ent_a.
		sql("insert into t_perm_admingroup values (50,0,1,1,1),(60,50,2,1,1)");
		sql("insert into t_perm_useradmingroup values (1,2,60)");
		sql("insert into t_perm_admingroupfunperm values (1,60,?,?,?),(2,60,?,?,?)", APP, ENT, VIEW, APP, ENT, EDIT);
		role(1, VIEW);
		userRole(2, 1, 100, false, null, null);
		// As an admin the user hides no menu, yet the user's own role grants only p_view. m2
		// therefore stays hidden in both the single-app and the batch query.
		assertEquals(List.of(), AdminPermCache.getAdminNoPermMenuIds(2L, APP));
		assertEquals(Set.of("m2"), menus(2));
		assertEquals(Map.of(APP, Set.of("m2")), UserMenuCache.getUserNoPermMenuByBatchApp(2L, new HashSet<>(Set.of(APP))));
	}

	@Test
	void superUserAndSuperAdminGetAllData() {
		seedApp();
		sql("insert into t_perm_superuser values (8)");
		// Super user 8 gets all data per item and per dimension, all four org ids and no hidden
		// menus.
		assertTrue(UserHasPermDimObjCache.getAllHasPermDimObjs(8L, APP, ENT, VIEW).hasAllDimObjPerm());
		assertTrue(UserHasPermDimObjCache.getUserHasPermDimObjs(8L, "DIM_ORG").hasAllDimObjPerm());
		assertEquals(Set.of(100L, 101L, 102L, 103L), set(UserHasPermDimObjCache.getUserOrgs(8L)));
		assertEquals(Set.of(), menus(8));
		// super admin (level-1 admin group): all data only for apps of the system cloud
		sql("insert into t_perm_admingroup values (50,0,1,1,1)");
		sql("insert into t_perm_useradmingroup values (1,9,50)");
		HasPermDimObjResult r = UserHasPermDimObjCache.getAllHasPermDimObjs(9L, APP, ENT, VIEW);
		assertFalse(r.hasAllDimObjPerm());
		assertEquals(List.of(), r.getHasPermDimObjs());
		sql("update t_meta_bizapp set fbizcloudid = '83bfebc800000bac' where fid = ?", APP);
		// User 9's empty answer is cached and must be removed before the cloud change can show.
		UserHasPermDimObjCache.removeCache(new Long[] {9L});
		assertTrue(UserHasPermDimObjCache.getAllHasPermDimObjs(9L, APP, ENT, VIEW).hasAllDimObjPerm());
		assertTrue(UserHasPermDimObjCache.getUserHasPermDimObjs(9L, "DIM_ORG").hasAllDimObjPerm());
	}

	@Test
	void singleBusinessRoleModeAgainstMultiRoleMode() {
		seedApp();
		role(1, VIEW);
		userRole(2, 1, 100, false, null, null);
		// Business role 5 holds 101 with subordinates and grants p_edit, and business role 6 holds
		// 103 and grants p_view. User 2 selects role 5 for single-role mode.
		bizRole(5, new String[] {EDIT}, 101, 1);
		bizRole(6, new String[] {VIEW}, 103, 0);
		sql("insert into t_perm_userbizrole values (1,2,5,null,null),(2,2,6,null,null)");
		sql("insert into t_perm_userselbizrole values (2,5)");
		// multi-role mode: every source counts
		assertEquals(Set.of(101L, 102L), objs(2, EDIT));
		// In multi-role mode p_view reaches 100 through role 1 and 103 through business role 6.
		// The function map without orgs still lists only role 1's p_view.
		assertEquals(Set.of(100L, 103L), objs(2, VIEW));
		assertEquals(Set.of(100L, 101L, 102L, 103L), set(UserHasPermDimObjCache.getUserOrgs(2L)));
		assertEquals(Map.of(APP, Map.of(ENT, Set.of(VIEW))), PermCommonUtil.getUserPermWithNoOrg(2L));
		assertEquals(Set.of(), menus(2));
		// single-role mode: only the selected business role counts (its org with subordinates through the org view)
		sysParam("isenablesinglebizrole");
		// Clears every cache so that answers computed in multi-role mode are not served after the
		// switch.
		CacheMrg.clearAllCache();
		assertEquals(Set.of(101L, 102L), objs(2, EDIT));
		// Role 1 and business role 6 no longer count, so p_view reaches no org and m1 becomes
		// hidden.
		assertEquals(Set.of(), objs(2, VIEW));
		assertEquals(Set.of(101L, 102L), set(UserHasPermDimObjCache.getUserOrgs(2L)));
		Map<String, Map<String, Set<String>>> editOnly = Map.of(APP, Map.of(ENT, Set.of(EDIT)));
		assertEquals(editOnly, PermCommonUtil.getUserPermWithNoOrg(2L));
		assertEquals(editOnly, PermCommonUtil.getUserPermWithNoOrgBySingleBizRole(2L, APP, null));
		assertEquals(Set.of("m1"), menus(2));
		// Denying p_edit on the selected business role leaves it nothing: no data and an empty
		// function map.
		sql("insert into t_perm_bizroledisperm values (1,5,?,?,?)", APP, ENT, EDIT);
		assertEquals(Set.of(), objs(2, EDIT));
		assertEquals(Map.of(), PermCommonUtil.getUserPermWithNoOrg(2L));
	}

	@Test
	void validityWindowFiltersAssignmentsAndItsEndIsTheCacheLifetime() throws InterruptedException {
		seedApp();
		role(1, VIEW);
		role(3, EDIT);
		// Role 1's window ended an hour ago. Role 3's window, on org 101, ends in 3 seconds, and
		// business role 5's assignment starts in 30 minutes.
		userRole(2, 1, 100, false, inSeconds(-7200), inSeconds(-3600));
		userRole(2, 3, 101, false, inSeconds(-3600), inSeconds(3));
		bizRole(5, new String[] {EDIT}, 103, 0);
		sql("insert into t_perm_userbizrole values (1,2,5,?,null)", inSeconds(1800));
		// Without enablepermvalidatetime the windows are ignored, so both roles' items count.
		assertEquals(Map.of(APP, Map.of(ENT, Set.of(VIEW, EDIT))), PermCommonUtil.getUserPermWithNoOrg(2L));
		sysParam("enablepermvalidatetime");
		assertEquals(Map.of(APP, Map.of(ENT, Set.of(EDIT))), PermCommonUtil.getUserPermWithNoOrg(2L));
		int remain = PermCommonUtil.getUserPermInfo(2L).getRemainExpireTime();
		// With the parameter on, only role 3 is inside its window. The remaining time is the
		// seconds left until it ends, which is 3 at most, and element 1 of the loaded menu array
		// takes the same value.
		assertTrue(remain >= 1 && remain <= 3, "remain " + remain);
		Object[] loaded = UserMenuCache.loadIntoCache(2L, APP);
		assertEquals(List.of("m1"), loaded[0]);
		assertTrue((Integer) loaded[1] >= 1 && (Integer) loaded[1] <= 3, "ttl " + loaded[1]);
		assertEquals(Set.of("m1"), menus(2));
		assertEquals(Set.of(101L), objs(2, EDIT));
		assertEquals(Set.of(), objs(2, VIEW));
		// Sleeps past role 3's end. The cached data entry has expired, and when queried again the
		// user has no data and both menus are hidden.
		Thread.sleep(3300);
		assertNull(UserHasPermDimObjCache.getCache(2L, "DIM_ORG", "15", true, APP, ENT, EDIT));
		assertEquals(Set.of(), objs(2, EDIT));
		assertEquals(Set.of("m1", "m2"), menus(2));
	}

	@Test
	void cachedAnswerIsServedAgainUntilRemoved() {
		seedApp();
		grant(2, 100, false, VIEW);
		assertEquals(Set.of(100L), objs(2, VIEW));
		sql("delete from t_perm_userpermdetail");
		// The row is deleted, but the cached answer is still returned.
		assertEquals(Set.of(100L), objs(2, VIEW));
		UserHasPermDimObjCache.removeCache(List.of(2L));
		assertEquals(Set.of(), objs(2, VIEW));
		grant(2, 101, false, VIEW);
		// Removing user 3's cache leaves user 2's cached empty answer in place, so the grant on
		// 101 shows only after removeCache(2L).
		UserHasPermDimObjCache.removeCache(3L);
		assertEquals(Set.of(), objs(2, VIEW));
		UserHasPermDimObjCache.removeCache(2L);
		assertEquals(Set.of(101L), objs(2, VIEW));
		// menus of a batch of apps
		sql("delete from t_perm_userpermdetail");
		role(1, VIEW);
		userRole(2, 1, 100, false, null, null);
		assertEquals(Map.of(APP, Set.of("m2")), UserMenuCache.getUserNoPermMenuByBatchApp(2L, new HashSet<>(Set.of(APP))));
		// The batch menu answer is cached the same way: deleting the assignment changes nothing
		// until removeCache.
		sql("delete from t_perm_userrole");
		assertEquals(Map.of(APP, Set.of("m2")), UserMenuCache.getUserNoPermMenuByBatchApp(2L, new HashSet<>(Set.of(APP))));
		UserMenuCache.removeCache(2L);
		assertEquals(Map.of(APP, Set.of("m1", "m2")), UserMenuCache.getUserNoPermMenuByBatchApp(2L, new HashSet<>(Set.of(APP))));
	}

	@Test
	void unknownPermissionItemGivesNoData() {
		seedApp();
		// p_gone is not a seeded permission item, so the answer is neither data nor all data.
		grant(2, 100, false, "p_gone");
		HasPermDimObjResult r = UserHasPermDimObjCache.getAllHasPermDimObjs(2L, APP, ENT, "p_gone");
		assertFalse(r.hasAllDimObjPerm());
		assertEquals(List.of(), r.getHasPermDimObjs());
	}

	private static void context(long userId, String sessionId, long orgId) {
		RequestContext ctx = RequestContext.get();
		ctx.setCurrUserId(userId);
		ctx.setAccountId("acc");
		ctx.setGlobalSessionId(sessionId);
		ctx.setOrgId(orgId);
	}

	@Test
	void loginOrgIsReplacedInOrderInTheCurrentOrInAllSessions() {
		seedApp();
		// user 2: joins 100 and 102, permitted 101 and 102 -> permitted admin org 102 before the smaller unit 101
		sql("insert into t_stub_userorg values (2,100),(2,102),(3,100),(4,105),(4,100)");
		grant(2, 101, false, VIEW);
		grant(2, 102, false, VIEW);
		// User 2 holds sessions s1, s2 and s3 on orgs 103, 104 and 101.
		sql("insert into t_stub_session values ('s1','acc',2,103),('s2','acc',2,104),('s3','acc',2,101)");
		context(2, "s1", 103);
		// Only the current session s1 changes without the flag, and 102 becomes the default org.
		assertEquals(102L, UserHasPermOrgCache.resetHasPermLoginOrg(2L, 103L));
		assertEquals(List.of(102L, 104L, 101L), List.of(sessionOrg("s1"), sessionOrg("s2"), sessionOrg("s3")));
		assertEquals(102L, UserServiceHelper.getUserDefaultOrgID(2L));
		// With the flag true, session s2, which held 104, also moves to 102, while s3 keeps 101.
		assertEquals(102L, UserHasPermOrgCache.resetHasPermLoginOrg(2L, 104L, true));
		assertEquals(List.of(102L, 102L, 101L), List.of(sessionOrg("s1"), sessionOrg("s2"), sessionOrg("s3")));
		assertNull(UserHasPermOrgCache.resetHasPermLoginOrg(2L, 100L));
		// user 3: no permitted admin org -> smallest permitted unit; user 4: no unit -> smallest admin org; user 5: nothing -> 0
		grant(3, 103, false, VIEW);
		grant(3, 101, false, VIEW);
		// User 3 belongs only to 100, which is not permitted, so the smaller of the permitted 101
		// and 103 is chosen.
		assertEquals(101L, UserHasPermOrgCache.resetHasPermLoginOrg(3L, 105L));
		// User 4 has no grant, so of its orgs 100 and 105 the smaller one, 100, is returned.
		assertEquals(100L, UserHasPermOrgCache.resetHasPermLoginOrg(4L, 103L));
		assertEquals(0L, UserHasPermOrgCache.resetHasPermLoginOrg(5L, 103L));
		// a user with all orgs keeps a given org and gets the root for none
		sql("insert into t_perm_superuser values (8)");
		assertEquals(103L, UserHasPermOrgCache.resetHasPermLoginOrg(8L, 103L));
		assertEquals(100L, UserHasPermOrgCache.resetHasPermLoginOrg(8L, null));
	}

	@Test
	void changeLoginOrgThreadProcessesMarkedUsersOnlineFirst() {
		seedApp();
		// users 2 (offline), 3 (online, org 103 not permitted) and 8 (all orgs) are processed for caller 1,
		// whose own session and default org stay as they are
		sql("insert into t_stub_userorg values (2,101),(3,102)");
		grant(2, 101, false, VIEW);
		grant(3, 102, false, VIEW);
		sql("insert into t_perm_superuser values (8)");
		sql("insert into t_stub_session values ('s0','acc',1,103),('s3','acc',3,103)");
		context(1, "s0", 103);
		// Marks users 2, 3 and 8 and runs the processing as a once-task. The assertion needs
		// awaitOnceTasks to report that the task finished within its wait.
		UserHasPermOrgCache.markUserMayChangeLoginOrg(List.of(2L, 3L, 8L));
		UserHasPermOrgCache.startChangeLoginOrgThread();
		assertTrue(ThreadPools.awaitOnceTasks(10000));
		assertEquals(103L, sessionOrg("s0"));
		// User 3's online session moves from 103 to 102. User 2 has no session, so only its
		// default org changes, to 101.
		assertEquals(102L, sessionOrg("s3"));
		assertNull(UserServiceHelper.getUserDefaultOrgID(1L));
		assertEquals(101L, UserServiceHelper.getUserDefaultOrgID(2L));
		assertEquals(102L, UserServiceHelper.getUserDefaultOrgID(3L));
		assertEquals(100L, UserServiceHelper.getUserDefaultOrgID(8L));
		// Processing unmarks every user it handled.
		assertTrue(CacheMrg.getCache(CacheMrg.getType4UserMayChangeLoginOrg()).isEmpty());
	}
}
