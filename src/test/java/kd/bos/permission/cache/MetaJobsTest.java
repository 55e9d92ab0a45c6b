/*
 * Checks the metadata lookups behind permissions against one shared fixture. seed inserts rows for
 * clouds, apps with an extension app, entities with an extension, forms, menus, permission items
 * and control types. It also registers entity types in EntityMetadataCache, so each test can call
 * AppHelper, CloudHelper, FormHelper, PermItemHelper, ConstantsHelper or PermCommonUtil and
 * compare the answers. DataSet results pass through col, so row order never matters. Several tests
 * change rows after seeding to show a lookup following the change.
 */
package kd.bos.permission.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.permission.cache.enums.GrpUsrRuleConfTypeEnum;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.permission.cache.util.PermCommonUtil;

/** Jobs M1–M10: apps, clouds, forms and entities, permission items, labels, control types, fields. */
class MetaJobsTest extends PermTestBase {

	/**
	 * Id of the system cloud; the apps in it are what getSysCloudApp and isInSysCloud report.
	 */
	static final String SYS = "83bfebc800000bac";

	/**
	 * Cloud C1 (app1 A1, its extension app1ext A1X, undeployed app2 A2, all-user app allapp AU), system cloud (sysapp
	 * SYS), HR cloud (hrapp HR). Entities bd_a (A1, extended in A1X, published to SYS), bill_b (A1), bill_c (A1X only),
	 * bd_sys (SYS), bd_hr (HR) with forms of the same number plus bill_b_list and dlg_x (no entity); menus of sysapp;
	 * items P1/P2 bound to bd_a, P1 to bill_b; control types of bd_a, bill_b, bd_dim (DIM_DEPT), bd_none (no control),
	 * bd_nullf (field "null").
	 */
	static void seed() {
		// The third cloud holds app HR, which inHrCloud recognises in m1.
		sql("insert into t_meta_bizcloud values ('C1','cloud1'),(?,'syscloud'),('0PEIU203SX4Y','hrcloud')", SYS);
		sql("insert into t_meta_bizcloud_l (fid, flocaleid, fname) values ('C1','zh_CN','云一'),('C1','en_US','Cloud One'),(?,'zh_CN','系统云')", SYS);
		// The arguments are id, number, cloud, master, parent, type, deploy status, path and
		// creation date; a single space stands for no master or parent.
		app("A1", "app1", "C1", " ", " ", "0", "2", "A1", "2020-01-01");
		// A1X extends A1: its master and parent are A1, its type is "2" and its path is "A1,A1X".
		app("A1X", "app1ext", "C1", "A1", "A1", "2", "2", "A1,A1X", "2021-01-01");
		// Deploy status "1", so the filters on status "2" leave A2 out.
		app("A2", "app2", "C1", " ", " ", "0", "1", "A2", "2020-02-01");
		app("AU", "allapp", "C1", " ", " ", "0", "2", "AU", "2020-03-01");
		app("SYS", "sysapp", SYS, " ", " ", "0", "2", "SYS", "2020-04-01");
		app("HR", "hrapp", "0PEIU203SX4Y", " ", " ", "0", "2", "HR", "2020-05-01");
		// In m1 the name map keyed by A1 carries A1X's name, and getAppDataSet lists A1 with that
		// name.
		sql("insert into t_meta_bizapp_l (fid, flocaleid, fname) values ('A1','zh_CN','应用一'),('A1','en_US','App One'),"
				+ "('A1X','zh_CN','应用一扩展'),('A2','zh_CN','应用二'),('AU','zh_CN','全员应用'),('SYS','zh_CN','系统应用'),('HR','zh_CN','人力应用')");
		// AU is flagged "1" as the all-user app; m3 flags A2 the same way.
		sql("insert into t_meta_appruntime values ('A1','0'),('AU','1'),('SYS','0')");
		entity("E1", "bd_a", "A1", " ", " ", "0");
		// E1X extends E1 inside A1X, and its name is the one bd_a resolves to.
		entity("E1X", "bd_a", "A1X", "E1", "E1", "2");
		entity("E2", "bill_b", "A1", " ", " ", "0");
		// bill_c exists only in the extension app, yet the lookups report it under A1.
		entity("E5", "bill_c", "A1X", " ", " ", "0");
		entity("E3", "bd_sys", "SYS", " ", " ", "0");
		entity("E4", "bd_hr", "HR", " ", " ", "0");
		sql("insert into t_meta_entitydesign_l (fid, flocaleid, fname) values ('E1','zh_CN','物料'),('E1X','zh_CN','物料扩展'),"
				+ "('E2','zh_CN','单据'),('E2','en_US','Bill'),('E5','zh_CN','单据丙'),('E3','zh_CN','系统资料'),('E4','zh_CN','人力资料')");
		// bill_b_list is a second form on E2 with no entity of its own, and dlg_x has no entity at
		// all. The last column stays blank until m3 sets it for dlg_x.
		sql("insert into t_meta_formdesign values ('F1','bd_a','E1',' '),('F2','bill_b','E2',' '),('F3','bill_b_list','E2',' '),"
				+ "('F5','bill_c','E5',' '),('F6','bd_sys','E3',' '),('F7','bd_hr','E4',' '),('F9','dlg_x',' ',' ')");
		sql("insert into t_meta_mainentityinfo values ('bd_a','E1'),('bill_b','E2'),('bill_c','E5'),('bd_sys','E3'),('bd_hr','E4')");
		sql("insert into t_meta_mainentityinfo_l (fid, flocaleid, fname) values ('bd_a','zh_CN','物料'),('bill_b','zh_CN','单据'),"
				+ "('bill_b','en_US','Bill'),('bill_c','zh_CN','单据丙')");
		// Records which app relates which entity design; AU relating E1 is why bd_a also maps to
		// AU in m3 and m7.
		sql("insert into t_meta_bizunitrelform (fbizappid, fformid) values ('A1','E1'),('A1','E2'),('A1X','E1X'),('A1X','E5'),('SYS','E3'),('AU','E1')");
		sql("insert into t_meta_menuruntime (fid, fappid, fformid) values ('M1','sysapp','bd_a'),('M2','sysapp','bd_sys'),('M3','sysapp','bill_b'),('M4','allapp','bill_b_list')");
		// Publishes bill_b and bd_a to SYS and bd_hr to HR; m1 deletes the bd_a row to leave menu
		// M1 unpublished.
		sql("insert into t_perm_bizobjapp (fbizappid, fbizobjid) values ('SYS','bill_b'),('SYS','bd_a'),('HR','bd_hr')");
		sql("insert into t_perm_permitem values ('P1','view'),('P2','edit')");
		sql("insert into t_perm_permitem_l (fid, flocaleid, fname) values ('P1','zh_CN','查看'),('P1','en_US','View'),('P2','zh_CN','修改')");
		// Binds P1 and P2 to bd_a, and P1 to bill_b and bd_sys; bill_c and bd_hr have no binding.
		sql("insert into t_perm_functionperm (fentitytypeid, fdentitytypeid, fpermitemid) values ('bd_a','E1','P1'),('bd_a','E1','P2'),('bill_b','E2','P1'),('bd_sys','E3','P1')");
		// Each row links a dimension number to a dimension type, bos_org or bd_dept, and
		// getSuitableDimType in m8 returns all three values.
		sql("insert into t_perm_ctrltype values ('CT1','DIM_ORG','组织','bos_org'),('CT2','DIM_DEPT','部门','bd_dept')");
		sql("insert into t_perm_ctrltype_l (fid, flocaleid, fname) values ('CT1','zh_CN','业务组织'),('CT2','en_US','Dept')");
		// bd_a checks data through field org, uses org2 for the assist dimension, and is published
		// to SYS.
		ctrl("bd_a", "{\"dimension\":\"DIM_ORG\",\"controlFunction\":true,\"publishApps\":[\"SYS\"],\"dataDimensionField\":\"org\",\"dataAssistDimensionField\":\"org2\"}");
		ctrl("bill_b", "{\"dimension\":\"DIM_ORG\",\"controlFunction\":true}");
		// An empty dimension, which m8 expects to be read as DIM_ORG with no dimension control.
		ctrl("bd_sys", "{\"dimension\":\"\",\"controlFunction\":true}");
		ctrl("bd_dim", "{\"dimension\":\"DIM_DEPT\",\"controlFunction\":true,\"dataDimensionField\":\"dept\"}");
		// Function control is off, so getEntityCtrlMap reports bd_none as false.
		ctrl("bd_none", "{\"dimension\":\"DIM_ORG\",\"controlFunction\":false,\"dataDimensionField\":\"org\"}");
		ctrl("bd_nullf", "{\"dimension\":\"DIM_ORG\",\"controlFunction\":true,\"dataDimensionField\":\"null\"}");
		ctrl("bd_empty", "{\"controlFunction\":true,\"emptyObject\":true}");
		// Orgs 100000 and 2 have status '1' and are the ones getAllOrgIds returns; org 3 has
		// status '0'.
		sql("insert into t_org_org values (100000,'1','root'),(2,'1','o2'),(3,'0','o3')");

		// On bd_a, field org has function "10" and view scheme VS1. Field org2 has function "20"
		// but no view scheme and no display name, so m10 names it by its key.
		MainEntityType a = type("bd_a", true);
		OrgProp org = org(a, "org", "forgid", "10");
		OrgViewSchemeProp vs = new OrgViewSchemeProp();
		vs.setNumber("VS1");
		org.setOrgViewScheme(vs);
		org.setDisplayName(new LocaleString("组织"));
		org(a, "org2", "forg2id", "20");
		// creator points at bos_user and uses org as its org field, which gives it view scheme VS1
		// in m8.
		ref(a, "creator", "fcreatorid", "bos_user").setOrgProp("org");
		// remark is a plain property, so it counts as neither base data nor a user field.
		prop(a, new DynamicProperty(), "remark", " ");
		// The entry type entryentity hangs on bd_a through an EntryProp of the same name; that
		// prop's display name 明细 prefixes the entry field names in m10.
		EntryType e = new EntryType();
		e.setName("entryentity");
		e.setAlias("t_bd_a_e");
		e.setPrimaryKey(pk(true, "fentryid"));
		EntryProp ep = prop(a, new EntryProp(), "entryentity", null);
		ep.setItemType(e);
		ep.setDisplayName(new LocaleString("明细"));
		ref(e, "material", "fmaterialid", "bd_txt");
		ref(e, "handler", "fhandlerid", "bos_user");
		type("bd_txt", false);
		MainEntityType b = type("bill_b", true);
		// bill_b has no data-dimension field in its control JSON, so getCheckPermOrg returns its
		// main org, org.
		b.setMainOrg("org");
		org(b, "org", "forgid", null);
		org(type("bd_dim", true), "dept", "fdeptid", null);
		org(type("bd_none", true), "org", "forgid", null);
		org(type("bd_nullf", true), "org", "forgid", null);
		type("bd_sys", true);
	}

