/*
 * Exercises the branches behind the jobs tested in RuleSettingJobsTest, again on tables and caches
 * reset before each test. The small builders single, result, param and at assemble rule results,
 * parameter rows and dates, then each test checks edge cases: each compare type when resolving
 * reference fields, how rule results combine with org ranges, duplicate operation rules, parameter
 * switches and their defaults, old-model caching, validity-window boundaries, black-list
 * derivation, log defaults and form cancellation. Several tests depend on call order within the
 * test, because some results are cached (row maps, the old-admin flag) or accumulated
 * (FormConfigFactory).
 */
package kd.bos.permission.cache;

import static kd.bos.permission.cache.RuleSettingJobsTest.PARAM_APP;
import static kd.bos.permission.cache.RuleSettingJobsTest.row;
import static kd.bos.permission.cache.RuleSettingJobsTest.rule;
import static kd.bos.permission.cache.RuleSettingJobsTest.seedBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;

/** The rules, branches and error paths that the D and S jobs rest on. */
class RuleSettingRulesTest extends PermTestBase {

	/**
	 * One rule result: a filter JSON plus org ids mapped to whether their subordinates are
	 * included; either part may be null.
	 */
	private static DataRuleSingleResult single(String json, Map<Long, Boolean> orgs) {
		DataRuleSingleResult r = new DataRuleSingleResult();
		r.setFilterJson(json);
		r.setDimObjIncludeSubInfo(orgs);
		return r;
	}

	/**
	 * Wraps the singles in a DataRuleResult; needDimCtrl decides whether org terms are added to
	 * the converted filter.
	 */
	private static DataRuleResult result(boolean needDimCtrl, DataRuleSingleResult... singles) {
		DataRuleResult r = new DataRuleResult();
		r.setNeedDimCtrl(needDimCtrl);
		r.setSingleResultList(List.of(singles));
		return r;
	}

	/**
	 * Inserts a parameter under PARAM_APP and org 100000, the only app and org whose rows the
	 * switches below read.
	 */
	private static void param(String key, String value) {
		sql("insert into t_stub_sysparam (fappid, forgid, fkey, fvalue) values (?, 100000, ?, ?)", PARAM_APP, key, value);
	}

	private static Date at(long ms) {
		return new Date(ms);
	}

