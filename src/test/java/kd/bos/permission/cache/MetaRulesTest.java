/*
 * Tests how the permission cache resolves the app an entity is checked under, localized names,
 * dimension control and org-field fallbacks, over the metadata rows that MetaJobsTest.seed()
 * writes. Each test calls seed() first and then queries PermCommonUtil and the helpers. Some tests
 * change state before querying: the request language, the user's gray group, or an extra entity
 * row inserted through the inherited sql() and registered in EntityMetadataCache. Those changes
 * must come before the lookups that depend on them.
 */
package kd.bos.permission.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.Lang;
import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.util.PermCommonUtil;

/** Rules behind jobs M1–M10, on the rows of {@link MetaJobsTest#seed()}. */
class MetaRulesTest extends PermTestBase {

	@Test
	void extensionAppCountsAsItsOriginalApp() {
		MetaJobsTest.seed();
		// bill_c is designed only in the extension app A1X, whose original app is A1
		assertEquals("A1", PermCommonUtil.getCheckPermEntityAppMap3("bos", List.of("bill_c")).get("bill_c"));
		// Given the extension app id as the current app, the check app is still resolved to the
		// original app.
		assertEquals("A1", PermCommonUtil.getCheckPermAppId2("A1X", "bill_c"));
		// The older map form agrees with the third form for an extension-only entity.
		assertEquals("A1", PermCommonUtil.getCheckPermEntityAppMap("bos", List.of("bill_c")).get("bill_c"));
		// the extension's name stands for its original app; an app with no name in the language shows its number
		RequestContext.get().setLang(Lang.en_US);
		Map<String, String> names = AppHelper.getAllAppIdNameMap();
		assertEquals("app1ext", names.get("A1"));
		assertEquals("app2", names.get("A2"));
	}

	@Test
	void namesInUserLanguageFallBackToZhCN() {
		MetaJobsTest.seed();
		// The language is set before any lookup, because each name is chosen by the request
		// language at call time.
		RequestContext.get().setLang(Lang.en_US);
		Map<String, Map<String, Object>> apps = AppHelper.getAppInfoMap(null);
		assertEquals("App One", apps.get("A1").get("name"));
		// A2 has no en_US name, so its zh_CN name is returned.
		assertEquals("应用二", apps.get("A2").get("name"));
		// P1 has an en_US name and P2 only a zh_CN one, so the map mixes both languages.
		assertEquals(Map.of("P1", "View", "P2", "修改"), PermItemHelper.getAllPermItemIdNameMap());
		assertEquals("Cloud One", CloudHelper.getAllCloudIdNameMap().get("C1"));
		assertEquals("系统云", CloudHelper.getAllCloudIdNameMap().get(MetaJobsTest.SYS));
		// Here the language is passed explicitly rather than taken from the request.
		assertEquals(Map.of("bd_a", "物料", "bill_b", "Bill"), FormHelper.getEntityNameMap(new ArrayList<>(List.of("bd_a", "bill_b")), "en_US"));
		// The list form bill_b_list resolves to the name of its entity bill_b.
		assertEquals("Bill", FormHelper.getRuntimeFormName("bill_b_list"));
		assertEquals("物料", FormHelper.getFormName("bd_a"));
		// only names of the language itself: none for DIM_ORG, the en_US one for DIM_DEPT
		assertEquals("", PermCommonUtil.getDimTypeName("DIM_ORG"));
		assertEquals("Dept", PermCommonUtil.getDimTypeName("DIM_DEPT"));
		// The dataset holds only the C1 row, while getAllCloudIdNameMap above also returns the
		// system cloud.
		assertEquals(List.of("C1|Cloud One"), MetaJobsTest.col(CloudHelper.getCloudDataSet(), "cloudId", "cloudName"));
	}