	private static void app(String id, String num, String cloud, String master, String parent, String type, String deploy, String path, String date) {
		// The eighth column is always 0, and the date becomes a timestamp at midnight.
		sql("insert into t_meta_bizapp values (?,?,?,?,?,?,?,0,?,?)", id, num, cloud, master, parent, type, deploy, path, java.sql.Timestamp.valueOf(date + " 00:00:00"));
	}

	private static void entity(String id, String num, String app, String master, String parent, String type) {
		sql("insert into t_meta_entitydesign values (?,?,?,?,?,?,'0','BaseFormModel')", id, num, app, master, parent, type);
	}

	private static void ctrl(String entityNum, String json) {
		// Id and number are both the entity number, under the permission-control meta type, which
		// is where m8 and m9 look them up.
		sql("insert into t_meta_entity values (?,?, 'CtrlType', ?, ?)", entityNum, entityNum, RuntimeMetaType.PermissionControlType.getValue(), json);
	}

	private static MainEntityType type(String name, boolean longPk) {
		MainEntityType t = new MainEntityType();
		t.setName(name);
		t.setAlias("t_" + name);
		t.setPrimaryKey(pk(longPk, "fid"));
		// Registered so that EntityMetadataCache.getDataEntityType and the lookups under test find
		// the type by name.
		EntityMetadataCache.register(t);
		return t;
	}