	@Test
	void baseDataFieldResolvedToIdsByEachCompareType() {
		// Org 103 numbered X3 does not match "O%", so like resolves only to 101 and 102. Each
		// compare type maps as shown: "!=" to not in, "not in" to not in, like to in, and "is
		// null" to an empty-value comparison.
		MainEntityType bill = seedBill();
		sql("insert into t_org_org (fid, fenable, fnumber) values (103, '1', 'X3')");
		Map<String, QFilter> rows = new HashMap<>();
		// The rows map records this converted condition; the reuse check further below depends on
		// that.
		assertEquals("org not in [101]", PermCommonUtil.convertQFilter("td_bill", new QFilter("org.number", "!=", "O1"), rows).toString());
		assertEquals("org not in [101, 102]", PermCommonUtil.convertQFilter("td_bill", new QFilter("org.number", "not in", List.of("O1", "O2"))).toString());
		assertEquals("org in [101, 102]", PermCommonUtil.convertQFilter("td_bill", new QFilter("org.number", "like", "O%")).toString());
		assertEquals("org = <empty>", PermCommonUtil.convertQFilter("td_bill", new QFilter("org.number", "is null", null)).toString());
		// a reference field inside an entry keeps the compare type of its condition
		EntryType lines = new EntryType();
		lines.setName("lines");
		OrgProp lineOrg = new OrgProp();
		lineOrg.setName("lineorg");
		lines.addProperty(lineOrg);
		EntryProp linesProp = new EntryProp();
		linesProp.setName("lines");
		linesProp.setItemType(lines);
		bill.addProperty(linesProp);
		assertEquals("lines.lineorg not in [101]", PermCommonUtil.convertQFilter("td_bill", new QFilter("lines.lineorg.number", "!=", "O1")).toString());
		// three parts ending on a reference of the referenced entity compare that reference
		BasedataProp lineGroup = new BasedataProp();
		lineGroup.setName("linegroup");
		lineGroup.setBaseEntityId("perm_admingroup");
		lines.addProperty(lineGroup);
		// Group 200 has parent 100, so "lines.linegroup.parent = 100" resolves to the ids of
		// groups whose parent is 100, which is [200].
		sql("insert into t_perm_admingroup (fid, fparent, flevel) values (100, 0, 1), (200, 100, 2)");
		assertEquals("lines.linegroup in [200]", PermCommonUtil.convertQFilter("td_bill", new QFilter("lines.linegroup.parent", "=", 100L)).toString());
		// a first-level field is kept; a converted condition is reused from the row map without querying again
		assertEquals("(billno = 'B1' OR org not in [101])",
				PermCommonUtil.convertQFilter("td_bill", new QFilter("billno", "=", "B1").or(new QFilter("org.number", "<>", "O1")), rows).toString());
		// Renaming 103 to O1 creates a second O1. The unchanged [101] proves the earlier condition
		// came from the rows map rather than a new query.
		sql("update t_org_org set fnumber = 'O1' where fid = 103");
		assertEquals("org not in [101]", PermCommonUtil.convertQFilter("td_bill", new QFilter("org.number", "!=", "O1"), rows).toString());
		// convertRule keeps whole rules: the same JSON gives the same filter
		Map<String, QFilter> rules = new HashMap<>();
		String json = rule(row("and", "org.number", "=", "O2"));
		QFilter first = PermCommonUtil.convertRule(bill, json, rules, new HashMap<>());
		assertEquals("org in [102]", first.toString());
		assertSame(first, PermCommonUtil.convertRule(bill, json, rules, new HashMap<>()));
		// On a miss, getEntTypeFromTempCacheMap loads the type and stores it in the given map.
		Map<String, MainEntityType> types = new HashMap<>();
		assertSame(bill, PermCommonUtil.getEntTypeFromTempCacheMap(types, "td_bill"));
		assertEquals(Map.of("td_bill", bill), types);
	}

	@Test
	void ruleResultWithOrgRangeAndSubordinates() {
		seedBill();
		sql("insert into t_org_org (fid, fenable, fnumber) values (100, '1', 'R'), (200, '1', 'A'), (201, '1', 'A1'), (202, '1', 'A2'), (300, '1', 'B')");
		// Org tree of view '15': 100 is the root with children 200 and 300, and 200 has children
		// 201 and 202.
		sql("insert into t_stub_orgstructure (fviewid, fviewnumber, forgid, fparentid) values (1, '15', 100, 0), (1, '15', 200, 100),"
				+ " (1, '15', 201, 200), (1, '15', 202, 200), (1, '15', 300, 100)");
		String ruleA = rule(row("and", "billno", "=", "A"));
		String ruleB = rule(row("and", "billno", "=", "B"));
		// Rule A on 200 with subordinates becomes org in [200, 201, 202], and rule B on 300
		// without them becomes org = 300. The single with no JSON adds nothing, not even 999 to
		// the closing not-in term, which lets through bills of orgs that no rule covers.
		DataRuleResult drr = result(true, single(ruleA, Map.of(200L, true)), single(ruleB, Map.of(300L, false)), single(null, Map.of(999L, false)));
		assertEquals("(((billno = 'A' AND org in [200, 201, 202]) OR (billno = 'B' AND org = 300)) OR org not in [200, 201, 202, 300])",
				PermCommonUtil.convertDataRuleResultToQFilter(drr, 1L, "app1", "td_bill").toString());
		// The script form writes org.id terms, puts each rule in parentheses with its org, and
		// ends with an org.id not in term that keeps a trailing space.
		assertEquals("(billno = 'A' and (org.id = 300)) or (billno = 'B' and (org.id = 300)) or (org.id not in (300) )",
				PermCommonUtil.convertDataRuleResultToScript(result(true, single(ruleA, Map.of(300L, false)), single(ruleB, Map.of(300L, false))),
						1L, "app1", "td_bill"));
		// the root org with its subordinates lifts the org restriction
		Map<Long, Boolean> root = new LinkedHashMap<>();
		root.put(100L, true);
		assertEquals("(billno = 'A' OR billno = 'B')",
				PermCommonUtil.convertDataRuleResultToQFilter(result(true, single(ruleA, root), single(ruleB, Map.of(300L, false))), 1L, "app1", "td_bill").toString());
		// With needDimCtrl false and null org maps, only the rule conditions remain; from the
		// second rule on they are parenthesised.
		assertEquals("billno = 'A' or (billno = 'B')",
				PermCommonUtil.convertDataRuleResultToScript(result(false, single(ruleA, null), single(ruleB, null)), 1L, "app1", "td_bill"));
	}

