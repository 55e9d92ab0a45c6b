/*
 * Tests PermCommonUtil jobs against the database and caches that PermTestBase empties before every
 * test, so each test seeds its own rows with sql() and registers its own metadata or services
 * before the call under test. Expected values are exact serialized filters, scripts, maps or rows.
 * seedBill, row, rule, PARAM_APP and seedBlackService are static so that RuleSettingRulesTest can
 * reuse them through static imports or direct calls.
 */
package kd.bos.permission.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.permission.cache.util.NumberUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.service.lookup.ServiceLookup;

/** One test per job of parts D (data rules) and S (settings, time windows, logs, forms). */
class RuleSettingJobsTest extends PermTestBase {

	/**
	 * Application id under which every system-parameter row is inserted, always with org 100000,
	 * which is the pairing getParameterFromCache finds in these tests.
	 */
	static final String PARAM_APP = "83bfebc8000037ac";

	/** Registers bill entity td_bill (billno, org field "org" as main org, DIM_ORG control on "org") and orgs 101 O1, 102 O2. */
	static MainEntityType seedBill() {
		// The entity is built in memory and registered in EntityMetadataCache, so methods that
		// take only the number "td_bill" resolve to this same object.
		MainEntityType t = new MainEntityType();
		t.setName("td_bill");
		t.setAlias("t_td_bill");
		LongProp pk = new LongProp();
		pk.setName("id");
		pk.setAlias("fid");
		t.setPrimaryKey(pk);
		TextProp billno = new TextProp();
		billno.setName("billno");
		billno.setAlias("fbillno");
		t.addProperty(billno);
		OrgProp org = new OrgProp();
		org.setName("org");
		org.setAlias("forgid");
		// The same value is the fviewnumber of the org-structure rows in RuleSettingRulesTest,
		// whose subordinate expansion the expected filters there depend on.
		org.setOrgFunc("15");
		t.addProperty(org);
		t.setMainOrg("org");
		EntityMetadataCache.register(t);
		sql("insert into t_meta_entity (fid, fnumber, fkey, ftype, fdata) values (?, ?, 'CtrlType', ?, ?)", "e1", "td_bill",
				RuntimeMetaType.PermissionControlType.getValue(),
				"{\"dimension\":\"DIM_ORG\",\"controlFunction\":true,\"dataDimensionField\":\"org\"}");
		// These two enabled orgs are what "org.number" conditions resolve to: O1 becomes 101 and
		// O2 becomes 102.
		sql("insert into t_org_org (fid, fenable, fnumber) values (101, '1', 'O1'), (102, '1', 'O2')");
		return t;
	}

	/**
	 * Builds one filter-row JSON object. String values are wrapped in quotes and anything else is
	 * written with String.valueOf, joined by commas: row("or", "org.id", "in", 101, 102) gives
	 * "values":[101,102]. Values are not escaped, so they must not contain a quote.
	 */
	static String row(String logic, String field, String cp, Object... values) {
		StringBuilder v = new StringBuilder();
		for (Object o : values) {
			v.append(v.length() == 0 ? "" : ",").append(o instanceof String ? "\"" + o + "\"" : String.valueOf(o));
		}
		return "{\"logic\":\"" + logic + "\",\"fieldName\":\"" + field + "\",\"compareType\":\"" + cp + "\",\"values\":[" + v + "]}";
	}

	/**
	 * Wraps the rows in the filterRows shape that SerializationUtils turns into a FilterCondition.
	 */
	static String rule(String... rows) {
		return "{\"filterRows\":[" + String.join(",", rows) + "]}";
	}

	@Test
	void d1RuleOverBaseDataFieldBecomesIdFilter() {
		// convertRule replaces org.number = 'O1' with the looked-up id list, while
		// getQFilterFromFilterCondition keeps the number path as written. The JSON and
		// entity-number variants are compared only with each other.
		MainEntityType bill = seedBill();
		String json = rule(row("and", "billno", "=", "B1"), row("and", "org.number", "=", "O1"));
		assertEquals("(billno = 'B1' AND org in [101])",
				PermCommonUtil.convertRule(bill, json, new HashMap<>(), new HashMap<>()).toSerializedString());
		FilterCondition fc = SerializationUtils.fromJsonString(json, FilterCondition.class);
		assertEquals(PermCommonUtil.getQFilterFromFilterGridJsonStr(bill, json).toSerializedString(),
				PermCommonUtil.getQFilterFromEntNumFilterCondition("td_bill", fc).toSerializedString());
		assertEquals("(billno = 'B1' AND org.number = 'O1')", PermCommonUtil.getQFilterFromFilterCondition(bill, fc).toSerializedString());
	}