	private static kd.bos.dataentity.metadata.ISimpleProperty pk(boolean longPk, String column) {
		// Long keys for entities with numeric ids and text keys otherwise; getEntPriKeyV in m3
		// relies on bd_a having a long key.
		DynamicProperty p = longPk ? new LongProp() : new TextProp();
		p.setName("id");
		p.setAlias(column);
		return (kd.bos.dataentity.metadata.ISimpleProperty) p;
	}

	private static <T extends DynamicProperty> T prop(EntityType t, T p, String name, String alias) {
		p.setName(name);
		p.setAlias(alias);
		t.addProperty(p);
		return p;
	}

	private static BasedataProp ref(EntityType t, String name, String alias, String entity) {
		BasedataProp p = prop(t, new BasedataProp(), name, alias);
		p.setBaseEntityId(entity);
		// Display names are the key plus 名, as in material名, which the assertions expect.
		p.setDisplayName(new LocaleString(name + "名"));
		return p;
	}

	private static OrgProp org(EntityType t, String name, String alias, String func) {
		OrgProp p = prop(t, new OrgProp(), name, alias);
		p.setOrgFunc(func);
		return p;
	}

	/**
	 * Consumes the DataSet and joins the chosen columns of each row with "|", so appId A1X with
	 * oriAppId A1 becomes "A1X|A1". The lines are then sorted in natural order so that assertions
	 * need no row order.
	 */
	static List<String> col(DataSet ds, String... cols) {
		List<String> rows = new ArrayList<>();
		while (ds.hasNext()) {
			Row r = ds.next();
			StringBuilder sb = new StringBuilder();
			for (String c : cols) {
				sb.append(sb.length() == 0 ? "" : "|").append(r.getString(c));
			}
			rows.add(sb.toString());
		}
		rows.sort(null);
		return rows;
	}

	@Test
	void m1AppInformation() {
		seed();
		// All apps keyed by id, the extension A1X included.
		Map<String, Map<String, Object>> info = AppHelper.getAppInfoMap(null);
		assertEquals("应用一", info.get("A1").get("name"));
		assertEquals("app1ext", info.get("A1X").get("number"));
		// Names are keyed by the original app: A1 carries the extension's name, A1X has no key,
		// and A2 keeps its own name.
		Map<String, String> names = AppHelper.getAllAppIdNameMap();
		assertEquals("应用一扩展", names.get("A1"));
		assertFalse(names.containsKey("A1X"));
		assertEquals("应用二", names.get("A2"));
		// Numbers go the other way: A1X is a key and A1 is not.
		Map<String, String> numbers = AppHelper.getAllAppIdNumberMap();
		assertEquals("app1ext", numbers.get("A1X"));
		assertFalse(numbers.containsKey("A1"));
		assertEquals("A1", AppHelper.getExtAppAndOrgnlAppRel().get("A1X"));
		assertEquals(Map.of("A1X", "A1"), AppHelper.getExtAppAndOrgnlAppRel("A1X"));
		assertEquals("C1", AppHelper.getAllCloudMap().get("A2").getString("bizcloud.id"));
		assertEquals("C1|cloud1|云一", AppHelper.getAppCloudInfo(null).get("A1"));
		// The unknown id ZZ is kept as a key with a null value.
		Map<String, ?> cloudMap = AppHelper.getCloudMap(List.of("SYS", "ZZ"));
		assertTrue(cloudMap.containsKey("ZZ") && cloudMap.get("ZZ") == null && cloudMap.get("SYS") != null);
		// A mutable map that filters to deploy status "2".
		Map<String, Object> para = new HashMap<>(Map.of("fdeploystatus", "2"));
		// Each deployed app maps to its original, A1X to A1 and the rest to themselves; A2 is left
		// out.
		assertEquals(List.of("A1X|A1", "A1|A1", "AU|AU", "HR|HR", "SYS|SYS"), col(AppHelper.getAppIdOriMapDataSet(para), "appId", "oriAppId"));
		// A1X is folded into A1, which keeps its own number app1 but takes the extension's name.
		assertEquals(List.of("A1|app1|应用一扩展", "AU|allapp|全员应用", "HR|hrapp|人力应用", "SYS|sysapp|系统应用"),
				col(AppHelper.getAppDataSet(para), "appId", "appNum", "appName"));
		assertEquals(Set.of("A1X"), AppHelper.getAllFinalExtAppIdSet());
		assertEquals(AppHelper.getExtAppAndOrgnlAppRel(), PermCommonUtil.getExtAppAndOrgnlAppRel());
		assertEquals(Map.of("A1X", "A1"), PermCommonUtil.getExtAppAndOrgnlAppRel("A1X"));
		// The ids of A1 and of every app that extends it.
		assertEquals(Set.of("A1", "A1X"), new HashSet<>(PermCommonUtil.getExtAppByAppId(List.of("A1"))));
		assertEquals("A1", PermCommonUtil.getAppIdFromSuspectedAppNum("app1"));
		assertEquals(List.of("AU"), PermCommonUtil.getAllUserAppIds());
		assertEquals(List.of("SYS"), PermCommonUtil.getSysCloudApp());
		assertTrue(PermCommonUtil.isInSysCloud("SYS") && !PermCommonUtil.isInSysCloud("A1"));
		assertTrue(PermCommonUtil.inHrCloud("HR") && !PermCommonUtil.inHrCloud("SYS"));
		// With bd_a no longer published to SYS, sysapp's menu M1 on bd_a is reported. M2's bd_sys
		// belongs to SYS itself, and M3's bill_b is still published.
		sql("delete from t_perm_bizobjapp where fbizobjid = 'bd_a'");
		assertEquals(List.of("M1"), PermCommonUtil.getNotPublishedMenuIdByAppNum("sysapp"));
	}