	@Test
	void ruleResultWithNoResultFilter() {
		seedBill();
		// A set noResultFilter is returned as the same instance, even though the result has
		// singles; this overload also takes the org field name.
		QFilter none = new QFilter("id", "=", QEmptyValue.value);
		DataRuleResult drr = result(true, single(rule(row("and", "billno", "=", "A")), Map.of(101L, false)));
		drr.setNoResultFilter(none);
		assertSame(none, PermCommonUtil.convertDataRuleResultToQFilter(drr, 1L, "app1", "td_bill", "org"));
		DataRuleResult empty = new DataRuleResult();
		// A result holding only a noResultFilter and no singles converts to no script.
		empty.setNoResultFilter(new QFilter("id", "in", List.of(1L)).and(new QFilter("billno", "=", QEmptyValue.value)));
		assertNull(PermCommonUtil.convertDataRuleResultToScript(empty, 1L, "app1", "td_bill"));
		// Both a null result and a result with an empty single list give a null filter.
		assertNull(PermCommonUtil.convertDataRuleResultToQFilter(null, 1L, "app1", "td_bill"));
		assertNull(PermCommonUtil.convertDataRuleResultToQFilter(result(true), 1L, "app1", "td_bill"));
	}

	@Test
	void duplicateOperationRuleOnlyWhenAnotherIsEnabledInTheSameApp() {
		sql("insert into t_perm_operationrule (fid, foperationkey) values (1, 'audit'), (2, 'save')");
		// Object 10 is enabled in app1 for rule 1 (audit). Object 11 is disabled, 12 belongs to
		// app2 and 13 belongs to rule 2 (save), so none of the three counts as a duplicate of 10.
		sql("insert into t_perm_operationruleobj (fid, fentitytypeid, fobjenabled, foperationruleid, fbizappid) values"
				+ " (10, 'td_bill', '1', 1, 'app1'), (11, 'td_bill', '0', 1, 'app1'), (12, 'td_bill', '1', 1, 'app2'), (13, 'td_bill', '1', 2, 'app1')");
		assertFalse(PermCommonUtil.existsDuplicateOpRulObjEnable("10", List.of(), "audit", "td_bill", "app1"));
		// An empty id stands for an object not yet saved, so enabled object 10 counts as a
		// duplicate. For 11, object 10 is the other enabled one.
		assertTrue(PermCommonUtil.existsDuplicateOpRulObjEnable("", List.of(), "audit", "td_bill", "app1"));
		assertTrue(PermCommonUtil.existsDuplicateOpRulObjEnable("11", List.of(), "audit", "td_bill", "app1"));
		assertFalse(PermCommonUtil.existsDuplicateOpRulObjEnable("10", List.of(), "audit", "other_bill", "app1"));
	}