	@Test
	void d2RuleBecomesScript() {
		MainEntityType bill = seedBill();
		// The second row's "or" becomes the connector before it, so "billno = 'B1' or org.id in
		// (101, 102)" results. The first row's logic does not appear in the script.
		String json = rule(row("and", "billno", "=", "B1"), row("or", "org.id", "in", 101, 102));
		assertEquals("billno = 'B1' or org.id in (101, 102)", PermCommonUtil.getDataRuleScriptFromJson(bill, json));
		assertEquals("billno = 'B1' or org.id in (101, 102)",
				PermCommonUtil.getDataRuleScriptFromFilterCond(bill, SerializationUtils.fromJsonString(json, FilterCondition.class)));
		// an empty rule gives no filter and no script
		assertNull(PermCommonUtil.getQFilterFromEntNumRuleJson("td_bill", ""));
		assertNull(PermCommonUtil.getDataRuleScriptFromJson(null, null));
	}

	@Test
	void d3OtherEnabledOperationRuleIsFound() {
		// Objects 10 and 11 are both enabled for the same rule, entity and app. Asking about 10
		// therefore finds 11 as another enabled object.
		sql("insert into t_perm_operationrule (fid, foperationkey) values (1, 'audit')");
		sql("insert into t_perm_operationruleobj (fid, fentitytypeid, fobjenabled, foperationruleid, fbizappid) values"
				+ " (10, 'td_bill', '1', 1, 'app1'), (11, 'td_bill', '1', 1, 'app1')");
		assertTrue(PermCommonUtil.existsDuplicateOpRulObjEnable("10", List.of(101L), "audit", "td_bill", "app1"));
	}

	@Test
	void s1SwitchReadFromSystemParameters() {
		// The stored text 'true' comes back unchanged from the parameter cache and also switches
		// isEnableAuthorityChangeNotice on.
		sql("insert into t_stub_sysparam (fappid, forgid, fkey, fvalue) values (?, 100000, 'authoritychangenotice', 'true')", PARAM_APP);
		assertEquals("true", PermCommonUtil.getParameterFromCache("authoritychangenotice"));
		assertTrue(PermCommonUtil.isEnableAuthorityChangeNotice());
	}

	@Test
	void s2DateInsideWindow() {
		// The end lies 90 750 ms after spec, and calcRemainExpireTime returns 90, so the part
		// below a whole second is dropped.
		Date spec = new Date(1_700_000_000_000L);
		Date start = new Date(spec.getTime() - 1000);
		Date end = new Date(spec.getTime() + 90_750);
		assertTrue(PermCommonUtil.isInValidateTime(spec, start, end));
		assertFalse(PermCommonUtil.isExpireTime(spec, start, end));
		assertEquals(90, PermCommonUtil.calcRemainExpireTime(spec, end));
	}

	/** The custom permission service the host registers: app1 → td_bill → [item1]. */
	public static class BlackService {
		/**
		 * Builds a new mutable app → entity → permission-item map on each call.
		 */
		public Map<String, Map<String, List<String>>> getBlack() {
			Map<String, Map<String, List<String>>> m = new HashMap<>();
			m.put("app1", new HashMap<>(Map.of("td_bill", new ArrayList<>(List.of("item1")))));
			return m;
		}
	}

	/**
	 * The row names the app, factory, service and method, and register binds an instance under the
	 * same three names, so the configured lookup reaches getBlack.
	 */
	static void seedBlackService() {
		sql("insert into t_perm_custpermserv (fid, fservappnum, fservicefactory, fservicename, fmethodname) values (1, 'tdapp', 'tdfactory', 'BlackService', 'getBlack')");
		ServiceLookup.register("tdapp", "tdfactory", "BlackService", new BlackService());
	}