	@Test
	void m2CloudInformation() {
		seed();
		assertEquals("云一", CloudHelper.getAllCloudIdNameMap().get("C1"));
		assertEquals("hrcloud", CloudHelper.getCloudIdAndNum().get("0PEIU203SX4Y"));
		// The system cloud id begins with a digit and so sorts before C1; the HR cloud is not
		// among the rows.
		assertEquals(List.of(SYS + "|syscloud|系统云", "C1|cloud1|云一"), col(CloudHelper.getCloudDataSet(), "cloudId", "cloudNum", "cloudName"));
		// C1's apps include the undeployed A2 and the extension A1X, each under its own number and
		// name.
		Set<App> apps = CloudHelper.getCloudAppIdSetMap(null).get("C1");
		assertEquals(Set.of("A1|app1|应用一|cloud1|云一", "A1X|app1ext|应用一扩展|cloud1|云一", "A2|app2|应用二|cloud1|云一", "AU|allapp|全员应用|cloud1|云一"),
				apps.stream().map(x -> String.join("|", x.getAppId(), x.getAppNumber(), x.getAppName(), x.getCloudNumber(), x.getCloudName()))
						.collect(Collectors.toSet()));
	}

	@Test
	void m3EntityAndFormInformation() {
		seed();
		Map<String, Object> fields = FormHelper.getAllFields("bd_a");
		assertEquals("组织", FormHelper.getFiledName("org", fields));
		// material lives inside the entry, yet its name is found by its bare key.
		assertEquals("material名", FormHelper.getEntityFieldName(new HashMap<>(), "bd_a", "material"));
		Map<String, String> allNames = FormHelper.getAllEntityNameMap("zh_CN");
		// Maps entity numbers to zh_CN names, with bd_a taking its extension's name; forms without
		// an entity are absent.
		assertEquals(Map.of("bd_a", "物料扩展", "bill_b", "单据", "bill_c", "单据丙", "bd_sys", "系统资料", "bd_hr", "人力资料"), allNames);
		assertEquals(allNames, PermCommonUtil.getAllEntNumAndNameMap());
		// bill_b_list has no entity of its own and is dropped, while bill_b gets its English name.
		assertEquals(Map.of("bill_b", "Bill"), FormHelper.getEntityNameMap(new ArrayList<>(List.of("bill_b", "bill_b_list")), "en_US"));
		Map<String, Object> multi = FormHelper.getAllFieldsMultiEnt("bd_a");
		// Entry fields are keyed as entry name, dot, field key, matching getFLFieldKey below.
		assertEquals("handler名", multi.get("entryentity.handler"));
		assertEquals("creator名", FormHelper.getEntityFieldNameMultiEnt(new HashMap<>(), "bd_a", "creator"));
		assertEquals("单据", FormHelper.getFormName("bill_b"));
		// bd_a has a long key, so "5" and 5 both become 5L and collapse into one element.
		assertEquals(Set.of(5L), FormHelper.getEntPriKeyV("bd_a", new HashSet<>(List.of("5", 5))));
		assertTrue(FormHelper.isBaseData("bd_a", "handler") && !FormHelper.isBaseData("bd_a", "remark"));
		assertEquals("entryentity.material", FormHelper.getFLFieldKey("bd_a", "material"));
		assertEquals("org", FormHelper.getFLFieldKey("bd_a", "org"));
		sql("insert into t_perm_alluserappent values (1,'AU','bd_a')");
		// A2, another all-user app, relates bd_a without adding it
		sql("insert into t_meta_appruntime values ('A2','1')");
		sql("insert into t_meta_bizunitrelform (fbizappid, fformid) values ('A2','E1')");
		// With A1X folded into A1, bd_a maps to A1, AU and SYS; bill_c and bd_hr, which have no
		// bound items, are absent.
		assertEquals(Map.of("bd_a", Set.of("A1", "AU", "SYS"), "bill_b", Set.of("A1", "SYS"), "bd_sys", Set.of("SYS")), trimKeys(FormHelper.getEntAppMap()));
		Map<String, Map<String, Object>> design = FormHelper.getEntDesignInfo(null);
		assertEquals("bd_a", design.get("E1").get("number"));
		assertEquals("物料扩展", FormHelper.getEntDesignInfoWithNumKey(new HashMap<>()).get("bd_a").get("name"));
		// bill_c, created in A1X, is reported under the original app A1.
		assertEquals(Map.of("bill_b", "A1", "bill_c", "A1"), FormHelper.getAppIdByFormNum(List.of("bill_b", "bill_c")));
		// A list form maps to its entity, and a form without an entity maps to itself.
		assertEquals(Map.of("bill_b_list", "bill_b", "dlg_x", "dlg_x"), FormHelper.getEntityNumByFormNum(List.of("bill_b_list", "dlg_x")));
		assertEquals("单据", FormHelper.getRuntimeFormName("bill_b_list"));
		// With the other four entities excluded, only bd_a's design ids remain, and the extension
		// E1X maps to E1.
		assertEquals(List.of("E1X|E1", "E1|E1"), col(FormHelper.getFormIdOriMapDataSet(new HashMap<>(Map.of("entNumNotInSet", Set.of("bill_b", "bill_c", "bd_sys", "bd_hr"))))
				, "entId", "oriEntId"));
		// One row per entity under its original app, with bill_c under A1 and bd_a carrying its
		// extension's name.
		assertEquals(List.of("A1|bd_a|物料扩展", "A1|bill_b|单据", "A1|bill_c|单据丙", "HR|bd_hr|人力资料", "SYS|bd_sys|系统资料"),
				col(FormHelper.getEntDataSet(new HashMap<>()), "oriAppId", "entNum", "entName"));
		assertEquals("bill_b", PermCommonUtil.getEntityNumByFormNum("bill_b_list"));
		assertEquals("dlg_x", PermCommonUtil.getEntityNumByFormNum("dlg_x"));
		// Pointing dlg_x's base-data field at E5 makes dlg_x resolve to bill_c.
		sql("update t_meta_formdesign set fbasedatafield = 'E5' where fnumber = 'dlg_x'");
		List<String> forms = new ArrayList<>(List.of("dlg_x", "bill_b_list"));
		assertEquals(Map.of("dlg_x", "bill_c", "bill_b_list", "bill_b"), PermCommonUtil.getEntityNumsByFormNums(forms));
		assertEquals(List.of("bd_a", "bd_sys", "bill_b"), PermCommonUtil.getFormNumFromMenuMeta(AppMetadataCache.getAppMenusInfoByAppId("SYS")));
	}