	@Test
	void switchesOnOffAndMissingAndAdminLevelLimit() {
		// no parameter row at all
		assertFalse(PermCommonUtil.isEnableValidateTime());
		assertNull(PermCommonUtil.getParameterFromCache("enablepermvalidatetime"));
		// Without any row the switches read false and the admin level limit defaults to 5.
		assertEquals(5, PermCommonUtil.getAdminLevelLimit());
		// The upper-case "TRUE" still switches the feature on, as the assertion below shows.
		param("enablepermvalidatetime", "TRUE");
		param("enablepermlog", "false");
		param("admin_level_limit", "12");
		// These rows use org 200 or another app, so isEnableOverAllAutoMatch and
		// isEnableNoPermBtnHide stay false.
		sql("insert into t_stub_sysparam (fappid, forgid, fkey, fvalue) values (?, 200, 'enableautomatch', 'true'), ('otherapp', 100000, 'enable_nopermbtnhide', 'true')", PARAM_APP);
		assertTrue(PermCommonUtil.isEnableValidateTime());
		assertFalse(PermCommonUtil.isEnablePermLog());
		assertFalse(PermCommonUtil.isEnableSingleBizRole());
		assertFalse(PermCommonUtil.isEnableOverAllAutoMatch());
		assertFalse(PermCommonUtil.isEnableNoPermBtnHide());
		// A stored 12 comes back as 8, while the stored 7 below comes back unchanged.
		assertEquals(8, PermCommonUtil.getAdminLevelLimit());
		// The updated value is returned by the very next call, so this parameter is not held
		// stale.
		sql("update t_stub_sysparam set fvalue = '7' where fkey = 'admin_level_limit'");
		assertEquals(7, PermCommonUtil.getAdminLevelLimit());
		param("isenablesinglebizrole", "true");
		param("enableforcedatarule", "true");
		param("sysauthority", "true");
		assertTrue(PermCommonUtil.isEnableSingleBizRole() && PermCommonUtil.isEnableForceUseDataRule() && PermCommonUtil.isEnableSysAuthority());
	}

	@Test
	void oldModelSwitchesAndAdminStrategy() {
		// With no row the old data-rule model counts as enabled, and a row with '0' turns it off
		// at the next call.
		assertTrue(PermCommonUtil.hasEnableOldDataRule());
		sql("insert into t_perm_olddataruleenable values (1, '0')");
		assertFalse(PermCommonUtil.hasEnableOldDataRule());
		assertTrue(PermCommonUtil.hasEnableOldAdmin());
		sql("insert into t_perm_oldadminenable values (1, '0')");
		// The old-admin flag was cached on the first read, so the new row is seen only after
		// clearHasEnableOldAdmin.
		assertTrue(PermCommonUtil.hasEnableOldAdmin(), "the missing row was cached");
		CacheMrg.clearHasEnableOldAdmin();
		assertFalse(PermCommonUtil.hasEnableOldAdmin());
		// The current strategy is the enabled scheme; after the update only scheme 5 is enabled
		// and it is returned.
		sql("insert into t_perm_adminscheme (fid, fenable) values (?, '1'), (5, '0')", PermHelperConst.SUPERADMIN_STRATEGY_ID);
		assertEquals(PermHelperConst.SUPERADMIN_STRATEGY_ID, PermCommonUtil.cunrrentAdminStrategy());
		assertTrue(PermCommonUtil.isSuperAdminStrategy());
		sql("update t_perm_adminscheme set fenable = case when fid = 5 then '1' else '0' end");
		assertEquals(5L, PermCommonUtil.cunrrentAdminStrategy());
		assertFalse(PermCommonUtil.isSuperAdminStrategy());
	}