	@Test
	void entityPublishedToAnotherApp() {
		MetaJobsTest.seed();
		List<String> ents = List.of("bd_a", "bill_b");
		// bd_a's control type publishes it to SYS: checked there, elsewhere under its own app
		assertEquals(Map.of("bd_a", "SYS", "bill_b", "A1"), PermCommonUtil.getCheckPermEntityAppMap3("SYS", ents));
		// From A2, which bd_a is not published to, bd_a falls back to its own app A1.
		assertEquals(Map.of("bd_a", "A1", "bill_b", "A1"), PermCommonUtil.getCheckPermEntityAppMap3("A2", ents));
		// Only entities published to the given app are returned, so the map for A2 is empty.
		assertEquals(Map.of("bd_a", "SYS"), PermCommonUtil.getMapInfoFromPublishApp("SYS", ents));
		assertEquals(Map.of(), PermCommonUtil.getMapInfoFromPublishApp("A2", ents));
		// an entity deployed only in the user's gray group takes the app of that group
		assertNull(PermCommonUtil.getCheckPermEntityAppMap3("A1", List.of("gray_e")).get("gray_e"));
		// This binds user 1 of the current account to gray group G of app2. Together with the next
		// line, it must run before the lookup below.
		GrayStrategy.setUserAppGroup("1", RequestContext.get().getAccountId(), "app2", "G");
		GrayStrategy.addGroupForm("G", "gray_e", "app2");
		// The group's app number app2 resolves to the app id A2.
		assertEquals(Map.of("gray_e", "A2"), PermCommonUtil.getCheckPermEntityAppMap3("A1", List.of("gray_e")));
		// published to a system cloud app, so no menu of sysapp counts as unpublished
		assertEquals(List.of(), PermCommonUtil.getNotPublishedMenuIdByAppNum("sysapp"));
	}

	@Test
	void orgDimensionAgainstOtherDimensionAndNoControl() {
		MetaJobsTest.seed();
		// This adds a control type whose dimension is DIM_NULL but which still has a control
		// function and an org field. The next line registers it so metadata lookups can find it.
		sql("insert into t_meta_entity values ('bd_null','bd_null','CtrlType',?,?)", RuntimeMetaType.PermissionControlType.getValue(),
				"{\"dimension\":\"DIM_NULL\",\"controlFunction\":true,\"dataDimensionField\":\"org\"}");
		EntityMetadataCache.register(named("bd_null"));
		Map<String, Boolean> dept = PermCommonUtil.getEntityCtrlMap("DIM_DEPT");
		assertTrue(dept.get("bd_dim"));
		// Only bd_dim is controlled by the department dimension. bd_null, despite its DIM_NULL
		// dimension, is not.
		assertFalse(dept.get("bd_a") || dept.get("bd_sys") || dept.get("bd_null") || dept.get("bd_none"));
		// DIM_NULL is treated as the org dimension, so bd_null is controlled under DIM_ORG.
		assertTrue(PermCommonUtil.getEntityCtrlMap("DIM_ORG").get("bd_null"));
		assertFalse(PermCommonUtil.getEntityCtrlMap("").containsValue(true));
		// bd_dim is controlled by a non-org dimension, so it has no org field to check.
		assertNull(PermCommonUtil.getCheckPermOrg("bd_dim"));
		assertEquals("bd_dept", PermCommonUtil.getDimTypeByEntityNum("bd_dim"));
		assertFalse(PermCommonUtil.needDimControl("bd_null") || PermCommonUtil.needDimControl("bd_none"));
		assertNull(PermCommonUtil.getCheckPermOrg("bd_none"));
		assertNull(PermCommonUtil.getCheckPermDimObjFieldKey("bd_null"));
		// With no org function configured, the default "15" is returned.
		assertEquals("15", PermCommonUtil.getPermOrgFuncId("bd_none"));
		// DIM_NULL maps to the org triple of dimension, entity and dimension. An unknown dimension
		// gives three empty strings.
		assertEquals(List.of("DIM_ORG", "bos_org", "DIM_ORG"), Arrays.asList(PermCommonUtil.getSuitableDimType("DIM_NULL")));
		assertEquals(List.of("", "", ""), Arrays.asList(PermCommonUtil.getSuitableDimType("DIM_X")));
	}