	/**
	 * getEntAppMap may key by design id; this turns the four seeded design ids into entity numbers
	 * and keeps any other key unchanged.
	 */
	private static Map<String, Set<String>> trimKeys(Map<String, Set<String>> entAppMap) {
		Map<String, Set<String>> byNum = new HashMap<>();
		Map<String, String> ids = Map.of("E1", "bd_a", "E2", "bill_b", "E3", "bd_sys", "E5", "bill_c");
		entAppMap.forEach((k, v) -> byNum.put(ids.getOrDefault(k, k), v));
		return byNum;
	}

	@Test
	void m4PermissionItems() {
		seed();
		assertEquals(Map.of("number", "view", "name", "查看"), PermItemHelper.getAllPermItemInfoMap().get("P1"));
		assertEquals(Map.of("P1", "查看", "P2", "修改"), PermItemHelper.getAllPermItemIdNameMap());
		assertEquals(Map.of("P1", "view", "P2", "edit"), PermItemHelper.getAllPermItemIdNumberMap());
		// One row per binding, holding the entity number, item id and item name.
		assertEquals(List.of("bd_a|P1|查看", "bd_a|P2|修改", "bd_sys|P1|查看", "bill_b|P1|查看"),
				col(PermItemHelper.getPermItemDataSet(), "funcpermEntnum", "permItemId", "permItemName"));
		assertEquals("修改", PermItemHelper.getPermItemNameById("P2"));
		assertTrue(PermCommonUtil.isValidPermItemId("P1"));
		// Mutable, because getPlainPermItemList writes fdeploystatus "2" into it, which is checked
		// at the end.
		Map<String, Object> para = new HashMap<>(Map.of("dimension", "DIM_ORG"));
		List<String> items = PermItemHelper.getPlainPermItemList(para).stream()
				.map(x -> String.join("|", x.getCloudNumber(), x.getAppId(), x.getAppName(), x.getEntityNumber(), x.getEntityName(), x.getPermItemId(), x.getPermItemName()))
				.sorted().collect(Collectors.toList());
		// bd_a and bill_b appear under A1 with the extension's names, and bd_sys appears under SYS
		// in the system cloud.
		assertEquals(List.of("cloud1|A1|应用一扩展|bd_a|物料扩展|P1|查看", "cloud1|A1|应用一扩展|bd_a|物料扩展|P2|修改", "cloud1|A1|应用一扩展|bill_b|单据|P1|查看",
				"syscloud|SYS|系统应用|bd_sys|系统资料|P1|查看"), items);
		assertEquals("2", para.get("fdeploystatus"));
	}