	@Test
	void validityWindowEdges() {
		long t = 1_700_000_000_000L;
		// no end: never expires, valid after the start
		assertFalse(PermCommonUtil.isExpireTime(at(t + 10_000), at(t), null));
		assertTrue(PermCommonUtil.isInValidateTime(at(t + 1), at(t), null));
		// The start itself is not inside the window; only a later instant is.
		assertFalse(PermCommonUtil.isInValidateTime(at(t), at(t), null));
		// no start: expired after the end, the end itself not
		assertTrue(PermCommonUtil.isExpireTime(at(t + 1), null, at(t)));
		assertFalse(PermCommonUtil.isExpireTime(at(t), null, at(t)));
		// At the end instant a window with no start is neither expired nor valid.
		assertFalse(PermCommonUtil.isInValidateTime(at(t), null, at(t)));
		assertTrue(PermCommonUtil.isInValidateTime(at(t), null, null) && !PermCommonUtil.isExpireTime(null, null));
		// These two-argument forms take the current time as the instant: an end a second after the
		// given start but long past is expired, and an end a minute from now is valid.
		assertTrue(PermCommonUtil.isExpireTime(at(t - 2000), at(t - 1000)));
		assertTrue(PermCommonUtil.isInValidateTime(at(t - 1000), at(System.currentTimeMillis() + 60_000)));
		// start after end, or missing
		assertFalse(PermCommonUtil.isValidateTimeInput(at(t + 1), at(t)));
		assertFalse(PermCommonUtil.isValidateTimeInput(null, at(t)));
		assertTrue(PermCommonUtil.isValidateTimeInput(at(t), at(t + 1)));
		// crossing windows, a contained window, touching windows
		assertTrue(PermCommonUtil.isTimeCross(at(t), at(t + 10), at(t + 5), at(t + 20)));
		assertTrue(PermCommonUtil.isTimeCross(at(t + 5), at(t + 20), at(t), at(t + 10)));
		assertTrue(PermCommonUtil.isTimeCross(at(t + 2), at(t + 4), at(t), at(t + 10)));
		// Windows that only touch at t + 10 do not cross.
		assertFalse(PermCommonUtil.isTimeCross(at(t), at(t + 10), at(t + 10), at(t + 20)));
		// remaining time in seconds, capped by the default expiry
		int def = CacheMrg.getExpireTime();
		assertEquals(def, PermCommonUtil.calcRemainExpireTime(at(t), at(t - 1)));
		assertEquals(def, PermCommonUtil.calcRemainExpireTime(at(t), null));
		assertEquals(def, PermCommonUtil.calcRemainExpireTime(at(t), at(t + def * 1000L + 1)));
		assertEquals(def - 1, PermCommonUtil.calcRemainExpireTime(at(t), at(t + def * 1000L - 1)));
		// The one-argument form measures from now, so 8..10 allows for time spent before the call.
		int left = PermCommonUtil.calcRemainExpireTime(at(System.currentTimeMillis() + 10_000));
		assertTrue(left >= 8 && left <= 10, "remaining " + left);
		// default end 2999-12-31 23:59:59 with at most 500 ms; the millisecond part is cut by 500 above 500
		Calendar c = Calendar.getInstance();
		c.setTime(PermCommonUtil.getDefaultEndTime());
		assertEquals(List.of(2999, 11, 31, 23, 59, 59), List.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
		assertTrue(c.get(Calendar.MILLISECOND) <= 500);
		// 750 ms is cut to 250, while exactly 500 is kept.
		assertEquals(t + 250, PermCommonUtil.processDateMilSecPart(at(t + 750)).getTime());
		assertEquals(t + 500, PermCommonUtil.processDateMilSecPart(at(t + 500)).getTime());
	}

	@Test
	void blackListWithoutServiceOrWithPartlyBlockedEntity() {
		// Without service rows there is no control list, and the black map is empty.
		assertNull(PermCommonUtil.getImplCfgCtrlAppList());
		assertEquals(Map.of(), PermCommonUtil.getImpleConfigBlack());
		// registered but the host offers no such service: the failed call gives null
		sql("insert into t_perm_custpermserv (fid, fservappnum, fservicefactory, fservicename, fmethodname) values (1, 'noapp', 'f', 's', 'm')");
		assertNull(PermCommonUtil.getImplCfgCtrlAppList());
		sql("delete from t_perm_custpermserv");
		RuleSettingJobsTest.seedBlackService();
		assertEquals(Map.of("app1", Map.of("td_bill", List.of("item1"))), PermCommonUtil.getImplCfgCtrlAppList());
		// td_bill has two bound items and only one is black: the entity stays usable
		sql("insert into t_perm_functionperm (fid, fentitytypeid, fpermitemid) values (1, 'td_bill', 'item1'), (2, 'td_bill', 'item2')");
		Map<String, Object> black = PermCommonUtil.getImpleConfigBlack();
		assertEquals(Set.of("permissionBlack"), black.keySet());
		// one item bound, but the app has another form: the entity is black, the app is not
		sql("delete from t_perm_functionperm where fid = 2");
		// td_bill is now wholly blocked, but app1 also has td_other, so only the entity set
		// appears and there are no app or cloud keys.
		sql("insert into t_meta_entitydesign (fid, fnumber, fbizappid, fmodeltype) values ('fd1', 'td_bill', 'app1', 'BillFormModel'), ('fd2', 'td_other', 'app1', 'BaseFormModel')");
		sql("insert into t_meta_bizunitrelform (fid, fbizappid, fformid) values ('r1', 'app1', 'fd1'), ('r2', 'app1', 'fd2')");
		black = PermCommonUtil.getImpleConfigBlack();
		assertEquals(Set.of("permissionBlack", "entityBlack"), black.keySet());
		assertEquals(Map.of("app1", Set.of("td_bill")), black.get("entityBlack"));
	}

	@Test
	void logWithoutTimeTakesContextIpAndNow() {
		// The login IP of the context is used because no IP is passed.
		RequestContext.get().setLoginIP("10.0.0.9");
		long before = System.currentTimeMillis();
		PermCommonUtil.addLog("delete", "deleted", "unknown_form", null);
		List<Object> log = firstRow("select fclientip, fbizappid, foptime from t_stub_applog");
		assertEquals("10.0.0.9", log.get(0));
		// unknown_form has no design row, so no app id is stored.
		assertNull(log.get(1));
		long time = ((Date) log.get(2)).getTime();
		assertTrue(time >= before - 1000 && time <= System.currentTimeMillis() + 1000);
	}

	@Test
	void formsCancelledOnlyForNonAdminsAndWhenNoticeIsOn() {
		// Scheme 1 is enabled with an Administrator entry, and user 8 is an administrator of that
		// type. User 7 has no admin row and is refused with a message.
		sql("insert into t_perm_adminscheme (fid, fenable) values (1, '1')");
		// The type's string form is parsed as a Long for the number columns.
		sql("insert into t_perm_adminschemeentry (fentryid, fid, fadmintype) values (1, 1, ?)", Long.valueOf(AdminType.Administrator.toString()));
		sql("insert into t_perm_admin (fid, fuserid, ftype, fadmintype) values (1, 8, '10', ?)", Long.valueOf(AdminType.Administrator.toString()));
		PreOpenFormEventArgs e = new PreOpenFormEventArgs();
		RequestContext.get().setCurrUserId(7L);
		PermCommonUtil.showMesIfUserIsNotAdmin(e);
		assertTrue(e.isCancel());
		assertNotNull(e.getCancelMessage());
		// User 10, which has no admin row, is not refused either.
		for (long user : new long[] {8L, 10L}) {
			e = new PreOpenFormEventArgs();
			RequestContext.get().setCurrUserId(user);
			PermCommonUtil.showMesIfUserIsNotAdmin(e);
			assertFalse(e.isCancel(), "user " + user);
		}
		// notice off: nothing is cancelled; on with no entities: all data rights only when asked
		FormConfigFactory.clear();
		// With the notice switch off, nothing is recorded even though data rights are asked for.
		PermCommonUtil.cancelShowForm(List.of(5L), List.of(), true);
		assertEquals(Set.of(), FormConfigFactory.getCancelledFormRights());
		param("authoritychangenotice", "true");
		// An empty entity list with false records the user's form right but no data rights.
		PermCommonUtil.cancelShowForm(List.of(5L), List.of(), false);
		assertEquals(Map.of(), FormConfigFactory.getCancelledFormDataRights());
		PermCommonUtil.cancelShowForm(List.of(6L), null, true);
		// 5 is here from the earlier call, and 6 with null entities and true gets an empty
		// data-right list.
		assertEquals(Set.of(5L, 6L), FormConfigFactory.getCancelledFormRights());
		assertEquals(Map.of(6L, List.of()), FormConfigFactory.getCancelledFormDataRights());
	}
}