	@Test
	void mainAndAssistFieldNullFieldAndOrgViewFallbacks() {
		MetaJobsTest.seed();
		// no assist field: no main-org fallback for it
		assertNull(PermCommonUtil.getCheckPermOrg("bill_b", "2"));
		assertEquals("org", PermCommonUtil.getCheckPermOrg("bill_b", "1"));
		// a field configured as "null" means no control: "" and the default "15"
		assertEquals("", PermCommonUtil.getCheckPermOrg("bd_nullf"));
		assertEquals("", PermCommonUtil.getCheckPermDimObjFieldKey("bd_nullf"));
		assertEquals("15", PermCommonUtil.getPermOrgFuncId("bd_nullf"));
		assertEquals("15", PermCommonUtil.getPermOrgViewScheme("bd_nullf"));
		// view scheme before org function before "15"; the org function id ignores the view scheme
		MainEntityType a = EntityMetadataCache.getDataEntityType("bd_a");
		// The org field's view scheme VS1 wins over its org function.
		assertEquals("VS1", PermCommonUtil.getPermOrgViewSchemeByOrgField(a, "org"));
		// The org function id 10 is returned even though the field also has a view scheme.
		assertEquals("10", PermCommonUtil.getPermOrgFuncId("bd_a", "1"));
		// org2 has no view scheme, so its org function 20 is used.
		assertEquals("20", PermCommonUtil.getPermOrgViewSchemeByOrgField(a, "org2"));
		assertEquals("15", PermCommonUtil.getPermOrgViewSchemeByOrgField("bill_b", "org"));
		// creator is not an org field, so the default "15" is returned.
		assertEquals("15", PermCommonUtil.getPermOrgViewSchemeByOrgField(a, "creator"));
		// harmless mistakes the code checks for: an unknown field sequence, an empty control mode
		assertNull(PermCommonUtil.getCheckPermOrg(a, "3"));
		assertNull(PermCommonUtil.getCheckPermDimObjFieldKey(a, "3"));
		assertEquals("15", PermCommonUtil.getPermOrgViewScheme(a, "3"));
		assertEquals("", ConstantsHelper.getControlModelDesc(null));
	}

	@Test
	void unknownEntityOrForm() {
		MetaJobsTest.seed();
		Map<String, Object> fields = FormHelper.getAllFields("nope");
		assertTrue(fields.isEmpty());
		// With an empty field map, the field name lookup returns "".
		assertEquals("", FormHelper.getFiledName("org", fields));
		assertEquals("", FormHelper.getEntityFieldName(new HashMap<>(), "nope", "org"));
		assertTrue(FormHelper.getAllFieldsMultiEnt("nope").isEmpty());
		// The multi-entity variant returns the text "null" rather than "".
		assertEquals("null", FormHelper.getEntityFieldNameMultiEnt(new HashMap<>(), "nope", "org"));
		// An unknown form number and an empty one produce different messages.
		assertEquals("表单名不存在", FormHelper.getFormName("nope"));
		assertEquals("空表单", FormHelper.getFormName(""));
		// The runtime form name falls back to the form number itself.
		assertEquals("nope", FormHelper.getRuntimeFormName("nope"));
		Set<Object> keys = Set.of("7");
		// For an unknown entity the given keys come back unchanged.
		assertEquals(keys, FormHelper.getEntPriKeyV("nope", keys));
		assertFalse(FormHelper.isBaseData("nope", "org") || FormHelper.isBaseData("bd_a", "nofield"));
		assertNull(PermCommonUtil.getEntityNumByFormNum("nope"));
		Map<String, String> byForm = PermCommonUtil.getEntityNumsByFormNums(new ArrayList<>(List.of("nope")));
		// An unknown form stays in the result as a key mapped to null.
		assertTrue(byForm.containsKey("nope") && byForm.get("nope") == null);
		assertEquals("15", PermCommonUtil.getUseOrgViewNum("nope", "org"));
		// Both an unknown entity and an unknown field fall back to the view number "15".
		assertEquals("15", PermCommonUtil.getUseOrgViewNum("bd_a", "nofield"));
		assertFalse(PermCommonUtil.isValidPermItemId("nope"));
		assertEquals("", PermItemHelper.getPermItemNameById("nope"));
		Map<String, String> unknown = PermCommonUtil.getCheckPermEntityAppMap3("bos", List.of("nope"));
		// An unknown entity is kept as a key mapped to null.
		assertTrue(unknown.containsKey("nope") && unknown.get("nope") == null);
		// an unknown current app: nothing (3), only what is published there (2), the entity's own app (old form)
		assertEquals(Map.of(), PermCommonUtil.getCheckPermEntityAppMap3("ZZ", List.of("bill_c")));
		assertEquals(Map.of(), PermCommonUtil.getCheckPermEntityAppMap2("ZZ", List.of("bill_c")));
		// Unlike the two newer forms, the old form still gives the entity's own app.
		assertEquals(Map.of("bill_c", "A1"), PermCommonUtil.getCheckPermEntityAppMap("ZZ", List.of("bill_c")));
	}

	/**
	 * Builds an entity type that carries only a name, which is enough for
	 * EntityMetadataCache.register to index it.
	 */
	private static MainEntityType named(String name) {
		MainEntityType t = new MainEntityType();
		t.setName(name);
		return t;
	}
}