	@Test
	void m5Labels() {
		// The zh_CN labels in order. getOrgUser and getDimUsrGrp build theirs from the dimension
		// name passed in. Control models "10" and "20" share the texts of getForbidView and
		// getForbidEdit, and "30" gives an empty string.
		assertEquals(List.of("确定", "有权", "无权", "新增", "删除", "修改", "启用", "禁用", "包含", "不包含", "功能权限", "字段权限", "方案", "通用角色", "业务角色",
				"补充权限", "禁用权限", "组织范围", "部门用户", "部门用户组", "用户", "组织", "复制已分配通用角色", "复制已分配业务角色", "复制禁用权限", "复制直接授权权限",
				"业务单元管辖范围", "行政组织管辖范围", "行政组织管辖范围外用户", "应用管辖范围", "禁止查看", "禁止编辑", "指定主管", "例外用户", "例外用户组", "例外通用角色",
				"保存", "保存并新增", "清除权限", "分组", "手动同步", "用户组-用户关系", "用户组-业务角色关系", "（名称为空）", "禁止查看", "禁止编辑", ""),
				List.of(ConstantsHelper.getSureDesc(), ConstantsHelper.getHasRightDesc(), ConstantsHelper.getNoRightDesc(), ConstantsHelper.getAdd(),
						ConstantsHelper.getDel(), ConstantsHelper.getUpdate(), ConstantsHelper.getEnable(), ConstantsHelper.getDisable(),
						ConstantsHelper.getInclude(), ConstantsHelper.getNotInclude(), ConstantsHelper.getFuncPerm(), ConstantsHelper.getFieldPerm(),
						ConstantsHelper.getDataRule(), ConstantsHelper.getCommonRole(), ConstantsHelper.getBusiRole(), ConstantsHelper.getBcPerm(),
						ConstantsHelper.getForbidPerm(), ConstantsHelper.getOrgRange(), ConstantsHelper.getOrgUser("部门"), ConstantsHelper.getDimUsrGrp("部门"),
						ConstantsHelper.getUser(), ConstantsHelper.getOrg(), ConstantsHelper.getCopyCommonRole(), ConstantsHelper.getCopyBusiRole(),
						ConstantsHelper.getCopyForbidPerm(), ConstantsHelper.getCopyDirectPerm(), ConstantsHelper.getBusiUnitRange(),
						ConstantsHelper.getGoverOrgRange(), ConstantsHelper.getGoverOrgRangeAddUser(), ConstantsHelper.getAppRange(),
						ConstantsHelper.getForbidView(), ConstantsHelper.getForbidEdit(), ConstantsHelper.getDirector(), ConstantsHelper.getExUsr(),
						ConstantsHelper.getExUsrGrp(), ConstantsHelper.getExRole(), ConstantsHelper.getSave(), ConstantsHelper.getSaveAndAdd(),
						ConstantsHelper.getClearPerm(), ConstantsHelper.getFz(), ConstantsHelper.getSyncByGroup(), ConstantsHelper.getUserGroupUserRelate(),
						ConstantsHelper.getUserGroupBusiRoleRelate(), ConstantsHelper.getNameIsEmpty(), ConstantsHelper.getControlModelDesc("10"),
						ConstantsHelper.getControlModelDesc("20"), ConstantsHelper.getControlModelDesc("30")));
		// Only the prefix of this message is fixed.
		assertTrue(ConstantsHelper.getPartOk().startsWith("本次操作部分失败"));
		assertEquals("1|按人员属性配置|2|自定义配置", String.join("|", GrpUsrRuleConfTypeEnum.USER.getType(), GrpUsrRuleConfTypeEnum.USER.getDesc(),
				GrpUsrRuleConfTypeEnum.CUSTOM.getType(), GrpUsrRuleConfTypeEnum.CUSTOM.getDesc()));
	}

	@Test
	void m6FormsWithBoundFunctionPermissions() {
		seed();
		// The list form bill_b_list comes back as its entity bill_b, and bill_c, with nothing
		// bound, is dropped.
		assertEquals(Set.of("bd_a", "bill_b"), new HashSet<>(PermCommonUtil.getHasBindPermFormNums(new ArrayList<>(List.of("bd_a", "bill_b_list", "bill_c")))));
		Map<String, Set<String>> items = new HashMap<>();
		// This overload also fills the given map with each form's bound items.
		assertEquals(List.of("bd_a"), PermCommonUtil.getHasBindPermFormNums(List.of("bd_a"), items));
		assertEquals(Map.of("bd_a", Set.of("P1", "P2")), items);
		assertEquals(Set.of("bd_a", "bill_b"), new HashSet<>(PermCommonUtil.hasBindFuncPermFormNums(List.of("bd_a", "bill_b", "bill_c"))));
		items.clear();
		assertEquals(List.of("bill_b"), PermCommonUtil.hasBindFuncPermFormNums(List.of("bill_b"), items));
		assertEquals(Map.of("bill_b", Set.of("P1")), items);
		// A list form counts through its entity; naming an item checks that exact binding, so
		// bill_b has P1 but not P2.
		assertTrue(PermCommonUtil.hasBindingFunctionPerm("bill_b_list"));
		assertFalse(PermCommonUtil.hasBindingFunctionPerm("bill_c"));
		assertTrue(PermCommonUtil.hasBindingFunctionPerm("bd_a", "P2"));
		assertFalse(PermCommonUtil.hasBindingFunctionPerm("bill_b", "P2"));
	}