	@Test
	void s3WhollyBlockedEntityBlocksAppAndCloud() {
		seedBlackService();
		// item1 is the only item bound to td_bill, td_bill is the only form of app1, and app1 is
		// the only app of cloud1. The block therefore spreads to the entity, app and cloud sets.
		sql("insert into t_perm_functionperm (fid, fentitytypeid, fpermitemid) values (1, 'td_bill', 'item1')");
		sql("insert into t_meta_entitydesign (fid, fnumber, fbizappid, fmodeltype) values ('fd1', 'td_bill', 'app1', 'BillFormModel')");
		sql("insert into t_meta_bizunitrelform (fid, fbizappid, fformid) values ('r1', 'app1', 'fd1')");
		sql("insert into t_meta_bizapp (fid, fnumber, fbizcloudid) values ('app1', 'app1', 'cloud1')");
		Map<String, Object> black = PermCommonUtil.getImpleConfigBlack();
		assertEquals(Map.of("app1", Map.of("td_bill", List.of("item1"))), black.get("permissionBlack"));
		assertEquals(Map.of("app1", Set.of("td_bill")), black.get("entityBlack"));
		assertEquals(Set.of("app1"), black.get("appBlack"));
		assertEquals(Set.of("cloud1"), black.get("cloudBlack"));
		// the licence service refuses; the product settings list the fields barred from a form
		assertFalse(PermCommonUtil.isSingleOrg());
		// The blank key and the row of form "other" are left out. The result is sorted, so cost
		// comes before price even though it was inserted later.
		sql("insert into t_stub_productsetting (fformnum, ffieldkey) values ('td_bill', 'price'), ('td_bill', 'cost'), ('td_bill', ' '), ('other', 'x')");
		assertEquals(List.of("cost", "price"), PermCommonUtil.getFieldKeysFromStdBlackList("td_bill"));
	}

	@Test
	void s4LogRecordIsStored() {
		// Uses the context that resetAll created for user 1; org and client are set here because
		// they are expected in the stored log row.
		RequestContext ctx = RequestContext.get();
		ctx.setOrgId(100L);
		ctx.setClient("web");
		sql("insert into t_meta_entitydesign (fid, fnumber, fbizappid) values ('fd1', 'td_bill', 'app1')");
		Date time = new Date(1_700_000_000_000L);
		PermCommonUtil.addLog("save", "saved B1", "td_bill", time, "10.0.0.1");
		// The last column counts all log rows, so the assertion also checks that exactly one row
		// was written.
		List<Object> log = firstRow("select fuserid, forgid, fclienttype, fclientip, fbizobjid, fbizappid, fopname, fopdescription,"
				+ " foptime, (select count(*) from t_stub_applog) from t_stub_applog");
		// foptime is removed at index 8 and compared by milliseconds. The remaining nine values
		// end with the row count 1, and fbizappid app1 comes from the t_meta_entitydesign row of
		// td_bill.
		assertEquals(time.getTime(), ((Date) log.remove(8)).getTime());
		assertEquals(Arrays.asList(1L, 100L, "web", "10.0.0.1", "td_bill", "app1", "save", "saved B1", 1L), log);
	}

	@Test
	void s5FormRightsOfUsersCancelled() {
		// FormConfigFactory keeps its cancellations between calls, so it is cleared to show only
		// what this call adds.
		FormConfigFactory.clear();
		// Turns the notice switch on; RuleSettingRulesTest shows that cancelShowForm records
		// nothing while it is off.
		sql("insert into t_stub_sysparam (fappid, forgid, fkey, fvalue) values (?, 100000, 'authoritychangenotice', 'true')", PARAM_APP);
		PermCommonUtil.cancelShowForm(List.of(5L), List.of(Map.of("entityNum", "td_bill")), false);
		assertEquals(Set.of(5L), FormConfigFactory.getCancelledFormRights());
		assertEquals(Map.of(5L, List.of(Map.of("entityNum", "td_bill"))), FormConfigFactory.getCancelledFormDataRights());
	}

	@Test
	void s6TextAndListHelpers() {
		// Empty pieces from doubled and trailing commas are dropped.
		assertEquals(List.of("a", "b"), PermCommonUtil.str2List("a,,b,"));
		assertEquals("a,b", PermCommonUtil.list2Str(List.of("a", "b")));
		assertEquals("'a','b'", PermCommonUtil.getInSqlExprByStrParam(List.of("a", "b")));
		// The input reads {\\"k\":\"v\"}; both the backslash pair before the quote and the single
		// backslashes are removed, leaving plain quotes.
		assertEquals("{\"k\":\"v\"}", PermCommonUtil.replaceBackSlach("{\\\\\"k\\\""
				+ ":\\\"v\\\"}"));
		// A null second argument is accepted alongside the data set being closed.
		PermCommonUtil.closeDataSet(DB.queryDataSet("t", DBRoute.base, "select 1 one"), null);
		// The bound is exclusive: with 3 the result lies in 0..2.
		int r = NumberUtil.getRandomNum(3);
		assertTrue(r >= 0 && r < 3);
	}
}