	@Test
	void m7CheckPermissionApp() {
		seed();
		sql("insert into t_perm_alluserappent values (1,'AU','bill_b')");
		// bd_hr joins the domain charge range, which is the only entity HR checks in
		// needCheckAdminPerm below.
		sql("insert into t_perm_admindomainrange (fentitynum) values ('bd_hr')");
		List<String> ents = List.of("bd_a", "bill_b", "bill_c");
		// From SYS, bd_a, whose control type lists SYS in publishApps, stays in SYS; bill_b and
		// bill_c map to A1, bill_c living in A1's extension A1X.
		assertEquals(Map.of("bd_a", "SYS", "bill_b", "A1", "bill_c", "A1"), PermCommonUtil.getCheckPermEntityAppMap3("SYS", ents));
		// From AU, bd_a and bill_c map to AU, while bill_b, which AU lists, maps to A1.
		assertEquals(Map.of("bd_a", "AU", "bill_b", "A1", "bill_c", "AU"), PermCommonUtil.getCheckPermEntityAppMap3("AU", ents, null));
		// The supplied mapping for bd_a is what comes back.
		assertEquals(Map.of("bd_a", "X"), PermCommonUtil.getCheckPermEntityAppMap3("bos", List.of("bd_a"), Map.of("bd_a", "X")));
		// The AU answers differ from getCheckPermEntityAppMap3 above: here bd_a maps to A1 and
		// bill_b to AU.
		assertEquals(Map.of("bd_a", "A1", "bill_b", "AU", "bill_c", "A1"), PermCommonUtil.getCheckPermEntityAppMap("AU", ents));
		assertEquals(Map.of("bd_a", "SYS", "bill_b", "A1", "bill_c", "A1"), PermCommonUtil.getCheckPermEntityAppMap("SYS", ents, null));
		assertEquals(Map.of("bd_a", "SYS", "bill_b", "A1", "bill_c", "A1"), PermCommonUtil.getCheckPermEntityAppMap2("SYS", ents));
		// The supplied mapping for bill_b wins, and bd_a is still looked up.
		assertEquals(Map.of("bd_a", "SYS", "bill_b", "O"), PermCommonUtil.getCheckPermEntityAppMap2("SYS", List.of("bd_a", "bill_b"), Map.of("bill_b", "O")));
		// bill_c, asked for from A2, maps to A1, whose extension holds it.
		assertEquals("A1", PermCommonUtil.getCheckPermAppId("A2", "bill_c"));
		assertEquals("AU", PermCommonUtil.getCheckPermAppId_old("AU", "bill_b"));
		assertEquals("SYS", PermCommonUtil.getCheckPermAppId2("SYS", "bd_a"));
		assertEquals(Map.of("bd_a", "SYS"), PermCommonUtil.getMapInfoFromPublishApp("SYS", ents));
		// SYS checks bill_b, HR checks only entities in the domain range, and A1 checks none.
		assertTrue(PermCommonUtil.needCheckAdminPerm("SYS", "bill_b"));
		assertTrue(PermCommonUtil.needCheckAdminPerm("HR", "bd_hr") && !PermCommonUtil.needCheckAdminPerm("HR", "bd_sys"));
		assertFalse(PermCommonUtil.needCheckAdminPerm("A1", "bill_b"));
		assertTrue(PermCommonUtil.getAdminPermExcludedEntities().isEmpty());
		assertEquals(Set.of("bd_hr"), PermCommonUtil.getDomainChargeEntityRange());
		assertEquals(List.of("AU"), PermCommonUtil.getCheckPermAllUserAppIdList());
		assertEquals(Map.of("AU", List.of("bill_b")), PermCommonUtil.getCheckPermAllUserAppEntMap());
		// bd_a, not listed for AU, is checked in AU; bill_b, which is listed, is not; and a null
		// app gives false.
		assertTrue(PermCommonUtil.checkPermInAllUserApp("AU", "bd_a"));
		assertFalse(PermCommonUtil.checkPermInAllUserApp("AU", "bill_b"));
		assertFalse(PermCommonUtil.checkPermInAllUserApp(null, "bill_b"));
	}

	@Test
	void m8DataControl() {
		seed();
		// bd_sys has an empty dimension yet still resolves to type bos_org and number DIM_ORG.
		assertEquals("bos_org", PermCommonUtil.getDimTypeByEntityNum("bd_a"));
		assertEquals("bos_org", PermCommonUtil.getDimTypeByEntityNum("bd_sys"));
		assertEquals("DIM_DEPT", PermCommonUtil.getDimTypeNumByEntityNum("bd_dim"));
		assertEquals("DIM_ORG", PermCommonUtil.getDimTypeNumByEntityNum("bd_sys"));
		assertEquals("业务组织", PermCommonUtil.getDimTypeName("bos_org"));
		// Accepts either a dimension type or a dimension number, and returns the number, the type
		// and the control-type id.
		assertEquals(List.of("DIM_DEPT", "bd_dept", "CT2"), List.of(PermCommonUtil.getSuitableDimType("bd_dept")));
		assertEquals(List.of("DIM_ORG", "bos_org", "CT1"), List.of(PermCommonUtil.getSuitableDimType("DIM_ORG")));
		assertTrue(PermCommonUtil.needDimControl("bd_a") && PermCommonUtil.needDimControl("bill_b"));
		// bd_sys, with its empty dimension, needs no dimension control.
		assertFalse(PermCommonUtil.needDimControl("bd_sys"));
		MainEntityType a = EntityMetadataCache.getDataEntityType("bd_a");
		assertEquals("org", PermCommonUtil.getCheckPermOrg("bd_a"));
		// Passing "2" selects the assist field org2; bill_b, with no field in its JSON, falls back
		// to its main org.
		assertEquals("org2", PermCommonUtil.getCheckPermOrg("bd_a", "2"));
		assertEquals("org", PermCommonUtil.getCheckPermOrg(EntityMetadataCache.getDataEntityType("bill_b")));
		assertEquals("org2", PermCommonUtil.getCheckPermOrg(a, "2"));
		assertEquals("org", PermCommonUtil.getCheckPermDimObjFieldKey("bd_a"));
		assertEquals("dept", PermCommonUtil.getCheckPermDimObjFieldKey(EntityMetadataCache.getDataEntityType("bd_dim"), "1"));
		assertEquals("10", PermCommonUtil.getPermOrgFuncId("bd_a"));
		assertEquals("20", PermCommonUtil.getPermOrgFuncId("bd_a", "2"));
		// org has view scheme VS1. org2 has none and returns its org function "20", and bill_b,
		// with neither, returns "15".
		assertEquals("VS1", PermCommonUtil.getPermOrgViewScheme("bd_a"));
		assertEquals("20", PermCommonUtil.getPermOrgViewScheme("bd_a", "2"));
		assertEquals("VS1", PermCommonUtil.getPermOrgViewScheme(a));
		assertEquals("15", PermCommonUtil.getPermOrgViewScheme(EntityMetadataCache.getDataEntityType("bill_b"), "1"));
		assertEquals("20", PermCommonUtil.getPermOrgViewSchemeByOrgField("bd_a", "org2"));
		assertEquals("VS1", PermCommonUtil.getPermOrgViewSchemeByOrgField(a, "org"));
		// creator's org field is org, so it gets VS1; handler has no org field and gets "15".
		assertEquals("VS1", PermCommonUtil.getUseOrgViewNum("bd_a", "creator"));
		assertEquals("15", PermCommonUtil.getUseOrgViewNum("bd_a", "handler"));
	}

	@Test
	void m9ControlTypes() {
		seed();
		Map<String, PermissionControlType> types = PermCommonUtil.getPermControlType();
		// Every control-type row is read, keyed by entity number.
		assertEquals(new TreeSet<>(List.of("bd_a", "bill_b", "bd_sys", "bd_dim", "bd_none", "bd_nullf", "bd_empty")), new TreeSet<>(types.keySet()));
		assertEquals(List.of("SYS"), types.get("bd_a").getPublishApps());
		// The method fills this map but leaves bd_none's existing "true" even though its function
		// control is off. bd_dim does not match the dimension, and bd_empty has no dimension.
		Map<String, String> ifCtrl = new HashMap<>(Map.of("bd_none", "true"));
		PermCommonUtil.ifCtrlAndMatchDim("DIM_ORG", ifCtrl);
		assertEquals(Map.of("bd_a", "true", "bill_b", "true", "bd_sys", "true", "bd_dim", "false", "bd_none", "true", "bd_nullf", "true", "bd_empty", "false"), ifCtrl);
		// Without a pre-filled value, bd_none is false.
		assertEquals(Map.of("bd_a", true, "bill_b", true, "bd_sys", true, "bd_dim", false, "bd_none", false, "bd_nullf", true, "bd_empty", false),
				PermCommonUtil.getEntityCtrlMap("DIM_ORG"));
		// The supplied bd_dim value is still "false" afterwards, and the other keys are filled in.
		Map<String, String> ctrl = new HashMap<>(Map.of("bd_dim", "false"));
		PermCommonUtil.isControlPerm(ctrl);
		assertEquals(Map.of("bd_a", "true", "bill_b", "true", "bd_sys", "true", "bd_dim", "false", "bd_none", "false", "bd_nullf", "true", "bd_empty", "false"), ctrl);
	}

	@Test
	void m10FieldsByKind() {
		seed();
		// Marks bd_a for overall control; the blank row is not reported by
		// getOverAllCtrlBdEntNums.
		sql("insert into t_perm_overallprop values (1,'bd_a'),(2,' ')");
		Map<String, Set<String>> byEnt = PermCommonUtil.getPropEntNumAndKeysMap("bd_a");
		// Maps referenced entity numbers to field keys, with entry fields prefixed by entryentity;
		// remark references nothing and is absent.
		assertEquals(Map.of("bos_org", Set.of("org", "org2"), "bos_user", Set.of("creator", "entryentity.handler"), "bd_txt", Set.of("entryentity.material")), byEnt);
		// The same data keyed the other way, as returned by all three overloads.
		Map<String, String> byKey = Map.of("org", "bos_org", "org2", "bos_org", "creator", "bos_user", "entryentity.handler", "bos_user", "entryentity.material", "bd_txt");
		assertEquals(byKey, PermCommonUtil.getPropKeyAndEntNumMap("bd_a"));
		assertEquals(byKey, PermCommonUtil.getPropKeyAndEntNumMap(byEnt));
		MainEntityType a = EntityMetadataCache.getDataEntityType("bd_a");
		assertEquals(byKey, PermCommonUtil.getPropKeyAndEntNumMap(a));
		List<Map<String, Object>> columns = new ArrayList<>(List.of(new HashMap<>(Map.of("fieldName", "org.name")), new HashMap<>(Map.of("fieldName", "remark"))));
		PermCommonUtil.addExtraColumnForTrdBaseData(columns, a);
		PermCommonUtil.addExtraColumnForTrdBaseData(columns, a, 2);
		PermCommonUtil.removeExtraColumn(columns, a);
		// After adding and then removing the extra columns only org.name is left; the remark row
		// the list started with is gone too.
		assertEquals(List.of(Map.of("fieldName", "org.name")), columns);
		// creator and the entry's handler point at bos_user. Entry fields are named with the
		// entry's display name as prefix, and key id is added with the label 单据本身.
		assertEquals(Map.of("creator", "creator名", "entryentity.handler", "明细.handler名", "id", "单据本身"), PermCommonUtil.getEntityUserFieldMap("bd_a"));
		// Types referenced by bd_a's fields, together with the two queried entities themselves.
		assertEquals(Set.of("bos_org", "bos_user", "bd_a", "bd_txt"), PermCommonUtil.getEntityBaseDataType(List.of("bd_a", "bd_txt")));
		// org2 has no display name, so its key is used in its place.
		assertEquals(Map.of("org", "组织", "org2", "org2", "creator", "creator名", "entryentity.material", "明细.material名", "entryentity.handler", "明细.handler名", "id", "单据本身"),
				PermCommonUtil.getEntityBaseDataField("bd_a"));
		// The info list leaves out id and material.
		assertEquals(List.of("creator|creator名|bos_user", "entryentity.handler|明细.handler名|bos_user", "org2|org2|bos_org", "org|组织|bos_org"),
				PermCommonUtil.getEntityBaseDataFieldInfo("bd_a").stream().map(x -> String.join("|", x)).sorted().collect(Collectors.toList()));
		assertEquals(List.of("bd_a"), PermCommonUtil.getOverAllCtrlBdEntNums());
		// Only orgs with status '1' are returned.
		assertEquals(Set.of(100000L, 2L), new HashSet<>(PermCommonUtil.getAllOrgIds()));
	}
}
