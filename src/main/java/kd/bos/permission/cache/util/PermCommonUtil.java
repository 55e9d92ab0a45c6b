/*
 * Resolves which application governs permission checks for entities, assembles a user's function
 * permissions, finds the organisation or other dimension fields that drive data permissions, turns
 * data-rule results into QFilter conditions or script text, and reads the permission system
 * parameters and control schemes. Every member is static. The only shared state is the logger and
 * a cached thread pool, which getPermControlType uses to parse control schemes in parallel.
 * Several public methods build on one another: getCheckPermAppId goes through
 * getCheckPermEntityAppMap3, getUserPermInfo builds on getUserPermWithNoOrg, and both data-rule
 * converters rely on getCheckPermOrg and getPermOrgViewScheme. Queries use the permission, meta
 * and main database routes, and DataSets are released in finally blocks through closeDataSet.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.license.api.ILicenseService;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.constant.PermIdConst;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermGrayHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.model.CustomPermServInfo;
import kd.bos.permission.cache.model.UserPermResult;
import kd.bos.product.ProductSettingService;
import kd.bos.service.DispatchService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.TimeService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.session.SessionQuery;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

@SuppressWarnings("unchecked")
public class PermCommonUtil {
	/**
	 * Map key for the field name of a filter column; removeExtraColumn reads each column map
	 * through this key and expects a String value there.
	 */
	private static final String FIELDNAME = "fieldName";
	private static final String ENTRYENTITY = "entryentity";
	@SuppressWarnings("unused")
	private static final String FIELDCAPTION = "fieldCaption";
	@SuppressWarnings("unused")
	private static final String LONGNUMBER = "longnumber";
	private static final String FIELD_ENTD_NUM = "entd_num";

	private static Log logger = LogFactory.getLog(PermCommonUtil.class);

	/**
	 * Cached pool named Perm_PermCommonUtil_Pool, created with the arguments 2 and 8;
	 * getFinalMapAndRebuildEntNumSet submits one parsing task per batch of control schemes to it.
	 */
	private static ThreadPool pool = ThreadPools.newCachedThreadPool("Perm_PermCommonUtil_Pool", 2, 8);

	public static final String MENUID_ADMINTYPE = "/SLXK+KV6J9S";
	public static final String MENUID_VIRTUAL_ADMIN = "/SLXJ2Z=GE0J";
	public static final String MENUID_ADMIN_PERM = "/SLXLT9=3VCC";
	public static final String MENUID_ADMIN = "18XQ/L5XWABD";
	/**
	 * Sequence keys that pick the first (main) or second (assist) permission-control field;
	 * getCheckPermOrg and getCheckPermDimObjFieldKey return null for any other value.
	 */
	public static final String SEQ_FIRST_PERMCTRLFIELD = "1";
	public static final String SEQ_SEC_PERMCTRLFIELD = "2";
	public static final String ENTNUM_PERM_ALLFIELDBILL = "perm_allfieldbill";
	/**
	 * Organisation id passed by getParameterFromCache when it loads the base application's
	 * parameters.
	 */
	private static final long ROOT_ORG_ID = 100000L;
	private static final long SQL_IN_MAX_NUM = 200L;

	/**
	 * Marker key in an ifControlMap; when it holds a non-empty value, ifCtrlAndMatchDim and
	 * isControlPerm return without loading control schemes.
	 */
	private static final String FLAG_HASLOADEDFROMCACHE = "flag_hasLoadedFromCache";

	/**
	 * Column aliases used in the permission SQL and as the join keys that match permission rows
	 * against an application's entity list.
	 */
	private static final String PROP_UPD_ENTNUM = "upd_entnum";
	private static final String PROP_ENT_NUM = "ent_num";
	private static final String PROP_ENT_ID = "ent_id";
	private static final String PROP_RPD_ENTNUM = "rpd_entnum";
	private static final String PROP_DFP_ENTNUM = "dfp_entnum";
	private static final String PROP_DFP_PERMITEMID = "dfp_permitemid";
	private static final String PROP_DFP_APPID = "dfp_appid";
	private static final String PROP_BRP_ENTNUM = "brp_entnum";
	private static final String PROP_BRCR_ENTNUM = "brcr_entnum";


	/**
	 * Delegates to DirectAuthorizeHelper; this method holds no logic of its own.
	 */
	@Deprecated
	public static Map<String, Map<String, List<String>>> getUserPermDetailByUser(Long userId) {
		return DirectAuthorizeHelper.getUserPermDetailByUser(userId);
	}

	/**
	 * Description: 获取机器人ID 公式: Parameters: []
	 *
	 */
	public static List<Long> getRobotIds() {
		// Runs a fixed query that reads no parameters, so the result depends only on the rows of
		// t_sec_usertypes.
		StringBuilder sql = new StringBuilder();
		sql.append("select fid from t_sec_usertypes ");
		// Only user-type rows whose fbasedataid equals the literal '6' are returned.
		sql.append("where fbasedataid = '6' ");

		@SuppressWarnings("deprecation")
		List<Long> robotResultList = DB.query(DBRoute.permission, sql.toString(), new ResultSetHandler<List<Long>>() {
			@Override
			public List<Long> handle(ResultSet rs) throws Exception {

				// The capacity of 1 is only a sizing hint; the list grows as rows arrive and stays
				// empty when no row matches.
				List<Long> resultList = new ArrayList<>(1);
				while (rs.next()) {
					Long fid = rs.getLong("fid");
					resultList.add(fid);
				}
				return resultList;
			}
		});

		return robotResultList;
	}

	/**
	 * Description: 根据角色获取用户ID 公式: Parameters: [roleID]
	 *
	 */
	public static List<Long> getUserByRole(String roleId) {
		// Wraps the single role id in a set so that both overloads share
		// PermRoleHelper.getEnableUserIds; the order of the returned list follows set iteration,
		// not assignment order.
		Set<String> roleIdSet = new HashSet<>(1);
		roleIdSet.add(roleId);
		Set<Long> userIdSet = PermRoleHelper.getEnableUserIds(roleIdSet);

		return new ArrayList<>(userIdSet);
	}

	/**
	 * 根据角色获取用户ID
	 *
	 * @param roleIds
	 * @return
	 */
	public static List<Long> getUserByRole(List<String> roleIds) {
		// Duplicate role ids collapse in the set before the lookup, so each user appears once
		// however many of the given roles they hold.
		Set<Long> userIdSet = PermRoleHelper.getEnableUserIds(new HashSet<>(roleIds));
		return new ArrayList<>(userIdSet);
	}

	/**
	 * 按RoleIds计算受影响的UserId
	 *
	 * @param roleIds
	 * @return
	 */
	public static List<Long> getInfluencedUserByRole(List<String> roleIds) {
		// A null or empty list returns a fresh empty list without touching the database.
		if (CollectionUtils.isEmpty(roleIds)) {
			return new ArrayList<>(10);
		}
		
		Set<String> roleIdSet = new HashSet<>(roleIds);
		Set<Long> users = PermRoleHelper.getUserIds(roleIdSet);
		// Adds users reached through business roles built on these roles to the users holding the
		// roles directly; the set merge means a user found both ways is listed once.
		Set<Long> bizUsers = PermRoleHelper.getBusiRoleUserIdsByCommRoleIds(roleIdSet);
		bizUsers.addAll(users);
	
		return new ArrayList<>(bizUsers);
	}

	/**
	 * Description: 根据业务角色获取用户ID 公式: Parameters: [roleID]
	 *
	 */
	@Deprecated
	public static List<Long> getUserByBizRole(String bizRoleId) {
		// Long.valueOf throws NumberFormatException when the id is not numeric.
		return BizRoleService.getUsersByBizRoleID(Long.valueOf(bizRoleId));
	}

	/**
	 * 取得业务角色（含其关联的通用角色）授权的应用与实体
	 *
	 * @param bizRoleId
	 * @return Map{应用ID=[实体标识]}
	 */
	public static Map<String, List<String>> getAppEntityByBizRole(Long bizRoleId) {
		// The UNION joins the permissions of the common roles linked to the business role with the
		// business role's own permissions and removes identical (app, entity) pairs; the numeric
		// id is appended straight into the SQL text.
		String sql = new StringBuilder()
				.append("select rpd.fbizappid as bizappid, rpd.fentitytypeid as entitytypeid ")
				.append("from t_perm_bizrolecomrole brcr ")
				.append("inner join t_perm_rolepermdetial rpd on rpd.froleid = brcr.froleid ")
				.append("where brcr.fid = ").append(bizRoleId)
				.append(" union ")
				.append("select brp.fbizappid as bizappid, brp.fentitytypeid as entitytypeid ")
				.append("from t_perm_bizroleperm brp where fid = ").append(bizRoleId).toString();

		return DB.query(DBRoute.permission, sql, new ResultSetHandler<Map<String, List<String>>>() {

			@Override
			public Map<String, List<String>> handle(ResultSet rs) throws Exception {
				Map<String, List<String>> bizAppEntity = new HashMap<>(16);

				while (rs.next()) {

					String appId = rs.getString("bizappid");
					String entityId = rs.getString("entitytypeid");

					// Groups entity ids under their application id; since the UNION already
					// dropped repeated pairs, each list holds each entity once per app.
					bizAppEntity.computeIfAbsent(appId, k -> new ArrayList<>(10)).add(entityId);
				}
				return bizAppEntity;
			}
		});
	}

	/**
	 * Description: 在指定的map中，判断给定的实体，是否有指定的功能权限 公式: Parameters: [formID, permItemID, hasPermMap]
	 *
	 */
	@Deprecated
	public static boolean hasPermInSpecificMap(String entityNum, String permItemId,
											   Map<String, Map<String, Set<String>>> hasPermMap,
											   Map<String, String> checkPermEntityAppMap) {
		// The application to check comes from the caller's entity-to-app map; an entity missing
		// there gives a null app key for the lookups below.
		String appIdForCheckPerm = checkPermEntityAppMap.get(entityNum);
		Set<String> bindPermItems = EntityMetadataCache.getPermissionItems(entityNum);
		// The binding check runs before any look at hasPermMap, so an item the entity does not
		// bind is granted even when hasPermMap is null or empty.
		if (!bindPermItems.contains(permItemId)) {
			// 如果当前没有绑定指定的功能权限项，默认都有权限
			return true;
		}

		// From here every level (app, entity, permission items) must exist and be non-empty; any
		// missing level denies the permission.
		if ((hasPermMap == null) || (hasPermMap.size() == 0)) {
			return false;
		}

		Map<String, Set<String>> entityPermMap = hasPermMap.get(appIdForCheckPerm);
		if ((entityPermMap == null) || (entityPermMap.size() == 0)) {
			return false;
		}

		Set<String> permItemIds = entityPermMap.get(entityNum);
		if ((permItemIds == null) || (permItemIds.size() == 0)) {
			return false;
		}

		if (permItemIds.contains(permItemId)) {
			// 给定表单中给定权限项，和给定的权限映射中，权限重叠的项，有给定的权限项，则认为有权限
			return true;
		}

		return false;
	}

	/*
	 * 根据表单编号，获取对应的实体标识
	 */
	public static String getEntityNumByFormNum(String formNum) {

		String entityNum = null;

		try {
			// Any failure while reading the form configuration is logged and reported as a null
			// entity number rather than rethrown.
			entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
		} catch (Exception e) {
			logger.error(String.format("获取表单 %s 对应的实体标识时出错", formNum), e);
			return null;
		}

		// A form whose entity type id is the literal "empty" is treated as its own entity, so the
		// form number itself is returned.
		if ((entityNum != null) && entityNum.equals("empty")) {
			// 如果实体是empty，则直接使用当前的formNum
			entityNum = formNum;
		}

		return entityNum;
	}

	/*
	 * 根据表单编号，获取对应的实体标识的信息，并以Map<form number,entity number>的形式返回
	 */
	public static Map<String, String> getEntityNumsByFormNums(List<String> pFormNums) {

		Map<String, String> results = new HashMap<>(16);

		// One cached load resolves all form numbers at once, mapping each bos_formmeta number to
		// the number of its basedatafield.
		Map<Object, DynamicObject> allFormMeta =
				BusinessDataServiceHelper.loadFromCache("bos_formmeta", "number, basedatafield",
						new QFilter[] { new QFilter("number", "in", pFormNums) });

		for (DynamicObject dObj : allFormMeta.values()) {

			if (dObj == null) {
				continue;
			}

			// Rows without a form number or without a linked entity are skipped here and fall
			// through to the single-form lookup below.
			String formNum = dObj.getString("number");

			if (StringUtils.isEmpty(formNum)) {
				continue;
			}

			DynamicObject entObj = dObj.getDynamicObject("basedatafield");
			if (entObj == null) {
				continue;
			}

			String entNum = entObj.getString("number");

			if (StringUtils.isEmpty(entNum)) {
				continue;
			}

			results.put(formNum, entNum);
		}

		// This mutates the caller's list: resolved numbers are removed, leaving only the numbers
		// still to be resolved one by one.
		pFormNums.removeAll(results.keySet());

		if (!CollectionUtils.isEmpty(pFormNums)) {
			// Example: input [a, b] with only a found in bos_formmeta leaves [b] in the list, and
			// b is resolved through getEntityNumByFormNum; a failed lookup stores null as the
			// value.
			for (String pFormNum : pFormNums) {
				String entityNum = getEntityNumByFormNum(pFormNum);
				results.put(pFormNum, entityNum);
			}
		}

		return results;
	}

	/**
	 * 用户是否为超级用户 <br>
	 *
	 * @return {boolean} <br>
	 *         true：是超级用户 <br>
	 *         false：不是超级用户
	 */
	public static boolean isSuperUser(long userId) {

		return SuperUserCache.isSuperUser(userId);
	}

	public static List<String> getFormNumFromMenuMeta(List<AppMenuInfo> menuList) {

		// Menus without a form id are skipped; the same form reached from several menus appears
		// several times.
		List<String> allMenuFormNums = new ArrayList<>(100);
		for (AppMenuInfo appMenuInfo : menuList) {
			String formNum = appMenuInfo.getFormId();

			if (StringUtils.isEmpty(formNum)) {
				continue;
			}

			allMenuFormNums.add(formNum);
		}
		return allMenuFormNums;
	}

	/**
	 * 根据加载到的菜单表单编号，查询对应的实体号，然后筛选所有绑定过功能权限的实体返回
	 *
	 * @param allMenuFormNums 已经加载的表单编号列表
	 * @return 绑定过功能权限的实体编号列表
	 */
	public static List<String> getHasBindPermFormNums(List<String> allMenuFormNums) {
		// Passes a null map, so no permission items are collected.
		return getHasBindPermFormNums(allMenuFormNums, null);
	}

	public static List<String> getHasBindPermFormNums(List<String> allMenuFormNums,
			Map<String, Set<String>> entityPermItemMap) {
		// A null or empty input yields an empty list before any lookup.
		List<String> numList = new ArrayList<>(10);

		if ((allMenuFormNums == null) || (allMenuFormNums.size() == 0)) {
			return numList;
		}

		// Non-blank numbers are copied into a new list because getEntityNumsByFormNums removes
		// entries from the list it receives, which leaves the caller's list untouched.
		List<String> formNums = new ArrayList<>(10);

		for (int i = 0; i < allMenuFormNums.size(); i++) {

			String formNum = allMenuFormNums.get(i);
			if (!StringUtils.isEmpty(formNum)) {
				formNums.add(formNum);
			}
		}

		Map<String, String> formNumEntityNumMap = getEntityNumsByFormNums(formNums);

		// Different forms can share an entity, so an entity may come up more than once here;
		// hasBindFuncPermFormNums collapses repeats through its set.
		for (String entityNum : formNumEntityNumMap.values()) {

			// Only entities whose control type turns on function permissions go on to the database
			// check.
			boolean isCtrlFunction = EntityMetadataCache.getPermissionControlType(entityNum).isControlFunction();

			if (isCtrlFunction) {
				numList.add(entityNum);
			}
		}

		return hasBindFuncPermFormNums(numList, entityPermItemMap);
	}

	public static List<String> hasBindFuncPermFormNums(List<String> entityNums) {
		return hasBindFuncPermFormNums(entityNums, null);
	}

	/**
	 * 根据实体编号，筛选出有设置过功能权限的实体编号
	 *
	 * @param entityNums 实体编号集
	 * @param entityPermItemMap 不为null时，收集各实体绑定的功能权限项
	 * @return 有设置过功能权限的实体编号
	 */
	public static List<String> hasBindFuncPermFormNums(List<String> entityNums,
			final Map<String, Set<String>> entityPermItemMap) {

		List<String> resultNumList = new ArrayList<>(10);

		if (CollectionUtils.isEmpty(entityNums)) {
			return resultNumList;
		}

		// A null map selects only the entity column; a supplied map also selects permission item
		// ids and is filled as a side effect.
		final boolean emptyMap = (entityPermItemMap == null);

		StringBuilder sb = new StringBuilder();
		sb.append("select distinct FENTITYTYPEID ");

		if (!emptyMap) {
			sb.append(", FPERMITEMID ");
		}

		sb.append(" from t_perm_functionperm ");
		sb.append(" where FENTITYTYPEID in (");

		int size = entityNums.size();

		// Writes one bind placeholder per entity, for example three entities give "?,?,?",
		// matching entityNums.toArray() in order.
		for (int i = 0; i < size; i++) {
			sb.append('?');

			if (i != size - 1) {
				sb.append(',');
			}
		}

		sb.append(')');

		resultNumList = DB.query(DBRoute.permission, sb.toString(), entityNums.toArray(),
				new ResultSetHandler<List<String>>() {

					@Override
					public List<String> handle(ResultSet rs) throws Exception {

						Set<String> hasBindNumSet = new HashSet<>(1000);
						while (rs.next()) {
							String entityNum = rs.getString("FENTITYTYPEID");
							hasBindNumSet.add(entityNum);
							if (!emptyMap) {
								String permItemId = rs.getString("FPERMITEMID");
								// Each row adds its item to that entity's set in the caller's map,
								// creating the set on first sight of the entity.
								entityPermItemMap.computeIfAbsent(entityNum, k -> new HashSet<>()).add(permItemId);
							}
						}

						// The set drops repeated entity numbers from the DISTINCT pairs, so the
						// returned order is unspecified.
						return new ArrayList<>(hasBindNumSet);
					}
				});

		return resultNumList;
	}

	@Deprecated
	public static Map<String, String> getCheckPermEntityAppMap3(String curAppId, List<String> entityNums) {
		// Delegates with no original-app map, so the fallback below always asks BizAppServiceHelp
		// for each entity's application.
		return getCheckPermEntityAppMap3(curAppId, entityNums, null);
	}


	/**
	 * 取得指定实体，对应的所有检查权限的应用ID。
	 * 
	 * 
	 * @param curAppId
	 * @param entityNums
	 * @param entOriAppIdMap 原业务应用id
	 * @return
	 */
	public static Map<String, String> getCheckPermEntityAppMap3(String curAppId, List<String> entityNums,
			Map<String, String> entOriAppIdMap) {
		// Maps each entity to the application whose permissions govern it when the user works
		// inside curAppId.
		Map<String, String> result = new HashMap<>();

		// With no current app, or the "bos" app, each entity maps to the caller-supplied original
		// app when that map is non-empty; otherwise it maps to its form's app after translating it
		// through the extension-to-original relation, so an app missing from that relation yields
		// null.
		if (StringUtils.isEmpty(curAppId) || "bos".equals(curAppId)) {

			Map<String, String> tempResult = new HashMap<>(entityNums.size());

			Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel();

			for (String entityNum : entityNums) {

				if (null != entOriAppIdMap && 0 != entOriAppIdMap.size()) {
					tempResult.put(entityNum, entOriAppIdMap.get(entityNum));
				} else {
					String appId = null;
					appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
					appId = extAppOrgnlAppMap.get(appId);

					tempResult.put(entityNum, appId);
				}
			}

			return tempResult;
		}

		List<String> noPublishEntityNums = new ArrayList<>(10);

		// An unknown current application gives an empty map.
		AppInfo appInfo = AppMetadataCache.getAppInfo(curAppId);

		if (appInfo == null) {
			return result;
		}


		// Entities published in the current app are mapped to it first; the branches below decide
		// which remaining entities need a fallback app.
		Map<String, String> entPublishAppMap = getMapInfoFromPublishApp(curAppId, entityNums);
		result.putAll(entPublishAppMap);

		// In an app not open to all users, every entity not published there falls back to its
		// original app.
		if (!appInfo.isAllUserApp()) {
			// 如果应用，不是适用所有用户的，则检查哪些实体没有在该应用下发布
			for (String tempEntityNum : entityNums) {

				if (!entPublishAppMap.containsKey(tempEntityNum)) {
					noPublishEntityNums.add(tempEntityNum);
				}

			}
		}else {
			
			
			// In an all-user app, entities registered for it in perm_alluserappent keep the strict
			// publish check, while every other entity is attributed to the current app directly;
			// for example with registered list [x], an unpublished x falls back and any other
			// entity maps to the current app.
			Map<String, List<String>> checkPermAllUserAppEntMap = getCheckPermAllUserAppEntMap();
			
			String appId = appInfo.getId();
			
			List<String> entList = checkPermAllUserAppEntMap.get(appInfo.getId());
			
			for (String tempEntityNum : entityNums) {

				if(entList != null && entList.contains(tempEntityNum)) {
					
					if (!entPublishAppMap.containsKey(tempEntityNum)) {
						noPublishEntityNums.add(tempEntityNum);
					}
					
				}else {
					
					result.put(tempEntityNum, appId);
				}
				
			}
			
		}

		// 未在当前应用下发布的实体，取其原业务应用
		if (!noPublishEntityNums.isEmpty()) {

			// Fallback order: the caller's original-app map when non-empty, otherwise the form's
			// app mapped through the extension relation; an exception while finding the app is
			// logged and the entity is left out of the result.
			for (String entityNum : noPublishEntityNums) {
				String appId = null;

				if (null != entOriAppIdMap && 0 != entOriAppIdMap.size()) {
					appId = entOriAppIdMap.get(entityNum);
				} else {

					try {
						appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
					} catch (Exception e) {
						logger.error("当前实体" + entityNum + "获取应用ID出现异常", e);

						continue;
					}

					Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel();
					appId = extAppOrgnlAppMap.get(appId);
				}
				//都没取到应用ID，最后从灰度策略中取
				if(StringUtils.isEmpty(appId)){
					appId = getAppIdFromGrayInfo(entityNum);
				}
				result.put(entityNum, appId);
			}
		}

		return result;

	}

	/**
	 * Looks for the entity among the forms of the current user's gray-upgrade app groups and
	 * returns the id of the owning gray app, or null at any step that finds nothing.
	 */
	private static String getAppIdFromGrayInfo(String pEntityNum) {
		boolean isGrayUpgrade = PermGrayHelper.isGrayUpgrade();
		if(!isGrayUpgrade){
			return null;
		}
		String curUserId = String.valueOf(RequestContext.get().getCurrUserId());
		String accountId = RequestContext.get().getAccountId();
		// 取得当前用户在灰度升级中的应用分组
		Map<String, String> appNumAndGroupMap = GrayStrategy.getUserAppGroup(curUserId, accountId);
		if (CollectionUtils.isEmpty(appNumAndGroupMap)) {
			return null;
		}

		// Several apps can share a group, so the groups are deduplicated before their form lists
		// are loaded.
		Set<String> valueSet = new HashSet<String>(8);
		for (String appGroup : appNumAndGroupMap.values()) {
			valueSet.add(appGroup);
        }
		// 遍历所有应用分组包含的表单实体，是否有编号相同的
		String grayAppNum = null;
		// The first form config whose entity matches and whose app number is non-empty wins; the
		// outer loop stops as soon as one is found.
		for (String appGroup : valueSet) {
			List<FormConfig> formConfigs = PermGrayHelper.loadGrayFormConfigList(appGroup);
			if (CollectionUtils.isEmpty(formConfigs)) {
				continue;
			}
			for (FormConfig fc : formConfigs) {
				String entityNum = fc.getEntityTypeId();
				String tempAppNum = fc.getBizAppNumber();
				if (pEntityNum.equals(entityNum) && StringUtils.isNotEmpty(tempAppNum)) {
					grayAppNum = tempAppNum;
					break;
				}
			}
			if(StringUtils.isNotEmpty(grayAppNum)){
				break;
			}
		}
		if(StringUtils.isEmpty(grayAppNum)){
			return null;
		}
		// The app number found above is turned into an id through the list of gray app infos.
		List<AppInfo> loadGrayAppInfoList = PermGrayHelper.loadGrayAppInfoList();
		AppInfo appInfo = PermGrayHelper.findGrayAppInfoByNum(grayAppNum, loadGrayAppInfoList);
		if(appInfo == null){
			return null;
		}
		return appInfo.getId();
	}

	/**
	 * 
	 * 取得指定实体，对应的所有检查权限的应用ID。
	 * 
	 * 
	 * @param curAppId
	 * @param entityNums
	 * @return
	 */
	@Deprecated
	public static Map<String, String> getCheckPermEntityAppMap(String curAppId, List<String> entityNums) {
		// Delegates with no original-app map.
		return getCheckPermEntityAppMap(curAppId, entityNums, null);
	}

	/**
	 *
	 * 取得指定实体，对应的所有检查权限的应用ID。
	 *
	 *
	 * @param curAppId
	 * @param entityNums
	 * @param entOriAppIdMap 原业务应用id
	 * @return
	 *
	 */
	public static Map<String, String> getCheckPermEntityAppMap(String curAppId, List<String> entityNums,
			Map<String, String> entOriAppIdMap) {

		// The no-app or "bos" branch is the same as in getCheckPermEntityAppMap3.
		if (StringUtils.isEmpty(curAppId) || "bos".equals(curAppId)) {

			Map<String, String> tempResult = new HashMap<>(entityNums.size());

			Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel();

			for (String entityNum : entityNums) {

				String appId = null;
				if (null != entOriAppIdMap && 0 != entOriAppIdMap.size()) {
					appId = entOriAppIdMap.get(entityNum);
					tempResult.put(entityNum, appId);
				} else {
					appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
					appId = extAppOrgnlAppMap.get(appId);
					tempResult.put(entityNum, appId);
				}

			}

			return tempResult;
		}

		List<String> noPublishEntityNums = new ArrayList<>(10);

		// Starts from the entities published in the current app; unlike getCheckPermEntityAppMap3,
		// a null app info does not return early but takes the menu route below.
		Map<String, String> result = getMapInfoFromPublishApp(curAppId, entityNums);

		AppInfo appInfo = AppMetadataCache.getAppInfo(curAppId);

		// For an unknown or all-user app, an unpublished entity still counts as belonging to the
		// current app if one of the app's menus opens a form backed by that entity.
		if ((appInfo == null) || appInfo.isAllUserApp()) {
			// 查出当前应用的菜单
			List<AppMenuInfo> appMenus = AppMetadataCache.getAppMenusInfoByAppId(curAppId);

			List<String> formNumsFromMenu = new ArrayList<>(8);

			for (AppMenuInfo appMenu : appMenus) {

				String formNumFromMenu = appMenu.getFormId();

				if (StringUtils.isEmpty(formNumFromMenu)) {
					continue;
				}

				formNumsFromMenu.add(formNumFromMenu);
			}

			// Resolves all menu forms to entities in one batch instead of per menu; the list
			// passed in is local, so its mutation by getEntityNumsByFormNums does not matter here.
			Map<String, String> formNumAndEntNumMap = getEntityNumsByFormNums(formNumsFromMenu);

			for (String tempEntityNum : entityNums) {

				if (!result.containsKey(tempEntityNum)) {

					boolean ifFound = false;

					// 找出出现过一次的菜单即可
					for (AppMenuInfo appMenu : appMenus) {

						String formNumFromMenu = appMenu.getFormId();

						if (StringUtils.isEmpty(formNumFromMenu)) {
							continue;
						}

						String entityNumFromFormId = formNumAndEntNumMap.get(formNumFromMenu);

						if (StringUtils.isEmpty(entityNumFromFormId)) {
							continue;
						}

						if (tempEntityNum.equals(entityNumFromFormId)) {
							ifFound = true;
							break;
						}
					}

					if (ifFound) {
						result.put(tempEntityNum, curAppId);
					} else {
						noPublishEntityNums.add(tempEntityNum);
					}
				}
			}
		} else {
			// 如果应用，不是适用所有用户的，则检查哪些实体没有在该应用下发布
			for (String tempEntityNum : entityNums) {

				if (!result.containsKey(tempEntityNum)) {
					noPublishEntityNums.add(tempEntityNum);
				}
			}
		}

		// 未在当前应用下发布的实体，取其原业务应用
		if (!noPublishEntityNums.isEmpty()) {

			// The fallback matches getCheckPermEntityAppMap3 except that it never consults the
			// gray-upgrade strategy.
			for (String entityNum : noPublishEntityNums) {

				String appId = null;
				if (null != entOriAppIdMap && 0 != entOriAppIdMap.size()) {
					appId = entOriAppIdMap.get(entityNum);
				} else {
					try {
						appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
					} catch (Exception e) {
						logger.error("当前实体" + entityNum + "获取应用ID出现异常", e);

						continue;
					}

					Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel();

					appId = extAppOrgnlAppMap.get(appId);
				}

				result.put(entityNum, appId);
			}
		}

		return result;

	}

	public static Map<String, String> getCheckPermEntityAppMap2(String curAppId, List<String> entityNums) {
		return getCheckPermEntityAppMap2(curAppId, entityNums, null);

	}

	/**
	 *
	 * 取得指定实体，对应的所有检查权限的应用ID。
	 *
	 *
	 * @param curAppId 当前应用id
	 * @param entityNums
	 * @param entOriAppIdMap 原业务应用id
	 * @return
	 *
	 */
	public static Map<String, String> getCheckPermEntityAppMap2(String curAppId, List<String> entityNums, Map<String, String> entOriAppIdMap) {

		// The no-app or "bos" branch is the same as in the other two variants.
		if (StringUtils.isEmpty(curAppId) || "bos".equals(curAppId)) {

			Map<String, String> result = new HashMap<>(entityNums.size());

			Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel();

			for (String entityNum : entityNums) {
				String appId = null;
				if (null != entOriAppIdMap && 0 != entOriAppIdMap.size()) {
					appId = entOriAppIdMap.get(entityNum);
					result.put(entityNum, appId);
				} else {
					appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
					appId = extAppOrgnlAppMap.get(appId);
					result.put(entityNum, appId);
				}


			}

			return result;
		}

		List<String> noPublishEntityNums = new ArrayList<>();

		Map<String, String> result = getMapInfoFromPublishApp(curAppId, entityNums);

		AppInfo appInfo = AppMetadataCache.getAppInfo(curAppId);

		// Only publication counts here, with no all-user or menu handling; when the app is unknown
		// the fallback list stays empty, so unpublished entities are absent from the result.
		if ((appInfo != null) ) {
			for (String tempEntityNum : entityNums) {

				if (!result.containsKey(tempEntityNum)) {
					noPublishEntityNums.add(tempEntityNum);
				}
			}
		}

		// 未在当前应用下发布的实体，取其原业务应用
		if (!noPublishEntityNums.isEmpty()) {

			for (String entityNum : noPublishEntityNums) {

				String appId = null;
				if (null != entOriAppIdMap && 0 != entOriAppIdMap.size()) {
					appId = entOriAppIdMap.get(entityNum);
				} else {
					try {
						appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
					} catch (Exception e) {
						logger.error("当前实体" + entityNum + "获取应用ID出现异常", e);

						continue;
					}

					Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel();

					appId = extAppOrgnlAppMap.get(appId);
				}

				result.put(entityNum, appId);
			}
		}

		return result;

	}

	@Deprecated
	public static Map<String, String> getExtAppAndOrgnlAppRel() {
		return AppHelper.getExtAppAndOrgnlAppRel(null);
	}

	@Deprecated
	public static Map<String, String> getExtAppAndOrgnlAppRel(String appId) {
		return AppHelper.getExtAppAndOrgnlAppRel(appId);
	}

	/**
	 * Description:根据指定运行时的appId,查找对应的所有相关appId，即如果传入的appId是主应用,则返回主应用及其对应的扩展应用；如果传入的appId是扩展应用，则返回其主应用及原主应用对应的扩展应用
	 * <br>
	 * Parameters: []
	 *
	 */
	public static List<String> getExtAppByAppId(List<String> appIds) {

		List<String> result = new ArrayList<>(10);

		// A null or empty list leaves the filter null, so every application is loaded and every id
		// returned.
		QFilter[] qFilters = null;

		if (!CollectionUtils.isEmpty(appIds)) {
			// Matches apps whose own id or whose masterid is in the list, which returns both the
			// given apps and the apps recorded against them as master.
			qFilters = new QFilter[] { new QFilter("id", "in", appIds).or("masterid", "in", appIds) };
		}

		Map<Object, DynamicObject> appInfoMap =
				BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id, masterid", qFilters);

		for (DynamicObject dObj : appInfoMap.values()) {

			String id = dObj.getString("id");

			result.add(id);
		}

		return result;
	}

	/**
	 *
	 * 从实体中取得当前应用发布的情况，此步骤将取得发布过的实体，以及对应的应用
	 *
	 * @param appId
	 * @param entityNums
	 * @return
	 *
	 */
	public static Map<String, String> getMapInfoFromPublishApp(String appId, List<String> entityNums) {

		Map<String, String> result = new HashMap<>(16);

		for (String entityNum : entityNums) {

			// Entities with no control type or no publish list are skipped, so the result only
			// holds entities published in appId, each mapped to appId.
			PermissionControlType pct = EntityMetadataCache.getPermissionControlType(entityNum);
			if (pct == null) {
				continue;
			}

			List<String> publishApps = pct.getPublishApps();
			if ((publishApps == null) || (publishApps.size() == 0)) {
				continue;
			}

			if (publishApps.contains(appId)) {
				result.put(entityNum, appId);
			}
		}

		return result;
	}

	public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrg(Long userId) {
		// Delegates without an app restriction.
		return getUserPermWithNoOrg(userId, null);
	}

	public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrg(Long userId, String pAppId) {
		return getUserPermWithNoOrg(userId, pAppId, null);
	}

	public static UserPermResult getUserPermInfo(Long userId) {
		// Delegates without an app restriction.
		return getUserPermInfo(userId, null);
	}

	public static UserPermResult getUserPermInfo(Long userId, String pAppId) {
		return getUserPermInfo(userId, pAppId, null);
	}

	/**
	 * 查询用户权限相关信息,包括了用户拥有的实体和功能权限，以及权限剩余有效期（秒为单位）
	 *
	 * @param userId 用户ID
	 * @param pAppId 应用ID
	 * @param formNumEntityNumMap 表单编号与实体编号映射，用于限定实体范围
	 * @return 用户权限相关信息
	 * <li>1.userPermInfoMap  = Map{appId={<实体标识,{功能权限项ID-1, 功能权限项ID-2, ..., 功能权限项ID-N}>}
	 * <li>2.remainExpireTime = 用户所对应的角色以及业务角色所有的有效期当中，距离当前时间最近的时间点的剩余时间（秒为单位）
	 */
	public static UserPermResult getUserPermInfo(Long userId, String pAppId, Map<String, String> formNumEntityNumMap) {
		// Combines the user's permission map with the number of seconds until the nearest future
		// start or end of any enabled role or business-role assignment.
		UserPermResult upr = new UserPermResult();
		Map<String, Map<String, Set<String>>> userPermInfoMap = getUserPermWithNoOrg(userId, pAppId, formNumEntityNumMap);
		upr.setUserPermInfoMap(userPermInfoMap);

		/*1-查询角色权限相关有效期*/
		StringBuilder sbQueryCommonRoleClosestTimeSql = new StringBuilder()
				.append(" select ur.fstarttime, ur.fendtime ")
				.append(" from t_perm_userrole ur ")
				.append(" inner join t_perm_role r on (ur.froleid = r.fid and r.fenable = '1') ")
				.append(" where ur.fuserid = ? ");

		DataSet queryComRoleClosestTimeDS =
				DB.queryDataSet("queryComRoleClosestTimeDS",
						DBRoute.permission,
						sbQueryCommonRoleClosestTimeSql.toString(),
						new Object[] {userId});

		// Starts from the far-future sentinel of getDefaultEndTime; each boundary strictly later
		// than now and earlier than the current pick replaces it, for example at 10:00 an
		// assignment ending at 12:00 and another starting at 11:00 leave 11:00.
		Date closestTime = getDefaultEndTime();
		Date now = new Date();
		while (queryComRoleClosestTimeDS.hasNext()) {
			Row row = queryComRoleClosestTimeDS.next();

			Date startTime = row.getDate("fstarttime");
			Date endTime = row.getDate("fendtime");

			if (endTime != null) {
				if (endTime.before(closestTime) && endTime.after(now)) {
					// 取早于当前最近时间点，并且晚于当前时间的值
					closestTime = endTime;
				}
			}

			// A future start time also counts, so a cache built now expires when a pending
			// assignment becomes active.
			if (startTime != null) {
				if (startTime.before(closestTime) && startTime.after(now)) {
					// 取早于当前最近时间点，并且晚于当前时间的值
					closestTime = startTime;
				}
			}
		}
		queryComRoleClosestTimeDS.close();


		/*2-查询业务角色权限相关有效期*/
		StringBuilder sbQueryBizRoleClosestTimeSql = new StringBuilder()
				.append(" select ubr.fstarttime, ubr.fendtime ")
				.append(" from t_perm_userbizrole ubr ")
				.append(" inner join t_perm_bizrole br on (ubr.fbizroleid = br.fid and br.fenable = '1') ")
				.append(" where ubr.fuserid = ? ");
		DataSet queryBizRoleClosestTimeDS =
				DB.queryDataSet("queryBizRoleClosestTimeDS",
						DBRoute.permission,
						sbQueryBizRoleClosestTimeSql.toString(),
						new Object[] {userId});
		// Business-role assignments keep narrowing the same closestTime, so the result is the
		// earliest boundary across both kinds.
		while (queryBizRoleClosestTimeDS.hasNext()) {
			Row row = queryBizRoleClosestTimeDS.next();

			Date startTime = row.getDate("fstarttime");
			Date endTime = row.getDate("fendtime");

			if (endTime != null) {
				if (endTime.before(closestTime) && endTime.after(now)) {
					// 取早于当前最近时间点，并且晚于当前时间的值
					closestTime = endTime;
				}
			}

			if (startTime != null) {
				if (startTime.before(closestTime) && startTime.after(now)) {
					// 取早于当前最近时间点，并且晚于当前时间的值
					closestTime = startTime;
				}
			}
		}
		queryBizRoleClosestTimeDS.close();

		// 3- 计算剩余过期时间
		if (closestTime.getYear() != 1099) {
			// 表示用户权限中配置了有效期

			// 计算最近缓存过期时间
			int remainExpireTime = calcRemainExpireTime(new Date(), closestTime);

			upr.setRemainExpireTime(remainExpireTime);
		}

		return upr;
	}

	/**
	 * 获取指定用户拥有（不考虑组织）的实体权限项
	 *
	 * @param userId              要查询的用户
	 * @param pAppId              应用ID
	 * @param formNumEntityNumMap 表单编号与实体编号映射，用于限定实体范围
	 *
	 * @return 用户权限: Map{appId={<实体标识,{功能权限项ID-1, 功能权限项ID-2, ..., 功能权限项ID-N}>}
	 */
	public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrg(Long userId, String pAppId, Map<String, String> formNumEntityNumMap) {
		Map<String, Map<String, Set<String>>> appEntityPermMap = new HashMap<>(16);

		// An in-memory one-column DataSet of the allowed entity numbers, used as a hash table to
		// restrict the direct grants to those entities.
		Algo algo = Algo.create(PermCommonUtil.class.getName() + ".getUserPermWithNoOrg_entityNumHs");
		RowMeta rowMeta = new RowMeta(new String[] {"ht_entNum"}, new DataType[] {DataType.StringType});
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
		DataSet entityNumDs = null;

		String sqlIn_EntNum = null;
		List<Object> entNumParams = new ArrayList<>(16);

		// Builds the IN list text and its parameters together; two entities give "( ?, ?,", and
		// the last comma is then replaced to give "( ?, ?)", with entNumParams holding the same
		// two values in order.
		if (formNumEntityNumMap != null && !formNumEntityNumMap.isEmpty()) {

			StringBuilder sb = new StringBuilder("(");

			for (String entityNum : formNumEntityNumMap.values()) {
				sb.append(" ?,");
				entNumParams.add(entityNum);

				builder.append(new Object[] {entityNum});
			}

			sb.setCharAt(sb.lastIndexOf(","), ')');

			sqlIn_EntNum = sb.toString();
		}

		// The DataSet is built only when a restriction exists, since only then is it joined below.
		if(StringUtils.isNotEmpty(sqlIn_EntNum)){
			entityNumDs = builder.build();
		}


		// In single-business-role mode none of the queries below run; the prepared DataSet is
		// closed first because it will not be used.
		if (PermCommonUtil.isEnableSingleBizRole()) {
			closeDataSet(entityNumDs);
			return getUserPermWithNoOrgBySingleBizRole(userId, pAppId, sqlIn_EntNum, entNumParams);
		}

		String algoKeyPrefix = PermCommonUtil.class.getName() + ".getUserPermWithNoOrg";
		DataSet userPermDS = null;
		DataSet appEntRelDS1 = null;
		DataSet appEntRelDS2 = null;
		DataSet appEntRelDS3 = null;
		DataSet userRolePermDS = null;
		DataSet disfuncPermDS = null;
		try {
			// 1-获取用户直分配的权限（Direct Assign)
			StringBuilder sbUserPermSql = new StringBuilder()
					.append(" SELECT DISTINCT fbizappid upd_appid, fentitytypeid upd_entnum, fpermitemid upd_permitemid")
					.append(" FROM t_perm_userpermdetail WHERE fuserid = ? and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid > ' ' and fdimid > 0 ");

			userPermDS = DB.queryDataSet(algoKeyPrefix + ".userPermDS", DBRoute.permission, sbUserPermSql.toString(), new Object[] {userId});

			if (StringUtils.isNotEmpty(sqlIn_EntNum)) {

				// Hash-joining against the allowed entity numbers keeps only direct grants on
				// those entities while keeping the original columns.
				userPermDS =
						userPermDS.hashJoin(entityNumDs.toHashTable("ht_entNum"), PROP_UPD_ENTNUM).selectLeftFields(new String[] {"upd_appid", PROP_UPD_ENTNUM, "upd_permitemid"}).finish();
			}

			if (StringUtils.isNotEmpty(pAppId)) {
				// 查询应用下的实体，并与权限结果关联
				appEntRelDS1 = queryAppEntNums(pAppId);
				appEntRelDS2 = appEntRelDS1.copy();
				appEntRelDS3 = appEntRelDS1.copy();

				// A LEFT join keeps every permission row and the select keeps only the left
				// columns, so the app, entity and item values read below stay the same.
				userPermDS = userPermDS.join(appEntRelDS1, JoinType.LEFT).on(PROP_UPD_ENTNUM, PROP_ENT_NUM)
									   .select(new String[] {"upd_appid", PROP_UPD_ENTNUM, "upd_permitemid"},
											   new String[] {PROP_ENT_ID, PROP_ENT_NUM}).finish();
			}

			// 处理用户直分配的权限
			while (userPermDS.hasNext()) {
				Row row = userPermDS.next();

				String appId = row.getString("upd_appid");
				String entityNum = row.getString(PROP_UPD_ENTNUM);
				String permItemId = row.getString("upd_permitemid");

				if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(permItemId)) {
					continue;
				}

				// Builds app to entity to item set; the set drops an item granted twice.
				appEntityPermMap.computeIfAbsent(appId, k -> new HashMap<>(16)).computeIfAbsent(entityNum, k -> new HashSet<>()).add(permItemId);

			}

			// 2-获取用户角色权限（Role Assign)
			String sqlPart = "";
			// With the validity-time parameter on, a role assignment counts only when now lies
			// within its start and end, where a null start or end is treated as open.
			boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
			if (enableValidateTime) {
				sqlPart = " and (now() between ur.fstarttime and ur.fendtime or (ur.fstarttime is null and  ur.fendtime is null) or  (now() >= ur.fstarttime and ur.fendtime is null) or (ur.fstarttime is null and now() <=  ur.fendtime ))";
			}

			// Reaches role permissions only through roles assigned to the user and enabled; the
			// same IN text restricts the entity when a restriction was given.
			StringBuilder sbUserRoleSql =
					new StringBuilder().append(
										"SELECT distinct rpd.fbizappid rpd_appid, rpd.fentitytypeid rpd_entnum, rpd.fpermitemid rpd_permitemid")
									   .append(" FROM t_perm_roleperm rp ")
									   .append(" INNER JOIN t_perm_rolepermdetial rpd ON rp.fid = rpd.fid ")
									   .append(" INNER JOIN (")
									   .append("   SELECT DISTINCT ur.froleid FROM T_PERM_USERROLE ur ").append(
							"     INNER JOIN T_PERM_ROLE r ON r.fid = ur.FROLEID ").append(
							"   WHERE ur.fuserid = ? AND r.fenable = '1' ").append(sqlPart)
									   .append(" ) urr on (urr.froleid = rp.froleid) ")
									   .append(" INNER JOIN t_perm_role r ON r.fid = urr.froleid ")
									   .append(" WHERE r.fenable = '1' ");

			if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
				sbUserRoleSql.append(" and rpd.fentitytypeid in ").append(sqlIn_EntNum);
			}

			// concatParams puts userId first and the entity numbers after it, matching the order
			// of the placeholders in the SQL.
			userRolePermDS = DB.queryDataSet(algoKeyPrefix + ".userRolePermDS", DBRoute.permission, sbUserRoleSql.toString(), concatParams(userId, entNumParams));

			if (StringUtils.isNotEmpty(pAppId)) {
				userRolePermDS = userRolePermDS.join(appEntRelDS2, JoinType.LEFT).on(PROP_RPD_ENTNUM, PROP_ENT_NUM)
											   .select(new String[] {"rpd_appid", PROP_RPD_ENTNUM, "rpd_permitemid"},
													   new String[] {PROP_ENT_ID, PROP_ENT_NUM}).finish();
			}

			// 处理用户角色权限
			while (userRolePermDS.hasNext()) {
				while (userRolePermDS.hasNext()) {

					Row row = userRolePermDS.next();

					String appId = row.getString("rpd_appid");
					String entityNum = row.getString(PROP_RPD_ENTNUM);
					String permItemId = row.getString("rpd_permitemid");

					if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNum) || StringUtils
							.isEmpty(permItemId)) {
						continue;
					}

					appEntityPermMap.computeIfAbsent(appId, k -> new HashMap<>(16))
									.computeIfAbsent(entityNum, k -> new HashSet<>()).add(permItemId);
				}
			}

			// 3 查询反功能权限信息，并剔除在反功能权限中的配置
			StringBuilder sbDisfuncPermSql = new StringBuilder()
					.append(
							"SELECT distinct dfp.fbizappid dfp_appid, dfp.fentitytypeid dfp_entnum, dfp.fpermitemid dfp_permitemid")
					.append(" FROM t_perm_disfunperm dfp ")
					.append(" WHERE dfp.fuserid = ? ");

			if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
				sbDisfuncPermSql.append(" and dfp.fentitytypeid in ").append(sqlIn_EntNum);
			}

			disfuncPermDS = DB.queryDataSet(algoKeyPrefix + ".disfuncPermDS", DBRoute.permission,
					sbDisfuncPermSql.toString(), concatParams(userId, entNumParams));

			if (StringUtils.isNotEmpty(pAppId)) {
				disfuncPermDS = disfuncPermDS.join(appEntRelDS3, JoinType.LEFT).on(PROP_DFP_ENTNUM, PROP_ENT_NUM)
						.select(new String[] {PROP_DFP_APPID, PROP_DFP_ENTNUM, PROP_DFP_PERMITEMID},
								new String[] {PROP_ENT_ID, PROP_ENT_NUM}).finish();
			}

			// Denied items are subtracted after both grant sources are merged, so a deny removes
			// an item whether it came from a direct grant or a role.
			while (disfuncPermDS.hasNext()) {
				Row row = disfuncPermDS.next();

				String appId = row.getString(PROP_DFP_APPID);
				String entityNum = row.getString(PROP_DFP_ENTNUM);
				String permItemId = row.getString(PROP_DFP_PERMITEMID);

				Map<String, Set<String>> formPermMap = appEntityPermMap.get(appId);

				if (formPermMap == null) {
					// 用户在该应用下没有任何权限
					continue;
				}

				Set<String> valueSet = formPermMap.get(entityNum);

				// Emptied item sets and app maps are removed, so callers never see an entity or
				// app with nothing left.
				if (valueSet != null) {
					valueSet.remove(permItemId);

					if (valueSet.size() == 0) {
						formPermMap.remove(entityNum);
					}
				}

				if (formPermMap.size() == 0) {
					appEntityPermMap.remove(appId);
				}
			}
			return appEntityPermMap;
		} finally {
			// Every DataSet is closed whether the method returns or throws; closeDataSet skips the
			// ones never created.
			if(entityNumDs != null){
				entityNumDs.close();
			}
			closeDataSet(userPermDS, appEntRelDS1, appEntRelDS2, appEntRelDS3, userRolePermDS, disfuncPermDS);
		}
	}

	public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrgBySingleBizRole(Long userId,
																							String pAppId,
																							String sqlIn_EntNum) {
		// Delegates with an empty parameter list.
		return getUserPermWithNoOrgBySingleBizRole(userId, pAppId, sqlIn_EntNum, new ArrayList<>(1));
	}

	/**
	 * Prepends one value to a list, for example userId 5 and [a, b] give [5, a, b], matching SQL
	 * whose first placeholder is the user or role id.
	 */
	private static Object[] concatParams(Object first, List<Object> others) {
		Object[] params = new Object[others.size() + 1];
		params[0] = first;
		for (int i = 0; i < others.size(); i++) {
			params[i + 1] = others.get(i);
		}
		return params;
	}

	private static Map<String, Map<String, Set<String>>> getUserPermWithNoOrgBySingleBizRole(Long userId,
																							 String pAppId,
																							 String sqlIn_EntNum,
																							 List<Object> entNumParams) {
		Map<String, Map<String, Set<String>>> resultMap = new HashMap<>(16);

		// Only the business role currently selected by the user is used; with none selected the
		// result is an empty map.
		String bizRoleId = UserBizRoleCache.getSelBizRole(userId);
		if (StringUtils.isEmpty(bizRoleId)) {
			return resultMap;
		}

		String algoKeyPrefix = PermCommonUtil.class.getName() + ".getUserPermWithNoOrgBySingleBizRole";

		DataSet bizRolePermDS = null;
		DataSet appEntRelDS1 = null;
		DataSet appEntRelDS2 = null;
		DataSet appEntRelDS3 = null;
		DataSet bizRoleComRolePermDS = null;
		DataSet disfuncPermDS = null;
		try {
			StringBuilder sql = new StringBuilder();

			// 1.业务角色权限
			sql.append(
							"SELECT a.fbizappid brp_appid, a.fentitytypeid brp_entnum, a.fpermitemid brp_permitemid FROM "
									+ "t_perm_bizroleperm a ")
					.append(" WHERE a.fid = ? ");

			if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
				sql.append(" AND a.fentitytypeid in ").append(sqlIn_EntNum);
			}

			// The selected role id is parsed with Long.valueOf, which throws for a non-numeric
			// value.
			bizRolePermDS =
					DB.queryDataSet(algoKeyPrefix + ".bizRolePermDS", DBRoute.permission, sql.toString(),
							concatParams(Long.valueOf(bizRoleId), entNumParams));

			if (StringUtils.isNotEmpty(pAppId)) {
				// 查询应用下的实体，并与权限结果关联
				appEntRelDS1 = queryAppEntNums(pAppId);
				appEntRelDS2 = appEntRelDS1.copy();
				appEntRelDS3 = appEntRelDS1.copy();

				bizRolePermDS =
						bizRolePermDS.join(appEntRelDS1, JoinType.LEFT).on(PROP_BRP_ENTNUM, PROP_ENT_NUM).select(
											 new String[] {"brp_appid", PROP_BRP_ENTNUM, "brp_permitemid"},
											 new String[] {PROP_ENT_ID, PROP_ENT_NUM}).finish();
			}

			while (bizRolePermDS.hasNext()) {
				Row row = bizRolePermDS.next();
				String appId = row.getString("brp_appid");
				String entNum = row.getString(PROP_BRP_ENTNUM);
				String permItemId = row.getString("brp_permitemid");

				// Rows are added without the blank-value check applied in getUserPermWithNoOrg.
				resultMap.computeIfAbsent(appId, k -> new HashMap<>(16)).computeIfAbsent(entNum, k -> new HashSet<>())
						.add(permItemId);
			}

			// 2.角色权限
			sql.setLength(0);

			// Permissions of the enabled common roles linked to the selected business role.
			sql.append(
							"select distinct d.fbizappid brcr_appid, d.fentitytypeid brcr_entnum, d.fpermitemid brcr_permitemid ")
					.append("from t_perm_bizrolecomrole a ").append("join t_perm_role b on a.froleid=b.fid ").append(
							"join t_perm_roleperm c on b.fid=c.froleid ").append(
							"join t_perm_rolepermdetial d on c.fid=d.fid ")
					.append("where a.fid = ? ")
					// 这里多加角色有效性判断
					.append("and b.fenable = '1' ");

			if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
				sql.append(" AND d.fentitytypeid in ").append(sqlIn_EntNum);
			}
			bizRoleComRolePermDS =
					DB.queryDataSet(algoKeyPrefix + ".bizRoleCommonPermDS", DBRoute.permission, sql.toString(),
							concatParams(Long.valueOf(bizRoleId), entNumParams));
			if (StringUtils.isNotEmpty(pAppId)) {
				bizRoleComRolePermDS =
						bizRoleComRolePermDS.join(appEntRelDS2, JoinType.LEFT).on(PROP_BRCR_ENTNUM, PROP_ENT_NUM)
											.select(
													new String[] {"brcr_appid", PROP_BRCR_ENTNUM, "brcr_permitemid"},
													new String[] {PROP_ENT_ID, PROP_ENT_NUM}).finish();
			}

			while (bizRoleComRolePermDS.hasNext()) {
				Row row = bizRoleComRolePermDS.next();
				String appId = row.getString("brcr_appid");
				String entNum = row.getString(PROP_BRCR_ENTNUM);
				String permItemId = row.getString("brcr_permitemid");

				resultMap.computeIfAbsent(appId, k -> new HashMap<>(16)).computeIfAbsent(entNum, k -> new HashSet<>())
						.add(permItemId);
			}

			// 3.反功能权限
			sql.setLength(0);

			// Items denied to the selected business role.
			sql.append("SELECT a.fbizappid dfp_appid, a.fentitytypeid dfp_entnum, a.fpermitemid dfp_permitemid ")
					.append(" FROM t_perm_bizroledisperm a ").append(" WHERE a.fid = ? ");

			if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
				sql.append(" AND a.fentitytypeid in ").append(sqlIn_EntNum);
			}

			disfuncPermDS =
					DB.queryDataSet(algoKeyPrefix + ".disfuncPermDS", DBRoute.permission, sql.toString(),
							concatParams(Long.valueOf(bizRoleId), entNumParams));
			if (StringUtils.isNotEmpty(pAppId)) {
				disfuncPermDS = disfuncPermDS.join(appEntRelDS3, JoinType.LEFT).on(PROP_DFP_ENTNUM, PROP_ENT_NUM)
											 .select(new String[] {PROP_DFP_APPID, PROP_DFP_ENTNUM, PROP_DFP_PERMITEMID},
													 new String[] {PROP_ENT_ID, PROP_ENT_NUM}).finish();
			}

			while (disfuncPermDS.hasNext()) {
				Row row = disfuncPermDS.next();
				String appId = row.getString(PROP_DFP_APPID);
				String entNum = row.getString(PROP_DFP_ENTNUM);
				String permItemId = row.getString(PROP_DFP_PERMITEMID);

				// Same subtraction and pruning as in getUserPermWithNoOrg, applied to the
				// business-role result.
				Map<String, Set<String>> formPermMap = resultMap.get(appId);
				if (formPermMap == null) {
					continue;
				}

				Set<String> valueSet = formPermMap.get(entNum);

				if (valueSet != null) {
					valueSet.remove(permItemId);

					if (valueSet.size() == 0) {
						formPermMap.remove(entNum);
					}
				}

				if (formPermMap.size() == 0) {
					resultMap.remove(appId);
				}
			}

		} finally {
			closeDataSet(bizRolePermDS, appEntRelDS1, appEntRelDS2, appEntRelDS3, bizRoleComRolePermDS, disfuncPermDS);
		}

		return resultMap;
	}

	private static DataSet queryAppEntNums(String pAppId) {
		// Lists the id and number of every entity related to the application through
		// t_meta_bizunitrelform, read from the meta route.
		StringBuilder sbAppEntRelSql = new StringBuilder()
				.append("SELECT ent.fid ent_id, ent.fnumber ent_num from t_meta_entitydesign ent ")
				.append(" INNER JOIN t_meta_bizunitrelform burf ON burf.fformid = ent.fid ")
				.append(" WHERE burf.fbizappid = ? ");

		return DB.queryDataSet(PermCommonUtil.class.getName() + ".queryAppEntNums",
				DBRoute.meta,
				sbAppEntRelSql.toString(),
				new Object[] {pAppId});
	}

	/**
	 * Description: 获取控制维度 公式: Parameters: [entnum]
	 *
	 */
	public static String getDimTypeByEntityNum(String entityNum) {

		// A blank dimension defaults to "bos_org"; getSuitableDimType then gives the dimension's
		// entity number at index 1, for example "DIM_NULL" gives "bos_org" and an unknown type
		// gives "".
		PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);

		String dimType = permControl.getDimension();

		if (StringUtils.isEmpty(dimType)) {
			dimType = "bos_org";
		}

		return getSuitableDimType(dimType)[1];
	}

	public static String getDimTypeNumByEntityNum(String entityNum) {

		PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);

		String dimType = permControl.getDimension();

		// Unlike getDimTypeByEntityNum, the dimension number is returned as configured, with
		// "DIM_ORG" only when it is blank.
		if (StringUtils.isEmpty(dimType)) {
			dimType = "DIM_ORG";
		}

		return dimType;
	}

	/**
	 * 判断给定的表单是否设置过功能权限
	 *
	 * @param formNum
	 * @return
	 */
	public static boolean hasBindingFunctionPerm(String formNum) {

		if (StringUtils.isEmpty(formNum)) {
			return false;
		}

		// Returns true only when the form is non-blank, its entity controls function permissions
		// and the entity binds at least one permission item.
		String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();

		PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);

		if (!permControl.isControlFunction()) {
			return false;
		}

		Set<String> permItemIDs = EntityMetadataCache.getPermissionItems(entityNum);
		if (CollectionUtils.isEmpty(permItemIDs)) {
			return false;
		}

		return true;
	}

	/**
	 * 判断给定表单的指定权限项是否设置过功能权限
	 *
	 * @param formNum
	 * @param permItemID
	 * @return
	 */
	public static boolean hasBindingFunctionPerm(String formNum, String permItemID) {

		if (StringUtils.isEmpty(formNum) || StringUtils.isEmpty(permItemID)) {
			return false;
		}

		// Same checks as the single-argument version, plus membership of the given item.
		String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();

		PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);

		if (!permControl.isControlFunction()) {
			return false;
		}

		Set<String> permItemIDs = EntityMetadataCache.getPermissionItems(entityNum);
		if (CollectionUtils.isEmpty(permItemIDs)) {
			return false;
		}

		return permItemIDs.contains(permItemID);
	}

	public static boolean isInSysCloud(String appId) {
		if (StringUtils.isEmpty(appId)) {
			return false;
		}

		AppInfo appInfo = null;
		// A failed application lookup is logged and treated as not in the system cloud.
		try {
			appInfo = AppMetadataCache.getAppInfo(appId);
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
		if (appInfo == null) {
			return false;
		}

		String cloudId = appInfo.getCloudId();

		// The app belongs only when its cloud id equals PermIdConst.CLOUDID_SYSSERV.
		if (PermIdConst.CLOUDID_SYSSERV.equals(cloudId)) {
			return true;
		}

		return false;
	}

	/**
	 * 判断应用是否属于人力云
	 *
	 * @param appId
	 * @return
	 */
	public static boolean inHrCloud(String appId) {
		if (StringUtils.isEmpty(appId)) {
			return false;
		}

		AppInfo appInfo = null;
		try {
			appInfo = AppMetadataCache.getAppInfo(appId);
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
		if (appInfo == null) {
			return false;
		}

		String cloudId = appInfo.getCloudId();

		// The one-element list makes this the same as an equality test against
		// PermIdConst.CLOUDID_HRSERV.
		List<String> cloudIds = new ArrayList<>(10);
		cloudIds.add(PermIdConst.CLOUDID_HRSERV);

		return cloudIds.contains(cloudId);
	}

	/**
	 * 获取免 [管理员] 权限检查的实体
	 *
	 * @return 实体列表
	 */
	public static List<String> getAdminPermExcludedEntities() {
		// Always a new empty list, so needCheckAdminPerm never excludes an entity through it.
		return new ArrayList<>(10);
	}

	/**
	 * Description: 取得指定实体需要检查的应用ID 公式: Parameters: [curAppId, entityNum]
	 *
	 */
	public static String getCheckPermAppId_old(String curAppId, String entityNum) {
		List<String> entityNums = new ArrayList<>(10);
		entityNums.add(entityNum);
		// Uses getCheckPermEntityAppMap, which takes the menu route for all-user apps and has no
		// gray fallback.
		Map<String, String> checkPermEntityAppMap = getCheckPermEntityAppMap(curAppId, entityNums);
		return checkPermEntityAppMap.get(entityNum);
	}

	/**
	 * <p>
	 * 根据实体，得到控制该实体权限的APPID.
	 * </p>
	 *
	 */
	public static String getCheckPermAppId(String curAppId, String entityNum) {

		List<String> entityNums = new ArrayList<>(10);
		entityNums.add(entityNum);
		// Goes through getCheckPermEntityAppMap3 without an original-app map; an entity it cannot
		// place gives null.
		Map<String, String> checkPermEntityAppMap = PermCommonUtil.getCheckPermEntityAppMap3(curAppId, entityNums);
		String checkPermAppId = checkPermEntityAppMap.get(entityNum);

		// An app that differs from the current one, including null, is logged at info level.
		if (!Objects.equals(curAppId, checkPermAppId)) {
			logger.info("PermCommonUtil.getCheckPermAppId()"+": curAppId:" + curAppId+", checkPermAppId:"+checkPermAppId);
		}

		return checkPermAppId;
	}

	/**
	 * Description: 计算当前应用下，实体编号对应的权限校验应用号。 公式: Parameters: [curAppId,
	 * entityNum]
	 *
	 */
	public static String getCheckPermAppId2(String curAppId, String entityNum) {
		List<String> entityNums = new ArrayList<>();
		entityNums.add(entityNum);
		// Goes through getCheckPermEntityAppMap2, which looks only at publication before falling
		// back.
		Map<String, String> checkPermEntityAppMap = getCheckPermEntityAppMap2(curAppId, entityNums);
		return checkPermEntityAppMap.get(entityNum);
	}

	/**
	 * Description: 字符串转换成列表 公式: Parameters: [str]
	 *
	 */
	public static List<String> str2List(String str) {

		List<String> list = new ArrayList<>();

		// Splits on commas and drops empty pieces, for example "a,,b," gives [a, b]; a null input
		// throws NullPointerException.
		String[] strArray = str.split(",");

		for (String s : strArray) {
			if ((s == null) || (s.length() <= 0)) {
				continue;
			}

			list.add(s);
		}

		return list;
	}

	/**
	 * Description: 转换列表为字串 公式:
	 *
	 */
	public static String list2Str(List<String> list) {

		// Null or empty input gives "", and otherwise the values are joined with commas, for
		// example [a, b] gives "a,b".
		if ((list == null) || list.isEmpty()) {
			return "";
		}

		StringBuilder sbStr = new StringBuilder();

		for (String s : list) {
			if (sbStr.length() > 0) {
				sbStr.append(',');
			}

			sbStr.append(s);
		}

		return sbStr.toString();
	}

	/**
	 * Description: 取得所有适用所有用户的应用 公式: Parameters: []
	 *
	 */
	public static List<String> getAllUserAppIds() {
		// Lists every runtime app flagged as open to all users.
		String sql =
				new StringBuilder("select t.fid appid from t_meta_appruntime t ").append("where t.falluserapp = '1' ")
																				 .toString();

		return DB.query(DBRoute.meta, sql, null, new ResultSetHandler<List<String>>() {

			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> list = new ArrayList<>(20);
				while (rs.next()) {
					String appId = rs.getString("appid");
					list.add(appId);
				}

				return list;
			}
		});
	}

	/**
	 *
	 * 取得维度的名称
	 *
	 *
	 * @param dimType
	 * @return
	 *
	 */
	public static String getDimTypeName(String dimType) {

		// The input is first normalised to a dimension number, so either a number or an entity
		// number works here.
		String[] suitableDimType = getSuitableDimType(dimType);

		dimType = suitableDimType[0];

		StringBuilder sql = new StringBuilder("select a.fname defname, b.fname name ").append("from t_perm_ctrltype a ")
																					   .append(
																							   "left join t_perm_ctrltype_l b on a.fid=b.fid ")
																					   .append(
																							   "where a.fnumber = ? and b.flocaleid = ? ");

		// The localised name is looked up for the language of the current request.
		Object[] params = { dimType, RequestContext.get().getLang() };

		return DB.query(DBRoute.permission, sql.toString(), params, new ResultSetHandler<String>() {
			@Override
			public String handle(ResultSet resultSet) throws Exception {

				// A blank localised name falls back to the default name, and a missing row gives
				// "".
				if (resultSet.next()) {
					String name = resultSet.getString("name");
					if (StringUtils.isEmpty(name)) {
						name = resultSet.getString("defname");
					}

					return name;
				}

				return "";
			}
		});

	}

	/**
	 * Returns [dimension number, dimension entity number, control-type id] for a dimension given
	 * either by its number or by its entity number.
	 */
	public static String[] getSuitableDimType(String dimType) {

		// Blank input and an unmatched dimension both give three empty strings.
		if (StringUtils.isEmpty(dimType)) {
			return new String[] { "", "", "" };
		}

		// "DIM_NULL" is mapped to the organisation dimension without a lookup, and the third
		// element here is "DIM_ORG" rather than an id.
		if (dimType.equals("DIM_NULL")) {
			return new String[] { "DIM_ORG", "bos_org", "DIM_ORG" };
		}

		// First treats the input as a control-type number.
		DynamicObject dObj = BusinessDataServiceHelper
				.loadSingleFromCache("perm_ctrltype", "bizobjectid.id,id", new QFilter[] {
						new QFilter("number", "=", dimType) });
		if (dObj != null) {
			String dimTypeEntNum = dObj.getString("bizobjectid.id");
			String id = dObj.getString("id");
			return new String[] { dimType, dimTypeEntNum, id };
		}

		// Otherwise treats it as the entity number of the control type's business object.
		dObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "number,id", new QFilter[] {
				new QFilter("bizobjectid", "=", dimType) });

		if (dObj != null) {
			String newDimType = dObj.getString("number");
			String id = dObj.getString("id");
			return new String[] { newDimType, dimType, id };
		}

		return new String[] { "", "", "" };
	}

	/**
	 *
	 * 判断某实体是否需要维度控制
	 *
	 *
	 * @param entityNum 实体编号
	 * @return
	 *
	 */
	public static boolean needDimControl(String entityNum) {

		// True only when the entity exists, controls function permissions, has a dimension other
		// than "DIM_NULL" and has a field to control by.
		if (StringUtils.isEmpty(entityNum)) {
			return false;
		}

		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);

		if (dataEntityType == null) {
			return false;
		}

		PermissionControlType permissionControlType = dataEntityType.getPermissionControlType();

		boolean controlFunction = permissionControlType.isControlFunction();

		if (!controlFunction) {
			return false;
		}

		String dimension = permissionControlType.getDimension();

		if ("DIM_NULL".equals(dimension)) {
			return false;
		}

		// The organisation dimension is satisfied by either a configured dimension field or the
		// entity's main organisation; any other dimension needs the configured field.
		if ("DIM_ORG".equals(dimension)) {

			String dataDimensionField = permissionControlType.getDataDimensionField();
			String mainOrg = dataEntityType.getMainOrg();

			if (StringUtils.isEmpty(dataDimensionField) && StringUtils.isEmpty(mainOrg)) {
				return false;
			}

		} else {

			String dataDimensionField = permissionControlType.getDataDimensionField();

			if (StringUtils.isEmpty(dataDimensionField)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 判断主控制维度使用哪个机构视图方案
	 *
	 * @param entityNum
	 * @return
	 */
	public static String getPermOrgViewScheme(String entityNum) {
			
		// Uses the main (first) control field.
		return getPermOrgViewScheme(entityNum, SEQ_FIRST_PERMCTRLFIELD);
	}

	/**
	 * 判断主控制维度使用哪个机构功能类型id
	 *
	 * @param entityNum
	 * @return
	 */
	public static String getPermOrgFuncId(String entityNum) {	
		
		// Uses the main (first) control field.
		return getPermOrgFuncId(entityNum, SEQ_FIRST_PERMCTRLFIELD);
	}

	/**
	 * 根据权限控制维度分录取出组织控制字段。<br/>
	 * 不进行组织维度控制时返回null，控制字段配置为"null"时返回''。
	 * 
	 * @param entityNum          实体标识
	 * @param permCtrlFieldSeq 权限控制维度分录标识
	 * @return 控制实体字段
	 */
	public static String getCheckPermOrg(String entityNum, String permCtrlFieldSeq) {

		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);

		return getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
	}

	/**
	 * 判断实体是否进行组织维度控制，并获取控制字段（主控制字段）。 不进行维度控制时返回null
	 * 
	 * @param entityNum
	 * @return
	 */
	public static String getCheckPermOrg(String entityNum) {
		
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);

		return getCheckPermOrg(dataEntityType, SEQ_FIRST_PERMCTRLFIELD);
	}

	/**
	 * 判断实体是否进行组织维度控制，并获取控制字段（主控制字段）。 不进行维度控制时返回null
	 * 
	 * @param dataEntityType 实体
	 * @return
	 */

	public static String getCheckPermOrg(MainEntityType dataEntityType) {
		
		return getCheckPermOrg(dataEntityType, SEQ_FIRST_PERMCTRLFIELD);
	}

	/**
	 * 判断实体是否进行组织维度控制，并获取控制字段。 不进行维度控制时返回null，控制字段配置为"null"时返回''
	 * 
	 * @param dataEntityType 实体
	 * @param permCtrlFieldSeq 权限控制维度分录标识
	 * @return
	 */
	public static String getCheckPermOrg(MainEntityType dataEntityType, String permCtrlFieldSeq) {
		
		// Returns the organisation field that drives data permissions for the requested sequence,
		// null when there is none, or "" when the field is configured as "null".
		PermissionControlType permCtrlType = dataEntityType.getPermissionControlType();
		
		String entityNum = dataEntityType.getName();
		
		// 判断传入参数是否合法
		if (!SEQ_FIRST_PERMCTRLFIELD.equals(permCtrlFieldSeq) && !SEQ_SEC_PERMCTRLFIELD.equals(permCtrlFieldSeq)) {

			return null;
		}
		
		// needDimControl loads the entity again by name, so the same metadata rules apply.
		if (!(needDimControl(entityNum))) {
			return null;
		}

		String orgFieldKey = null;
		String orgFunctionDimension = permCtrlType.getDimension();
		
		// 维度判断
		if (!"DIM_ORG".equals(orgFunctionDimension)) {

			return null;
		}

		// 主控制字段优先级：控制维度中配置的控制字段 > 实体主组织字段
		if (SEQ_SEC_PERMCTRLFIELD.equals(permCtrlFieldSeq)) {

			String assistDimField = permCtrlType.getDataAssistDimensionField();

			if (StringUtils.isEmpty(assistDimField)) {

				return null;
			}

			orgFieldKey = assistDimField;

		} else {
			// The first sequence prefers the configured dimension field and falls back to the
			// entity's main organisation field.
			String mainDimField = permCtrlType.getDataDimensionField();

			if (StringUtils.isEmpty(mainDimField)) {
				String mainOrg = dataEntityType.getMainOrg();

				if (StringUtils.isEmpty(mainOrg)) {

					return null;
				}

				orgFieldKey = mainOrg;

			} else {
				orgFieldKey = mainDimField;
			}
		}

		// 如果配置为null则表明不控制,返回''
		if ("null".equalsIgnoreCase(orgFieldKey)) {

			return "";
		}

		return orgFieldKey;
	}

	/**
	 * 判断实体是否进行实体控制，并获取控制实体标识字段（主控制字段）。 如果不进行维度控制（仅应用级控制）则返回null。如果控制实体标识字段值为null,则返回空串
	 * 
	 * @param entityNum
	 * @return
	 */
	public static String getCheckPermDimObjFieldKey(String entityNum) {
		// Uses the main (first) control field.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);

		return getCheckPermDimObjFieldKey(dataEntityType, SEQ_FIRST_PERMCTRLFIELD);
	}

	/**
	 *
	 * 判断实体是否进行实体控制，并获取控制实体标识字段。 如果不进行维度控制（仅应用级控制）则返回null.如果控制实体标识字段值为null，则返回''
	 *
	 *
	 * @param dataEntityType
	 * @param permCtrlFieldSeq
	 * @return
	 *
	 */
	public static String getCheckPermDimObjFieldKey(MainEntityType dataEntityType, String permCtrlFieldSeq) {

		PermissionControlType permCtrlType = dataEntityType.getPermissionControlType();

		String entityNum = dataEntityType.getName();

		// 判断传入参数是否合法
		if (!SEQ_FIRST_PERMCTRLFIELD.equals(permCtrlFieldSeq) && !SEQ_SEC_PERMCTRLFIELD.equals(permCtrlFieldSeq)) {

			return null;
		}

		if (!(needDimControl(entityNum))) {

			return null;
		}

		String orgFunctionDimension = permCtrlType.getDimension();

		// The organisation dimension defers to getCheckPermOrg, so the main-organisation fallback
		// applies only to that dimension.
		if ("DIM_ORG".equals(orgFunctionDimension)) {
			return getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
		}

		String dimObjFieldKey = null;

		// Other dimensions use the configured main or assist field only, with the same "null" to
		// "" rule.
		if (SEQ_SEC_PERMCTRLFIELD.equals(permCtrlFieldSeq)) {

			String assistDimField = permCtrlType.getDataAssistDimensionField();

			if (StringUtils.isEmpty(assistDimField)) {

				return null;
			}

			dimObjFieldKey = assistDimField;

		} else {

			String mainDimField = permCtrlType.getDataDimensionField();

			if (StringUtils.isEmpty(mainDimField)) {

				return null;
			}

			dimObjFieldKey = mainDimField;
		}

		// 如果配置为null则表明不控制
		if ("null".equalsIgnoreCase(dimObjFieldKey)) {

			return "";
		}

		return dimObjFieldKey;
	}

	/**
	 * @param entityNum
	 * @param permCtrlFieldSeq
	 * @return
	 */
	public static String getPermOrgFuncId(String entityNum, String permCtrlFieldSeq) {
		
		// Falls back to "15" whenever the entity has no organisation control field, the field is
		// missing, or it has no function type.
		String ORGFUNCID_BIZUNIT = "15"; // 默认业务组织

		// 基础表单类型
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);

		// 判断是否实体需要进行主维度控制，如果是返回控制维度key
		String orgFieldKey = getCheckPermOrg(dataEntityType, permCtrlFieldSeq);

		// 当前实体没有进行维度控制
		if (StringUtils.isEmpty(orgFieldKey)) {

			return ORGFUNCID_BIZUNIT;
		}

		// 获取组织类型属性（维度控制）
		OrgProp orgProp = (OrgProp) dataEntityType.getProperty(orgFieldKey);

		if (orgProp == null) {

			return ORGFUNCID_BIZUNIT;
		}

		String orgFunc = orgProp.getOrgFunc();

		if (StringUtils.isEmpty(orgFunc)) {

			return ORGFUNCID_BIZUNIT;
		}

		return orgFunc;
	}

	/**
	 * @param entityNum
	 * @param permCtrlFieldSeq
	 * @return
	 */
	public static String getPermOrgViewScheme(String entityNum, String permCtrlFieldSeq) {

		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);

		return getPermOrgViewScheme(dataEntityType, permCtrlFieldSeq);
	}
	
	/**
	 * 判断第一主控制维度使用哪个机构视图方案
	 *
	 * @param dataEntityType 需要进行维度控制的实体
	 * @return
	 */
	public static String getPermOrgViewScheme(MainEntityType dataEntityType) {

		return getPermOrgViewScheme(dataEntityType, SEQ_FIRST_PERMCTRLFIELD);
	}

	/**
	 * 判断主控制维度使用哪个机构视图方案
	 *
	 * @param dataEntityType 需要进行维度控制的实体
	 * @param permCtrlFieldSeq 权限控制维度分录编号
	 * @return
	 */
	public static String getPermOrgViewScheme(MainEntityType dataEntityType, String permCtrlFieldSeq) {
		
		// Without an organisation control field the default "15" is returned; otherwise the
		// field's view scheme or function type is used.
		String ORGFUNCID_BIZUNIT = "15"; // 默认业务组织

		// 判断是否实体需要进行主维度控制，如果是返回控制维度key
		String orgFieldKey = getCheckPermOrg(dataEntityType, permCtrlFieldSeq);

		// 当前实体没有进行维度控制
		if (StringUtils.isEmpty(orgFieldKey)) {

			return ORGFUNCID_BIZUNIT;
		}

		return getPermOrgViewSchemeByOrgField(dataEntityType, orgFieldKey);
	}

	/**
	 * 以给定的实体编号与组织字段编号，获取机构视图方案。
	 *
	 * @param entityNum 实体编号
	 * @param orgFieldKey 组织字段编号
	 * @return 机构视图方案id
	 */
	public static String getPermOrgViewSchemeByOrgField(String entityNum, String orgFieldKey) {

		// Loads the entity metadata and delegates.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);

		return getPermOrgViewSchemeByOrgField(dataEntityType, orgFieldKey);
	}

	/**
	 * 以给定的实体类与组织字段编号，获取机构视图方案
	 *
	 * @param dataEntityType 实体类
	 * @param orgFieldKey 组织字段编号
	 * @return 机构视图方案id
	 */
	public static String getPermOrgViewSchemeByOrgField(MainEntityType dataEntityType, String orgFieldKey) {

		String ORGFUNCID_BIZUNIT = "15"; // 默认业务组织

		OrgProp orgProp = null;

		DynamicProperty property = dataEntityType.getProperty(orgFieldKey);

		// Only an OrgProp field is used; a missing field or one of another type gives "15".
		if(property instanceof OrgProp ){
			
			 orgProp = (OrgProp) dataEntityType.getProperty(orgFieldKey);
		}
		
		if (property == null || orgProp == null) {
			return ORGFUNCID_BIZUNIT;
		}

		//先找机构视图方案
		OrgViewSchemeProp orgViewScheme = orgProp.getOrgViewScheme();
		if(orgViewScheme != null){

			String orgViewSchemeNum = orgViewScheme.getNumber();
			if(StringUtils.isNotEmpty(orgViewSchemeNum)){

				return orgViewSchemeNum;
			}
		}
		
		// 找功能类型类型属性（维度控制）
		String orgFunc = orgProp.getOrgFunc();

		if (StringUtils.isEmpty(orgFunc)) {
			return ORGFUNCID_BIZUNIT;
		}

		return orgFunc;
	}

	/**
	 * 以给定的实体编号与属性编号，获取使用机构视图编号。
	 * <p>
	 * 如果为给定属性为基础资料字段，获取对应的机构视图或功能类型id。
	 * <p>
	 * 其他情况返回'业务组织'功能类型（"15"）
	 *
	 * @param entityNum 实体编号
	 * @param propKey   属性编号
	 */
	public static String getUseOrgViewNum(String entityNum, String propKey) {

		// Blank arguments, an entity that fails to load or a property that cannot be found all
		// give "15".
		if (StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(propKey)) {
			return "15"; // 返回'业务组织'功能类型
		}

		MainEntityType dataEntityType = null;
		IDataEntityProperty prop;

		try {
			dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		} catch (Exception e) {
			logger.error("Can't find entity: " + entityNum, e);
			return "15"; // 返回'业务组织'功能类型
		}

		try {
			prop = dataEntityType.findProperty(propKey);
		} catch (Exception e) {
			logger.error("Can't find entity[" + entityNum + "]propkey[" + propKey + "]", e);
			return "15"; // 返回'业务组织'功能类型
		}

		// A single or multiple base data field is resolved through the organisation field it
		// names, so the view comes from that organisation field, not from the base data field
		// itself.
		if (prop instanceof BasedataProp) {
			BasedataProp bdProp = (BasedataProp) prop;
			String orgKey = bdProp.getOrgProp();

			return getPermOrgViewSchemeByOrgField(dataEntityType, orgKey);
		}

		if (prop instanceof MulBasedataProp) {
			MulBasedataProp mulBdProp = (MulBasedataProp) prop;
			String orgKey = mulBdProp.getOrgProp();

			return getPermOrgViewSchemeByOrgField(dataEntityType, orgKey);
		}

		return "15"; // 返回'业务组织'功能类型
	}

	/**
	 * 判断是否存在同一实体、同一操作、同一应用下已启用的其他方案（排除自身）
	 *
	 * @param curOpRuleObjId      当前方案ID
	 * @param curOrgIdListFromView 当前方案组织
	 * @param operationKey        操作标识
	 * @param entityNum           实体编号
	 * @return 如果存在返回true 否则返回 false
	 */
	public static boolean existsDuplicateOpRulObjEnable(String curOpRuleObjId, List<Long> curOrgIdListFromView,
														String operationKey, String entityNum, String appId) {

		// 所有已启用的本实体同操作标识的范围方案
		List<QFilter> filterList = new ArrayList<>(10);
		// Matches enabled operation-rule schemes for the same entity, operation and application.
		filterList.add(new QFilter("entitytype.id", "=", entityNum));
		filterList.add(new QFilter("objenabled", "=", "1"));
		filterList.add(new QFilter("operationrule.operation_key", "=", operationKey));

		filterList.add(new QFilter("bizapp", "=", appId));

		// When an id is given the scheme itself is excluded, so a new scheme with no id is
		// compared against every enabled one.
		if (StringUtils.isNotEmpty(curOpRuleObjId)) {
			filterList.add(new QFilter("id", "!=", curOpRuleObjId));
		}

		DynamicObject[] otherOpRuleObjDObjs = BusinessDataServiceHelper.load("perm_operationruleobj", "id", filterList
				.toArray(new QFilter[0]));

		// Any remaining match counts as a duplicate.
		if ((otherOpRuleObjDObjs == null) || (otherOpRuleObjDObjs.length == 0)) {
			return false;
		}

		return true;
	}

	public static void closeDataSet(DataSet... dataSets) {
		// Null entries are skipped, so finally blocks can pass DataSets that were never assigned.
		for (DataSet dataSet : dataSets) {
			if (dataSet != null) {
				dataSet.close();
			}
		}
	}

	/**
	 *
	 * 判断一个用户是否是宇宙用户（用户ID为10）
	 *
	 *
	 * @param userId
	 * @return
	 *
	 */
	public static boolean isCosmicUser(Long userId) {

		// Only user id 10 matches; a null userId throws NullPointerException.
		if (userId.equals(10L)) {
			return true;
		}

		return false;
	}

	public static QFilter getQFilterFromEntNumRuleJson(String pEntityNum, String ruleJsonStr) {
		// A blank rule gives null before any entity metadata is loaded.
		if(StringUtils.isEmpty(ruleJsonStr)){
			return null;
		}
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);

		return getQFilterFromFilterGridJsonStr(entityType, ruleJsonStr);
	}

	public static Date getDefaultEndTime() {
		// Uses the deprecated Date setters: setYear(1099) means year 2999 because Date years count
		// from 1900, and the time of day becomes 23:59:59 in the local time zone while the
		// milliseconds of now are kept.
		Date date = new Date();
		date.setYear(1099);
		date.setMonth(11);
		date.setDate(31);
		date.setHours(23);
		date.setMinutes(59);
		date.setSeconds(59);

		long milliseconds = date.getTime();
		// A millisecond part above 500 is cut by 500, for example 750 becomes 250, so the result
		// always has at most 500 ms; callers recognise the sentinel by getYear() == 1099.
		long mod = milliseconds % 1000; // 毫秒部分

		if (mod > 500L) {
			milliseconds -= 500L;
			date.setTime(milliseconds);
		}

		return date;
	}

	/**
	 * <p>判断当前时间是否已经过了配置的有效期： </p>
	 *
	 * <li>1: 都为null 则不会过期； 返回false
	 * <li>2: 开始时间为null 结束时间不为null，如果当前时间比结束时间晚，则说明过期；返回true
	 * <li>3: 开始时间不为null，结束时间为null，返回false
	 * <li>4: 都不为null，如果当前时间比结束时间晚，则说明过期；返回true
	 *
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	public static boolean isExpireTime(Date startTime, Date endTime) {
		// Uses the current time.
		return isExpireTime(new Date(), startTime, endTime);
	}

	/**
	 * 判断<b>特定</b>时间是否已经过了配置的有效期： <br>
	 * 1: 都为null 则不会过期； 返回false<br>
	 * 2: 开始时间为null 结束时间不为null，如果特定时间比结束时间晚，则说明过期；返回true <br>
	 * 3: 开始时间不为null，结束时间为null，返回false <br>
	 * 4: 都不为null，如果特定时间比结束时间晚，则说明过期；返回true <br>
	 *
	 * @param startTime
	 * @param endTime
	 * @return
	 *
	 */
	public static boolean isExpireTime(Date specificDate, Date startTime, Date endTime) {

		// The start time is never compared with specificDate; only the end decides, and a null end
		// means not expired.
		if ((startTime == null) && (endTime == null)) {
			return false;
		}

		if ((startTime == null) && (endTime != null)) {
			// Example: an end time of yesterday with any start gives true; an end time of tomorrow
			// gives false.
			return specificDate.after(endTime);
		}

		if ((startTime != null) && (endTime == null)) {
			return false;
		}

		return specificDate.after(endTime);
	}

	/**
	 *
	 * 判断<b>特定</b>时间是否已经处于配置的有效期生效时间与失效时间之间， <br>
	 * 开始时间、结束时间，四种情况： <br>
	 * 1: 都为null 则永远有效； 返回true<br>
	 * 2: 起始时间为null,则判断是否在截止时间前
	 * 3: 截止时间为null,则判断是否在起始时间后
	 * 4: 全都有,则为时间段
	 *
	 * @param startTime
	 * @param endTime
	 * @return
	 *
	 */
	public static boolean isInValidateTime(Date specificDate, Date startTime, Date endTime) {

		// The comparisons are strict, so a moment exactly at the start or the end counts as
		// outside the window.
		if ((startTime == null) && (endTime == null)) {
			return true;
		}


		if ((startTime == null)) {
			return specificDate.before(endTime);
		}

		if (endTime == null) {
			return specificDate.after(startTime);
		}

		// Example: start 09:00, end 17:00 gives true at 12:00 and false at exactly 17:00.
		return specificDate.after(startTime) && specificDate.before(endTime);
	}

	/**
	 *
	 * 判断当前时间是否已经处于配置的有效期生效时间与失效时间之间， <br>
	 * 开始时间、结束时间，四种情况： <br>
	 * 1: 都为null 则永远有效； 返回true<br>
	 * 2: 起始时间为null,则判断是否在截止时间前
	 * 3: 截止时间为null,则判断是否在起始时间后
	 * 4: 全都有,则为时间段
	 *
	 * @param startTime
	 * @param endTime
	 * @return
	 *
	 */
	public static boolean isInValidateTime(Date startTime, Date endTime) {

		// Uses the current time.
		Date now = new Date();

		return isInValidateTime(now, startTime, endTime);
	}

	/**
	 * 根据特定基准时间，与结束时间，计算剩余过期时间
	 *
	 * @param specificDate
	 * @param endTime
	 * @return 如果specificDate或者endTime为null，或已过期，则返回缺省的缓存过期时间；其他情况下返回剩余的秒数，最大值为缺省的缓存过期时间。
	 */
	public static int calcRemainExpireTime(Date specificDate, Date endTime) {

		// A missing time means no limit, so the default cache expiry from CacheMrg applies.
		if ((specificDate == null) || (endTime == null)) {

			// 缺少任何一个时间，都表示永久有效，依赖缓存过期
			return CacheMrg.getExpireTime(); // 返回缺省的CacheMrg中的值
		}

		// Milliseconds left until endTime; zero or less means already past, which also gives the
		// default.
		long remainTime = endTime.getTime() - specificDate.getTime();

		if (remainTime <= 0) {
			// 已经过期，返回缺省值
			return CacheMrg.getExpireTime();
		}

		// 在有效期内
		int expireTimeInSec = CacheMrg.getExpireTime();
		// The default expiry in seconds is converted to milliseconds so it can be compared with
		// the remaining time.
		long expireTimeInMillSec = 1000 * expireTimeInSec;

		if (remainTime >= expireTimeInMillSec) {
			// 剩余的有效时间超过了系统缓存失效时间间隔，
			// 则还是取缺省的系统缓存失效时间间隔
			return expireTimeInSec;
		}

		// Below the default the value fits in an int, and the division truncates, for example
		// 90500 ms with a 3600 s default gives 90.
		return (int) remainTime / 1000;
	}

	/**
	 * 以当前时间为基准，与结束时间，计算剩余过期时间
	 *
	 * @param endTime
	 * @return 如果endTime为null，则返回缺省的缓存过期时间；其他情况下返回剩余的秒数，
	 *         最大值为缺省的缓存过期时间。
	 */
	public static int calcRemainExpireTime(Date endTime) {

		Date now = new Date();

		return calcRemainExpireTime(now, endTime);
	}

	public static QFilter getQFilterFromFilterGridJsonStr(MainEntityType entityType, String ruleJsonStr) {
		
		// Blank JSON gives null; otherwise the filter-grid JSON is read as a FilterCondition and
		// built into a QFilter.
		if(StringUtils.isEmpty(ruleJsonStr)){
			return null;
		}

		FilterCondition fc = SerializationUtils.fromJsonString(ruleJsonStr, FilterCondition.class);

		return getQFilterFromFilterCondition(entityType, fc);
	}

	public static QFilter getQFilterFromEntNumFilterCondition(String pEntityNum, FilterCondition fc) {

		// Loads the entity metadata and delegates.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);

		return getQFilterFromFilterCondition(entityType, fc);
	}

	public static QFilter getQFilterFromFilterCondition(MainEntityType entityType, FilterCondition fc) {
		if (fc == null) {
			return null;
		}

		// Each call uses a new FilterBuilder with new time and user services, and buildFilter runs
		// before the QFilter is read.
		FilterBuilder builder = new FilterBuilder(entityType, fc);

		builder.setTimeService(new TimeService());
		builder.setUserService(new UserService());
		builder.buildFilter();
		return builder.getQFilter();
	}

	public static String getDataRuleScriptFromFilterCond(MainEntityType entityType, FilterCondition fc) {
		if (fc == null) {
			return null;
		}

		FilterBuilder builder = new FilterBuilder(entityType, fc);

		builder.setTimeService(new TimeService());
		builder.setUserService(new UserService());
		builder.buildFilter();
		// Returns the first element of the built script array.
		return builder.buildFilterScript()[0];
	}

	public static String getDataRuleScriptFromJson(MainEntityType entityType, String ruleJsonStr) {

		// Unlike getDataRuleScriptFromFilterCond, this also guards against a null or empty script
		// array.
		if (StringUtils.isEmpty(ruleJsonStr)) {
			return null;
		}

		FilterCondition fc = SerializationUtils.fromJsonString(ruleJsonStr, FilterCondition.class);
		FilterBuilder builder = new FilterBuilder(entityType, fc);
		builder.setTimeService(new TimeService());
		builder.setUserService(new UserService());
		builder.buildFilter();

		String[] buildFilterScript = builder.buildFilterScript();
		if (buildFilterScript == null || buildFilterScript.length == 0) {
			return null;
		}
		return buildFilterScript[0];
	}

	public static QFilter convertQFilter(String entityNum, QFilter srcQFilter) {
		// Starts with an empty conversion cache, so nothing is reused across calls.
		Map<String, QFilter> convertRuleRowMap = new HashMap<>(16);

		return convertQFilter(entityNum, srcQFilter, convertRuleRowMap);
	}
	/**
	 * 按实体元数据展开多级属性，将跨实体、基础资料、分录中的过滤条件转化为按ID过滤的条件。<BR>
	 * 转化结果会缓存在convertRuleRowMap中。
	 *
	 * @param entityNum
	 * @param srcQFilter
	 * @param convertRuleRowMap
	 * @return
	 */
	public static QFilter convertQFilter(String entityNum, QFilter srcQFilter, Map<String, QFilter> convertRuleRowMap) {

		// Rewrites every multi-level condition into a condition on a first-level field, using the
		// entity's metadata; the cache is keyed by the serialized text of a condition and is
		// shared with propCollapse and the recursive calls.
		if (srcQFilter == null) {
			return null;
		}

		String serializedQFilterStr = srcQFilter.toSerializedString();

		QFilter resultFromMap = convertRuleRowMap.get(serializedQFilterStr);

		if (resultFromMap != null) {
			return resultFromMap;
		}

		Map<String, MainEntityType> entityTypeInfo = new HashMap<>(16);
		// trans visits each leaf condition and replaces it with the value returned by the lambda.
		QFilter resultQFilter = srcQFilter.trans(q -> {

			// A leaf that was already converted, in this call or an earlier one sharing the map,
			// is reused as is.
			QFilter hasConvertQFilter = convertRuleRowMap.get(q.toSerializedString());

			if (hasConvertQFilter != null) {
				return hasConvertQFilter;
			}

			String propKey = q.getProperty();
			String[] propPartArr = propKey.split("\\.");

			// First-level properties need no conversion.
			if (propPartArr.length == 1) {
				return q; // 如果是第一级的属性，直接返回
			}

			QFilter returnQFilter = null;

			// Memoises the entity metadata for the length of this call.
			MainEntityType entityType = entityTypeInfo.get(entityNum);

			if (entityType == null) {
				entityType = EntityMetadataCache.getDataEntityType(entityNum);
				entityTypeInfo.put(entityNum, entityType);
			}

			// 根属性名
			DynamicProperty dyProp = entityType.getProperty(propPartArr[0]);

			// 如果为跨实体，递归调用
			if (dyProp instanceof JoinProperty) {
				JoinProperty jp = (JoinProperty) dyProp;
				// 子实体的实体openAPI名称
				String subEntNum = jp.getName();

				String subEntPropKey = q.getProperty();

				int dotIndex = subEntPropKey.indexOf('.');

				if (dotIndex == -1) {
					return q;
				}

				// 先修改下属性名为子实体下面的字段名
				String newSubEntPropKey = subEntPropKey.substring(dotIndex + 1);

				q = new QFilter(newSubEntPropKey, q.getCP(), q.getValue());

				// 然后递归调用
				q = convertQFilter(subEntNum, q, convertRuleRowMap);

				// 最后在还原回原来的属性名
				q = new QFilter(subEntNum + "." + q.getProperty(), q.getCP(), q.getValue());

			} else if ((dyProp instanceof BasedataProp) || (dyProp instanceof RefBillProp)) {

				// A reference field at the root is collapsed by propCollapse into an id condition
				// on that field.
				return propCollapse(null, convertRuleRowMap, q, propPartArr, dyProp);
			} else if (dyProp instanceof EntryProp) {
				// For an entry the second segment is looked up in the entry's row type, and only a
				// reference field with at least three path segments is converted.
				EntryProp entryProp = (EntryProp) dyProp;

				dyProp = entryProp.getDynamicCollectionItemPropertyType().getProperty(propPartArr[1]);

				if ((dyProp instanceof BasedataProp) || (dyProp instanceof RefBillProp)) {
					if (propPartArr.length >= 3) {

						String baseEntityId = getBaseOrBillEntityNum(dyProp);

						QFilter bdPropInEntry = null;

						MainEntityType subEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);

						DynamicProperty subEntProp = subEntityType.getProperty(propPartArr[2]);

						// A reference field in the referenced entity takes up to three parts after
						// the entry, and an entry there up to four; a shorter path passes what it has.
						if (subEntProp instanceof BasedataProp || subEntProp instanceof RefBillProp) {

							bdPropInEntry = propCollapse(null, convertRuleRowMap, q,
									Arrays.copyOfRange(propPartArr, 1, Math.min(propPartArr.length, 4)), dyProp);
						} else if (subEntProp instanceof EntryProp) {

							bdPropInEntry = propCollapse(null, convertRuleRowMap, q,
									Arrays.copyOfRange(propPartArr, 1, Math.min(propPartArr.length, 5)),
									dyProp);

						} else {

							// A plain field in the referenced entity is collapsed as a two-segment
							// path starting at the entry's reference field.
							bdPropInEntry = propCollapse(null, convertRuleRowMap, q,
									new String[]{propPartArr[1], propPartArr[2]}, dyProp);
						}

						if (bdPropInEntry.getValue() instanceof QEmptyValue) {

							// The entry name is put back in front of the collapsed property so the
							// condition still addresses the entry row.
							returnQFilter = new QFilter(
									propPartArr[0] + "." + bdPropInEntry.getProperty(),
									bdPropInEntry.getCP(),
									bdPropInEntry.getValue());

						} else {

							returnQFilter = new QFilter(
									propPartArr[0] + "." + bdPropInEntry.getProperty(),
									bdPropInEntry.getCP(),
									bdPropInEntry.getValue());
						}

						// The result is cached under the serialized text of this leaf.
						convertRuleRowMap.put(q.toSerializedString(), returnQFilter);
						return returnQFilter;
					}
				}
			}
			// Any other shape is returned unchanged.
			return q;
		});

		// The whole converted filter is cached under the serialized text of the original filter.
		convertRuleRowMap.put(serializedQFilterStr, resultQFilter);

		return resultQFilter;
	}

	private static String getBaseOrBillEntityNum(IDataEntityProperty prop) {

		// Returns "" for a property that is none of the three reference kinds.
		String entityNum = "";

		if (prop instanceof BasedataProp) {

			entityNum = ((BasedataProp) prop).getBaseEntityId();
		} else if (prop instanceof MulBasedataProp) {

			entityNum = ((MulBasedataProp) prop).getBaseEntityId();
		} else if (prop instanceof RefBillProp) {

			entityNum = ((RefBillProp) prop).getBillEntityId();
		}

		return entityNum;
	}
	
	/**
	 * Turns a dotted condition on a reference field into a condition on the first segment by
	 * querying the referenced entity for matching ids, recursing through one or two more levels as
	 * needed.
	 */
	private static QFilter propCollapse(String baseEntityNum, Map<String, QFilter> convertRuleRowMap, QFilter q,
										String[] propPartArr, DynamicProperty dyProp) {

		// Paths of more than two segments are resolved innermost first and then collapsed outward.
		if (propPartArr.length > 2) {

			QFilter resultFilter = null;

			if ((dyProp instanceof BasedataProp)
					|| (dyProp instanceof RefBillProp)) {

				// The referenced entity is always re-derived from dyProp here, so the incoming
				// baseEntityNum is not used in this branch.
				baseEntityNum = getBaseOrBillEntityNum(dyProp);

				String propKey0 = propPartArr[0];
				String propKey1 = propPartArr[1];
				String propKey2 = propPartArr[2];

				String propKey3 = "";
				if (propPartArr.length > 3) {
					propKey3 = propPartArr[3];
				}

				DynamicProperty subProp = EntityMetadataCache.getDataEntityType(baseEntityNum).getProperty(propKey1);

				// Reference inside a reference: for a.b.c, the pair b.c is first resolved in b's
				// entity to "b in [ids]", and then a.b is resolved in a's entity to "a in [ids]".
				if (subProp instanceof BasedataProp
						|| subProp instanceof RefBillProp) {

					String subBaseDataEntityNum = getBaseOrBillEntityNum(subProp);

					DynamicProperty thirdProp = EntityMetadataCache.getDataEntityType(subBaseDataEntityNum)
							.getProperty(propKey2);

					resultFilter = new QFilter(propKey1 + "." + propKey2, q.getCP(), q.getValue());

					resultFilter = propCollapse(subBaseDataEntityNum, convertRuleRowMap, resultFilter,
							new String[] { propKey1, propKey2 }, thirdProp);

					resultFilter = new QFilter(propKey0 + "." + propKey1, resultFilter.getCP(),
							resultFilter.getValue());

					resultFilter = propCollapse(baseEntityNum, convertRuleRowMap, resultFilter,
							new String[] { propKey0, propKey1 }, subProp);


				} else if (subProp instanceof EntryProp) {

					// An entry inside the referenced entity: the third segment is looked up in the
					// entry's row type.
					DynamicProperty thirdProp = ((EntryProp) subProp).getDynamicCollectionItemPropertyType()
							.getProperty(propKey2);

					// An item-class field inside the entry is left as a three-segment path without
					// any query.
					if (thirdProp instanceof ItemClassTypeProp) {

						resultFilter = new QFilter(propKey0 + "." + propKey1 + "." + propKey2, q.getCP(), q.getValue());

					} else if ((thirdProp instanceof BasedataProp)
							|| (thirdProp instanceof RefBillProp)) {

						// A reference inside the entry: its own pair is resolved first, and the
						// outer query then uses the entry path propKey1.propKey2.
						String thirdBaseDataEntityNum = getBaseOrBillEntityNum(thirdProp);

						DynamicProperty lastProp = EntityMetadataCache.getDataEntityType(thirdBaseDataEntityNum)
								.getProperty(propKey3);

						resultFilter = new QFilter(propKey2 + "." + propKey3, q.getCP(), q.getValue());

						resultFilter = propCollapse(thirdBaseDataEntityNum, convertRuleRowMap, resultFilter,
								new String[] { propKey2, propKey3 }, lastProp);

						resultFilter = new QFilter(propKey0 + "." + propKey2, resultFilter.getCP(),
								resultFilter.getValue());

						resultFilter = propCollapse(baseEntityNum, convertRuleRowMap, resultFilter,
								new String[] { propKey0, propKey1 + "." +propKey2 }, dyProp);

					} else {

						// A plain field in the entry: querying by "entry.field" gives an "id in
						// [ids]" condition, which is then renamed to the first segment.
						resultFilter = new QFilter(propKey1 + "." + propKey2, q.getCP(), q.getValue());

						resultFilter = propCollapse(baseEntityNum, convertRuleRowMap, resultFilter,
								new String[] { propKey1, propKey2 }, dyProp);

						resultFilter = new QFilter(propKey0, resultFilter.getCP(),
								resultFilter.getValue());
					}
				} else {
					// Any other second-level property leaves the condition unchanged.
					return q;
				}
			}

			return resultFilter;

		} else {

			// 不断修订 baseEntityNum, propKey0 , propKey1 以满足递归规律
			if (StringUtils.isEmpty(baseEntityNum)) {
				baseEntityNum = getBaseOrBillEntityNum(dyProp);
			}

			String propKey0 = propPartArr[0];
			String propKey1 = propPartArr[1];

			IDataEntityProperty prop0 = EntityMetadataCache.getDataEntityType(baseEntityNum).findProperty(propKey0);

			// When the first segment is an entry of that entity, the query filters by
			// "entry.field" and the result condition is on "id".
			if (prop0 instanceof EntryProp) {
				propKey1 = propPartArr[0] + '.' + propPartArr[1];
				propKey0 = "id";
			}

			QFilter returnQFilter;
			// Not-equal is inverted: ids where the field equals the value are found and excluded,
			// for example a.name != 'X' with matching id 7 gives "a not in [7]", which also keeps
			// rows whose reference is empty.
			if (q.getCP().equals("<>") || q.getCP().equals("!=")) {
				QFilter newQ = new QFilter(propKey1, "=", q.getValue());

				DynamicObjectCollection doc = QueryServiceHelper.query(baseEntityNum, "id", new QFilter[] { newQ });

				List<Object> ids = new ArrayList<>(10);

				for (DynamicObject dObj : doc) {
					ids.add(dObj.get("id"));
				}

				returnQFilter = new QFilter(propKey0, "not in", ids);
			} else if ((q.getCP().equals("=") && (q.getValue() instanceof QEmptyValue)) || q.getCP().equals("is null")) {

				returnQFilter = new QFilter(propKey0, "=", QEmptyValue.value);

			}else if (q.getCP().equalsIgnoreCase("not in")){
				QFilter newQ = new QFilter(propKey1, "in", q.getValue());

				DynamicObjectCollection doc = QueryServiceHelper.query(baseEntityNum, "id", new QFilter[] { newQ });

				List<Object> ids = new ArrayList<>(10);

				for (DynamicObject dObj : doc) {
					ids.add(dObj.get("id"));
				}

				returnQFilter = new QFilter(propKey0, "not in", ids);
			}else {

				// Every other operator is applied to the referenced entity, and the reference
				// field must be among the matching ids; no match gives an empty id list.
				QFilter newQ = new QFilter(propKey1, q.getCP(), q.getValue());

				DynamicObjectCollection doc = QueryServiceHelper.query(baseEntityNum, "id", new QFilter[] { newQ });

				List<Object> ids = new ArrayList<>(10);

				for (DynamicObject dObj : doc) {
					ids.add(dObj.get("id"));
				}

				returnQFilter = new QFilter(propKey0, "in", ids);
			}

			// The result is cached under the serialized text of the incoming condition.
			convertRuleRowMap.put(q.toSerializedString(), returnQFilter);

			return returnQFilter;
		}
	}

	public static QFilter convertRule(MainEntityType entityType,String ruleJson,Map<String ,QFilter> convertRuleMap ,Map<String ,QFilter> convertRuleRowMap){

		// Caches whole rules by their JSON in convertRuleMap, while convertRuleRowMap caches the
		// individual converted conditions.
		QFilter resultRuleQFilter = convertRuleMap.get(ruleJson);

		if (resultRuleQFilter != null) {
			return resultRuleQFilter;
		}

		QFilter q = PermCommonUtil.getQFilterFromFilterGridJsonStr(entityType, ruleJson);

		q = convertQFilter(entityType.getName(), q, convertRuleRowMap);

		convertRuleMap.put(ruleJson, q);

		return q;
	}

	/**
	 *
	 * 传入的可能是应用编号，也可能是应用id。为空或为"bos"时原样返回，
	 * 否则从缓存中找到对应的应用，取出应用id后返回
	 *
	 * @param appIdOrNum
	 *
	 * @return
	 *
	 */
	public static String getAppIdFromSuspectedAppNum(String appIdOrNum) {

		// Empty input and "bos" are returned as given; anything else is resolved through the
		// application metadata cache to the app's id.
		if (StringUtils.isEmpty(appIdOrNum) || "bos".equals(appIdOrNum)) {
			return appIdOrNum;
		}

		return AppMetadataCache.getAppInfo(appIdOrNum).getId();
	}


	/**
	 * 是否启用老版本的数据规则
	 *
	 * @return 未配置时默认为true
	 *
	 */
	public static boolean hasEnableOldDataRule() {

		// Reads the fixed row with id 1; a missing row means the old data rules stay enabled.
		DynamicObject dObj = BusinessDataServiceHelper.loadSingleFromCache(1L, "perm_olddataruleenable");

		if (dObj == null) {
			return true;
		}

		return dObj.getBoolean("enable_olddatarule");
	}


	/**
	 * Description: 看是否启用老版本的管理员功能
	 * @return
	 */
	public static boolean hasEnableOldAdmin() {
		// The flag is cached as a string, so the database row is read only while the cache holds
		// no value.
		String type4AdminUser = CacheMrg.getType4HasEnableOldAdmin();
		String key = "hasEnableOldAdmin";
		String hasEnableOldAdmin = CacheMrg.getCache(type4AdminUser, key);
		if (StringUtils.isNotEmpty(hasEnableOldAdmin)) {
			return Boolean.parseBoolean(hasEnableOldAdmin);
		}

		DynamicObject dObj = BusinessDataServiceHelper.loadSingle(1L, "perm_oldadminenable", "enable_admin");
		// A missing row is cached and returned as true.
		if (null == dObj) {
			CacheMrg.putCache(type4AdminUser, key, "true");
			return true;
		}
		boolean enable_admin = dObj.getBoolean("enable_admin");

		logger.info("bleOldAdmin-->{}", enable_admin);

	    CacheMrg.putCache(type4AdminUser, key, enable_admin ?	"true" : "false");

		return enable_admin;
	}


	@Deprecated
	public static int queryDirectAssignPermSize(Long userId) {
		return DirectAuthorizeHelper.queryDirectAssignPermSize(userId);
	}

	public static String replaceBackSlach(String json){
		// Repeats until no backslash-quote pair is left, so stacked escapes also collapse, for
		// example \\" becomes \" after one pass and " after the next.
		while(json.contains("\\\"")){
			json = json.replaceAll("\\\\\"", "\"");
		}
		return json;
	}

	public static MainEntityType getEntTypeFromTempCacheMap(Map<String, MainEntityType> entityTypeInfoCache,
			String entNum) {

		// Caller-owned memo: each entity number's metadata is loaded at most once per map.
		MainEntityType tempEntType = entityTypeInfoCache.get(entNum);

		if (tempEntType == null) {

			tempEntType = EntityMetadataCache.getDataEntityType(entNum);

			entityTypeInfoCache.put(entNum, tempEntType);
		}

		return tempEntType;
	}

	public static QFilter convertDataRuleResultToQFilter(DataRuleResult drr, long pUserId, String pAppId, String pEntityNum) {
		// Delegates with no property key.
		return convertDataRuleResultToQFilter(drr, pUserId, pAppId, pEntityNum, null);
	}

	@SuppressWarnings("deprecation")
	public static QFilter convertDataRuleResultToQFilter(DataRuleResult drr, long pUserId, String pAppId, String pEntityNum,String pPropKey) {


		// Builds one QFilter from a data-rule result: each rule's filter is combined with the
		// organisations it covers, the rules are ORed, and rows in organisations no rule mentions
		// are added back.
		if (drr == null) {
			return null;
		}

		// A ready-made no-result filter replaces any conversion.
		QFilter noResultFilter = drr.getNoResultFilter();

		if (noResultFilter != null) {
			return noResultFilter;
		}

		logger.info("DataRuleResult转化为QFilter前的内容： " + SerializationUtils.toJsonString(drr));

		QFilter result = null;

		MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
		// The main and assist organisation fields of the entity and the view scheme used to expand
		// each one.
		String dimObjFieldKey1 = PermCommonUtil.getCheckPermOrg(entityType, PermCommonUtil.SEQ_FIRST_PERMCTRLFIELD);
		String dimObjFieldKey2 = PermCommonUtil.getCheckPermOrg(entityType, PermCommonUtil.SEQ_SEC_PERMCTRLFIELD);

		String orgViewSchemeNum1 = PermCommonUtil.getPermOrgViewScheme(entityType, PermCommonUtil.SEQ_FIRST_PERMCTRLFIELD);
		String orgViewSchemeNum2 = PermCommonUtil.getPermOrgViewScheme(entityType, PermCommonUtil.SEQ_SEC_PERMCTRLFIELD);

		boolean needDimCtrl = drr.isNeedDimCtrl();
		List<DataRuleSingleResult> singleResultList = drr.getSingleResultList();

		if (CollectionUtils.isEmpty(singleResultList)) {
			return null;
		}

		// 开始遍历结果集合
		DataRuleSingleResult drsr = null;
		Set<Long> allDimObjIds1 = new HashSet<>(16);
		Set<Long> allDimObjIds2 = new HashSet<>(16);
		Set<Long> subDimObjIds = null;
		Map<Long, Boolean> dimObjIncludeSubInfo = null;
		Boolean includeSub = null;

		Map<String, Set<Long>> subInfo = new HashMap<>(16);

		boolean existRootOrgIncludeSubOrg = false;

		long rootOrgId = OrgUnitServiceHelper.getRootOrgId();

		// Rules with blank filter JSON are skipped entirely, including their organisations, so
		// those organisations are not in the final not-in list either.
		for (int i = 0; i < singleResultList.size(); i++) {

			drsr = singleResultList.get(i);

			if(drsr == null){
				continue;
			}
			String ruleJson = drsr.getFilterJson();
			QFilter curRuleFilter = null;

			if(StringUtils.isEmpty(ruleJson)){
				continue;
			}
			if (StringUtils.isNotEmpty(ruleJson)) {

				curRuleFilter = PermCommonUtil.getQFilterFromFilterGridJsonStr(entityType, ruleJson);
			}

			if (needDimCtrl) {

				dimObjIncludeSubInfo = drsr.getDimObjIncludeSubInfo();

				Set<Long> oneRuleAllDimObjIds1 = new HashSet<>(16);
				Set<Long> oneRuleAllDimObjIds2 = new HashSet<>(16);

				if (!CollectionUtils.isEmpty(dimObjIncludeSubInfo)) {
					for (Map.Entry<Long, Boolean> entry : dimObjIncludeSubInfo.entrySet()) {

						Long tempDimObjId = entry.getKey();

						// Null and zero organisation ids are ignored.
						if (tempDimObjId == null || tempDimObjId == 0) {
							continue;
						}

						includeSub = entry.getValue();
						includeSub = includeSub == null ? false : includeSub;

						// 当是最大的根组织，而该根组织还包括子组织，那么此时，不需要考虑任何组织，直接采用用户组织判断的结果
						if (tempDimObjId == rootOrgId && includeSub) {
							existRootOrgIncludeSubOrg = true;
							break;
						}

						// Subordinates are looked up once per organisation id and view, under a
						// key such as "<id>_<view>", and shared across rules.
						if (includeSub) {
							String tempDimObjIdView1 = String.valueOf(tempDimObjId) + "_" + orgViewSchemeNum1;
							subDimObjIds = subInfo.get(tempDimObjIdView1);
							if (subDimObjIds == null) {
								List<Long> tempDimObjIds = new ArrayList<>(10);
								tempDimObjIds.add(tempDimObjId);
								List<Long> tempAllSubOrgIds =
										OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewSchemeNum1,
												tempDimObjIds,
												false,
												true);

								if (CollectionUtils.isEmpty(tempAllSubOrgIds)) {
									tempAllSubOrgIds = new ArrayList<>(10);
								}

								subDimObjIds = new HashSet<>(tempAllSubOrgIds);
								subInfo.put(tempDimObjIdView1, subDimObjIds);
							}

							if (subDimObjIds.isEmpty()) {
								oneRuleAllDimObjIds1.add(tempDimObjId);
							} else {
								// The organisation itself is always included along with its
								// subordinates.
								oneRuleAllDimObjIds1.add(tempDimObjId);
								oneRuleAllDimObjIds1.addAll(subDimObjIds);
							}

							// The assist field uses its own view scheme, so its expansion can
							// differ from the main field's.
							if (StringUtils.isNotEmpty(dimObjFieldKey2)) {
								String tempDimObjIdView2 = String.valueOf(tempDimObjId) + "_" + orgViewSchemeNum2;
								subDimObjIds = subInfo.get(tempDimObjIdView2);
								if (subDimObjIds == null) {
									List<Long> tempDimObjIds = new ArrayList<>(10);
									tempDimObjIds.add(tempDimObjId);
									List<Long> tempAllSubOrgIds =
											OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewSchemeNum2,
													tempDimObjIds,
													false,
													true);

									if (CollectionUtils.isEmpty(tempAllSubOrgIds)) {
										tempAllSubOrgIds = new ArrayList<>(10);
									}

									subDimObjIds = new HashSet<>(tempAllSubOrgIds);
									subInfo.put(tempDimObjIdView2, subDimObjIds);
								}

								if (subDimObjIds.isEmpty()) {
									oneRuleAllDimObjIds2.add(tempDimObjId);
								} else {
									oneRuleAllDimObjIds2.add(tempDimObjId);
									oneRuleAllDimObjIds2.addAll(subDimObjIds);
								}
							}

						} else {
							// Without subordinates, the same single id is used for both fields.
							oneRuleAllDimObjIds1.add(tempDimObjId);
							oneRuleAllDimObjIds2.add(tempDimObjId);
						}
					}
				}

				QFilter curFilter = null;

				// With the root flag set, the rule's own filter stands alone with no organisation
				// condition.
				if (existRootOrgIncludeSubOrg) {
					curFilter = curRuleFilter;
				} else {
					QFilter orgFilter = null;

					String cp1 = "";
					Object value1 = "";
					String cp2 = "";
					Object value2 = "";

					// Several ids use "in" and one uses "=", for example {5, 6} gives "field in
					// {5,6}" and {5} gives "field = 5".
					if (oneRuleAllDimObjIds1.size() > 1) {
						cp1 = "in";
						value1 = oneRuleAllDimObjIds1;
					} else if (oneRuleAllDimObjIds1.size() == 1) {
						cp1 = "=";
						Long tempDimObjId = oneRuleAllDimObjIds1.iterator().next();
						value1 = tempDimObjId;
					}

					orgFilter = new QFilter(dimObjFieldKey1, cp1, value1);

					if (StringUtils.isNotEmpty(dimObjFieldKey2)) {
						if (oneRuleAllDimObjIds2.size() > 1) {
							cp2 = "in";
							value2 = oneRuleAllDimObjIds2;
						} else if (oneRuleAllDimObjIds2.size() == 1) {
							cp2 = "=";
							Long tempDimObjId = oneRuleAllDimObjIds2.iterator().next();
							value2 = tempDimObjId;
						}

						// The two organisation fields are ORed, so a row matches through either
						// field.
						orgFilter = orgFilter.or(new QFilter(dimObjFieldKey2, cp2, value2));
					}

					// The rule's filter and its organisation condition must both hold.
					if (curRuleFilter != null) {
						curFilter = curRuleFilter.and(orgFilter);
					} else {
						curFilter = orgFilter;
					}

				}

				// Results of separate rules are ORed together.
				if (result == null) {
					result = curFilter;
				} else {
					result = result.or(curFilter);
				}

				allDimObjIds1.addAll(oneRuleAllDimObjIds1);
				allDimObjIds2.addAll(oneRuleAllDimObjIds2);
			} else {
				if (result == null) {
					result = curRuleFilter;
				} else {
					result = result.or(curRuleFilter);
				}
			}
		}

		// Rows whose organisations no rule mentions are added back, for example one rule F with
		// organisation 5 gives (F and org = 5) or (org not in {5}).
		if (needDimCtrl && !existRootOrgIncludeSubOrg && result != null) {
			// 补充对于没有配置相关组织的条件
			QFilter orgFilter = new QFilter(dimObjFieldKey1, "not in", allDimObjIds1);

			if (StringUtils.isNotEmpty(dimObjFieldKey2)) {
				orgFilter.and(new QFilter(dimObjFieldKey2, "not in", allDimObjIds2));
			}

			result = result.or(orgFilter);
		}

		String qFilterLogInfo = result == null ? "null" : result.toString();
		logger.info("DataRuleResult转化为QFilter后： " + qFilterLogInfo);

		return result;
	}

	public static Map<String, Set<String>> getPropEntNumAndKeysMap(String pEntityNum) {
		// Loads the entity metadata and delegates.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
		return getPropEntNumAndKeysMap(entityType);
	}

	public static Map<String, Set<String>> getPropEntNumAndKeysMap(MainEntityType entityType) {

		Map<String, Set<String>> propEntNumAndKeysMap = new HashMap<>(16);

		// Groups field keys by the base data entity they reference, counting only base data fields
		// with a non-empty alias.
		Map<String, IDataEntityProperty> allFields = entityType.getAllFields();

		for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {

			String propKey = entry.getKey();
			IDataEntityProperty idep = entry.getValue();

			if (!(idep instanceof BasedataProp) || (idep instanceof BasedataProp && StringUtils.isEmpty(
					idep.getAlias()))) {
				continue;

			}
			String propBaseEntNum = ((BasedataProp) idep).getBaseEntityId();
			String parentKeyPrefix = "";
			IDataEntityType parentProp = idep.getParent();

			// Fields of an entry or sub-entry get the parent name as a prefix, for example
			// "entry.material".
			String parentPropKey = parentProp.getName();
			if (parentProp instanceof EntryType || parentProp instanceof SubEntryType) {
				parentKeyPrefix = parentPropKey + ".";
			}

			propKey = parentKeyPrefix + propKey;
			propEntNumAndKeysMap.computeIfAbsent(propBaseEntNum, k -> new HashSet<>(16)).add(propKey);
		}
		return propEntNumAndKeysMap;
	}

	public static Map<String, String> getPropKeyAndEntNumMap(String entityName) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
		return getPropKeyAndEntNumMap(entityType);
	}

	/**
	 * Inverts the grouping into key to entity; each field key comes from one field, so no key is
	 * listed under two entities.
	 */
	public static Map<String, String> getPropKeyAndEntNumMap(Map<String, Set<String>> propEntNumAndKeysMap) {

		Map<String, String> result = new HashMap<>(16);

		for (Map.Entry<String, Set<String>> entry : propEntNumAndKeysMap.entrySet()) {

			String propEntNum = entry.getKey();

			Set<String> propKeys = entry.getValue();

			for (String propKey : propKeys) {
				result.put(propKey, propEntNum);
			}
		}

		return result;
	}

	/**
	 * Builds the grouping from metadata and inverts it.
	 */
	public static Map<String, String> getPropKeyAndEntNumMap(MainEntityType entityType) {
		Map<String, Set<String>> propEntNumAndKeysMap = getPropEntNumAndKeysMap(entityType);

		return getPropKeyAndEntNumMap(propEntNumAndKeysMap);
	}

	/**
	 * 已废弃，保留空实现以兼容旧调用
	 * @param filterColumns
	 * @param entityType
	 */
	@Deprecated
	public static void addExtraColumnForTrdBaseData(List<Map<String, Object>> filterColumns,
													MainEntityType entityType) {}

	/**
	 * 已废弃，保留空实现以兼容旧调用
	 * @param filterColumns
	 * @param entityType
	 */
	@Deprecated
	public static void addExtraColumnForTrdBaseData(List<Map<String, Object>> filterColumns,
													MainEntityType entityType, int recursiveLevel) {}

	/**
	 * 在列表上，去掉对应字段别名为空的列
	 *
	 *
	 * @param filterColumns
	 * @param entityType
	 *
	 */
	public static void removeExtraColumn(List<Map<String, Object>> filterColumns,
										 MainEntityType entityType) {

		// Removes filter columns whose field has a blank alias; a dotted name such as "entry.x" is
		// checked by its first segment.
		Map<String, IDataEntityProperty> allFields = entityType.getAllFields();

		Iterator<Map<String, Object>> iter = filterColumns.iterator();

		while (iter.hasNext()) {// 遍历尝试移除附加字段

			Map<String, Object> map = iter.next();

			String fieldName = (String) map.get(FIELDNAME);

			if (fieldName.indexOf('.') != -1) {// 兼容分录字段和基础资料字段
				fieldName = fieldName.split("\\.")[0];
			}

			IDataEntityProperty dataEntityProperty = allFields.get(fieldName);

			String alias = dataEntityProperty.getAlias();

			if (StringUtils.isBlank(alias)) {
				iter.remove();
			}
		}

	}

	/**
	 * 从缓存中获取参数设置中的数据
	 *
	 * @param key 参数键值
	 *
	 */
	public static Object getParameterFromCache(String key) {
		// Reads the base application's parameters for the organisation ROOT_ORG_ID with view "15"
		// and account book 0; a missing parameter map gives null.
		AppParam appParam = new AppParam();
		appParam.setAppId(PermIdConst.APPID_BASE);
		appParam.setViewType("15"); // bizorg
		appParam.setOrgId(ROOT_ORG_ID);
		appParam.setActBookId(0L);
		Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		return paramMap == null ? null : paramMap.get(key);
	}
	
	/**
	 * 是否启用了 【单业务关系权限逻辑】
	 *
	 * @return true：已启用；false：未启用
	 */
	public static boolean isEnableSingleBizRole() {
		// Reads the system parameter isenablesinglebizrole.
		return isEnableSysParam("isenablesinglebizrole");
	}

	/**
	 * 获取指字段的系统参数是否启用
	 * @param sysParamKey
	 * @return
     */
	public static boolean isEnableSysParam(String sysParamKey) {
		// The value's string form is parsed with Boolean.parseBoolean, so only "true" in any
		// letter case enables; a missing value means disabled.
		Object isEnable = PermCommonUtil.getParameterFromCache(sysParamKey);
		if (isEnable != null && Boolean.parseBoolean(isEnable.toString()))
			return true;
		else
			return false;
	}

	/**
	 * 是否启用了 【强制使用数据规则逻辑】
	 * @return true：已启用；false：未启用
	 */
	public static boolean isEnableForceUseDataRule() {
		return isEnableSysParam("enableforcedatarule");
	}
	
	/**
	 * 是否启用了 【超范围手动分配/自动匹配逻辑】
	 * @return true：已启用；false：未启用
	 */
	public static boolean isEnableOverAllAutoMatch() {
		return isEnableSysParam("enableautomatch");
	}

	/**
	 * 是否启用了 【是否启用有效期校验逻辑】
	 * @return true：已启用；false：未启用
	 */
	public static boolean isEnableValidateTime() {
		return isEnableSysParam("enablepermvalidatetime");
	}
	
	/**
	 * 是否启用了 【是否无权限按钮隐藏】
	 * @return true：已启用；false：未启用
	 */
	public static boolean isEnableNoPermBtnHide() {
		return isEnableSysParam("enable_nopermbtnhide");
	}
	
	/**
	 * 是否启用了 【保存修改前数据】
	 * @return true：已启用；false：未启用
	 */
	public static boolean isEnablePermLog() {
		return isEnableSysParam("enablepermlog");
	}
	
	/**
	 * 是否启用授权变更立即生效
	 * @return
	 */
	public static boolean isEnableAuthorityChangeNotice() {
		return isEnableSysParam("authoritychangenotice");
	}

	public static boolean isEnableSysAuthority() {
		return isEnableSysParam("sysauthority");
	}

	/**
	 * 获取系统参数:管理员层数,默认5，最大8
	 * @return
	 */
	public static int getAdminLevelLimit() {
		// Defaults to 5 and caps a configured value at 8, for example 10 becomes 8; the stored
		// value is cast to Integer.
		int result = 5;
		Object adminLevelLimit = getParameterFromCache("admin_level_limit");
		if (adminLevelLimit != null) {
			result = ((Integer) adminLevelLimit).intValue();
			if (result > 8) {

				result = 8;
			}
		}
		return result;
	}

	/**
	 * Description: 获取需要在各业务应用中控制的基础资料实体编号列表 !!! 废弃,直接在PERM_OVERALLPROP表中查
	 * 公式: Parameters: []
	 *
	 */
	@Deprecated
	public static List<String> getOverAllCtrlBdEntNums() {

		List<String> result = new ArrayList<>(10);

		// Returns the entity id of every perm_overallprop row that has one.
		Map<Object, DynamicObject> allEntityInfo = BusinessDataServiceHelper.loadFromCache("perm_overallprop",
				"entity", null);

		for (DynamicObject dObj : allEntityInfo.values()) {

			String entNum = dObj.getString("entity.id");

			if (StringUtils.isNotEmpty(entNum)) {

				result.add(dObj.getString("entity.id"));
			}
		}

		return result;
	}

	/**
	 *
	 * 取得当前系统中所有有效的组织ID
	 *
	 *
	 * @return
	 *
	 */
	public static List<Long> getAllOrgIds() {
		// Lists every enabled organisation id.
		return DB.query(DBRoute.main, "select fid orgId from t_org_org where fenable = '1'",
				new Object[0], new ResultSetHandler<List<Long>>() {

					@SuppressWarnings("deprecation")
					@Override
					public List<Long> handle(ResultSet result) throws SQLException {

						List<Long> orgIdList = new ArrayList<>(10000);

						while (result.next()) {

							Long orgId = result.getLong("orgId");

							orgIdList.add(orgId);
						}
						return orgIdList;
					}
				});
	}

	/**
	 * 取得当前登陆态中所有的用户ID
	 *
	 * @return
	 */
	public static Set<Long> getAllLoginUserIds() {

		Set<Long> allLoginUserIds = new HashSet<>(8);

		// Collects the user ids of all sessions in the current account; a user with several
		// sessions appears once.
		String accountId = RequestContext.get().getAccountId();

		String[] parameters = { "userId" };
		List<Map<String, String>> sessions = SessionQuery.getAllSessions(accountId, parameters);

		for (Map<String, String> map : sessions) {
			allLoginUserIds.add(Long.valueOf(map.get("userId")));
		}

		return allLoginUserIds;
	}

	/**
	 *
	 * 判断起始时间是否比结束时间更早
	 *
	 * @param startTime
	 * @param endTime
	 * @return true，如果start在end前； false,如果开始、截止时间为null，或者开始时间不早于截止时间
	 *
	 */
	public static boolean isValidateTimeInput(Date startTime, Date endTime) {

		// Both times must be present and the start strictly earlier.
		if ((startTime == null) || (endTime == null)) {
			return false;
		}

		return startTime.before(endTime);
	}

	/**
	 *
	 * 判断一组起始、截止时间与另一组起始、截止时间是否有交集
	 *
	 * @param startTime1
	 * @param endTime1
	 * @param startTime2
	 * @param endTime2
	 * @return true,如果有交集 ； false, 如果没有交集
	 *
	 */
	public static boolean isTimeCross(Date startTime1, Date endTime1, Date startTime2, Date endTime2) {

		// Compares with strict before and after, so ranges that only touch at an endpoint give
		// false, while one range inside another gives true, for example 1 to 10 against 3 to 5.
		if ((startTime1.before(startTime2) && endTime1.after(startTime2))
				|| (startTime1.before(endTime2) && endTime1.after(endTime2))) {
			return true;
		}

		return (startTime2.before(startTime1) && endTime2.after(startTime1))
				|| (startTime2.before(endTime1) && endTime2.after(endTime1));

	}

	public static Date processDateMilSecPart(Date date) {

		// Changes and returns the same Date, cutting a millisecond part above 500 by 500, for
		// example 999 becomes 499.
		long milliseconds = date.getTime();
		long mod = milliseconds % 1000; // 毫秒部分

		if (mod > 500L) {
			milliseconds -= 500L;
			date.setTime(milliseconds);
		}

		return date;
	}

	/**
	 * 取得当前平台中的所有表单（实体）编码与名称的映射关系
	 *
	 * @return Map,key为实体编号，value为当前语言下的实体名称
	 *
	 */
	public static Map<String, String> getAllEntNumAndNameMap() {
		// Names come in the language of the current request.
		return FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
	}

	/**
	 * 从权限控制方案表中查询数据，获取到entityNum和控制方案的映射
	 *
	 * @return
	 */
	public static Map<String, PermissionControlType> getPermControlType() {
		// Loads every entity's serialized control scheme from the meta route and parses the
		// schemes in parallel into a map keyed by entity number.
		ConcurrentHashMap<String, PermissionControlType> map = new ConcurrentHashMap<String, PermissionControlType>(8);
		DataSet queryDs = null;
		try {
			String sql = "select FNUMBER, FDATA from T_META_ENTITY where FKEY = 'CtrlType' and FTYPE = "
					+ RuntimeMetaType.PermissionControlType.getValue();
			queryDs = DB.queryDataSet("kd.bos.permission.cache.util.PermCommonUtil.getPermControlType",
					DBRoute.meta, sql);
			List<Map<String, String>> list = new ArrayList<Map<String, String>>(2560);
			Map<String, String> oneMap = null;
			while (queryDs.hasNext()) {
				Row row = queryDs.next();
				oneMap = new HashMap<>(2);
				String entityNum = row.getString("FNUMBER");
				String fdata = row.getString("FDATA");
				oneMap.put("entityNum", entityNum);
				oneMap.put("fdata", fdata);
				list.add(oneMap);
			}
			// Parsing is skipped when no rows were read.
			if(!CollectionUtils.isEmpty(list)) {
				getFinalMapAndRebuildEntNumSet(list, map);
			}
		} catch (Exception e) {
			logger.error("PermCommonUtil-getPermControlType error", e);
			return map;
		} finally {
			closeDataSet(queryDs);
		}
		return map;

	}

	/**
	 * 拆分list，多线程解析权限控制方案
	 * 
	 * @param list
	 * @param map
	 * @throws Exception
	 */
	private static void getFinalMapAndRebuildEntNumSet(final List<Map<String, String>> list,
			ConcurrentHashMap<String, PermissionControlType> map) throws Exception {
		try {
			// The rows are split into m batches with ListUtil.averageAssign, and each batch is
			// parsed by a separate pool task.
			final int m = SqlUtil.getBatchCount(2000, list.size());
			// Each task counts the latch down in its finally block, so the wait below also ends
			// for tasks that fail.
			CountDownLatch countDownLatch = new CountDownLatch(m);
			List<Future<Map<String, Object>>> futureList = new LinkedList<Future<Map<String, Object>>>();
			List<List<Map<String, String>>> listAvg = ListUtil.averageAssign(list, m);
			for (int i = 0; i < listAvg.size(); i++) {
				final List<Map<String, String>> schemeList = listAvg.get(i);
				futureList.add(pool.submit(new Callable<Map<String, Object>>() {
					@Override
					public Map<String, Object> call() throws Exception {
						try {
							Map<String, Object> schemeResultMap = new HashMap<String, Object>(2);
							int schemeSize = schemeList.size();
							// Rows with blank scheme data are left out of the parsed map.
							ConcurrentHashMap<String, PermissionControlType> scheme_map = new ConcurrentHashMap<String, PermissionControlType>(schemeSize);
							PermissionControlType pct = null;
							for (Map<String, String> schemeMap : schemeList) {
								String entityNum = schemeMap.get("entityNum");
								String fdata = schemeMap.get("fdata");
								if (StringUtils.isNotEmpty(fdata)) {
									pct = SerializationUtils.fromJsonString(fdata, PermissionControlType.class);
									scheme_map.put(entityNum, pct);
								}
							}
							schemeResultMap.put("scheme_map", scheme_map);
							return schemeResultMap;
						} catch (Exception e) {
							logger.error("PermCommonUtil.getFinalMapAndRebuildEntNumSet.call error.", e);
							throw new Exception("PermCommonUtil.getFinalMapAndRebuildEntNumSet.call error.");
						} finally {
							if (null != countDownLatch) {
								countDownLatch.countDown();
							}
						}
					}
				}));
			}
			// Waits for the tasks before merging; a failed task's get throws, which is logged by
			// the outer catch while batches already merged stay in the map.
			countDownLatch.await();
			
			for (Future<Map<String, Object>> listFuture : futureList) {
				Map<String, Object> part = listFuture.get();
				ConcurrentHashMap<String, PermissionControlType> scheme_map = (ConcurrentHashMap<String, PermissionControlType>) part.get("scheme_map");
				map.putAll(scheme_map);
			}
		} catch (Exception e) {
			logger.error("PermCommonUtil.getFinalMapAndRebuildEntNumSet error", e);
		}
	}

	/**
	 * 如果dimension和数据库中的维度不一致，那么就视为false，这样就不会出现不是基础资料维度的单据设置基础资料的功能权限
	 *
	 * @param dimension
	 * @param ifControlMap
	 */
	public static void ifCtrlAndMatchDim(String dimension, Map<String, String> ifControlMap) {
		// Fills ifControlMap with "true" or "false" per entity for the requested dimension,
		// keeping values already present.
		if (StringUtils.isNotEmpty(ifControlMap.get(FLAG_HASLOADEDFROMCACHE))) {
			return;
		}
		Map<String, PermissionControlType> permControlTypeMap = getPermControlType();
		for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
			String entityNum = entry.getKey();
			PermissionControlType permControl = entry.getValue();
			// An empty scheme is set to "false" even when the map already held a value.
			if (permControl.isEmptyObject()) {
				ifControlMap.put(entityNum, "false");
				continue;
			}
			String ifControl = ifControlMap.get(entityNum);
			if (StringUtils.isEmpty(ifControl)) {
				ifControlMap.put(entityNum, "true");
				// 进行默认值赋值中，首先判断是否有进行功能权限控制
				boolean isCtrlFunction = permControl.isControlFunction();
				String curDim = permControl.getDimension();
				// A blank or "DIM_NULL" dimension is treated as the organisation dimension.
				if (StringUtils.isEmpty(curDim) || "DIM_NULL".equals(curDim)) {
					curDim = "DIM_ORG";// 默认给业务组织维度
				}
				// 如果dimension为空，那么设为不需要维度控制
				if (StringUtils.isEmpty(dimension)) {
					ifControlMap.put(entityNum, "false");
					continue;
				}
				// The entity stays "true" only when it controls function permissions and its
				// dimension equals the requested one, for example a DIM_NULL entity with function
				// control and a request for DIM_ORG stays "true".
				if (isCtrlFunction && ("DIM_NULL".equals(curDim) || curDim.equals(dimension))) {
					continue;
				} else {
					// 不进行权限控制的单据，默认给false
					ifControlMap.put(entityNum, "false");
				}
			}
		}
	}

	public static Map<String, Boolean> getEntityCtrlMap(String dimension) {

		// Same rules as ifCtrlAndMatchDim, but every entity is evaluated into a new map and
		// nothing is kept from earlier calls.
		Map<String, PermissionControlType> permControlTypeMap = getPermControlType();
		if (CollectionUtils.isEmpty(permControlTypeMap)) {
			return new HashMap<String, Boolean>(1);
		}
		Map<String, Boolean> map = new HashMap<>(permControlTypeMap.size());

		for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
			String entityNum = entry.getKey();
			map.put(entityNum, Boolean.TRUE);
			PermissionControlType permControl = entry.getValue();
			if (permControl.isEmptyObject()) {
				map.put(entityNum, Boolean.FALSE);
				continue;
			}

			String curDim = permControl.getDimension();
			if (StringUtils.isEmpty(curDim) || "DIM_NULL".equals(curDim)) {
				curDim = "DIM_ORG";// 默认给业务组织维度
			}
			// 如果dimension为空，这里就当成是false
			if (StringUtils.isEmpty(dimension)) {
				map.put(entityNum, Boolean.FALSE);
				continue;
			}

			// 进行默认值赋值中，首先判断是否有进行功能权限控制
			boolean isCtrlFunction = permControl.isControlFunction();
			if (isCtrlFunction && ("DIM_NULL".equals(curDim) || curDim.equals(dimension))) {
				continue;
			} else {
				// 不进行权限控制的单据，默认给false
				map.put(entityNum, Boolean.FALSE);
			}
		}
		return map;
	}

	/**
	 * 根据数据库中的权限控制方案，判断各实体是否进行功能权限控制，结果写入ifControlMap（已有值的实体不覆盖）
	 *
	 * @param ifControlMap
	 */
	public static void isControlPerm(Map<String, String> ifControlMap) {
		// Same as ifCtrlAndMatchDim without the dimension test: an entity without a value becomes
		// "true" when it controls function permissions and "false" otherwise.
		if (StringUtils.isNotEmpty(ifControlMap.get(FLAG_HASLOADEDFROMCACHE))) {
			return;
		}
		Map<String, PermissionControlType> permControlTypeMap = getPermControlType();
		for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
			String entityNum = entry.getKey();
			PermissionControlType permControl = entry.getValue();
			if (permControl.isEmptyObject()) {
				ifControlMap.put(entityNum, "false");
				continue;
			}
			String ifControl = ifControlMap.get(entityNum);
			if (StringUtils.isEmpty(ifControl)) {
				ifControlMap.put(entityNum, "true");
				// 进行默认值赋值中，首先判断是否有进行功能权限控制
				boolean isCtrlFunction = permControl.isControlFunction();
				if (isCtrlFunction) {
					continue;
				} else {
					// 不进行权限控制的单据，默认给false
					ifControlMap.put(entityNum, "false");
				}
			}
		}
	}

	/**
	 * 如果用户不是管理员，则显示特定提示，并且弹出框取消操作
	 *
	 * @param e
	 */
	public static void showMesIfUserIsNotAdmin(PreOpenFormEventArgs e) {
		long userId = RequestContext.get().getCurrUserId();
		boolean isAdmin = PermissionServiceHelper.isAdminUser(userId);
		boolean isCosmic = PermCommonUtil.isCosmicUser(userId);
		// The non-short-circuit & evaluates both checks; the form opening is cancelled with a
		// message for anyone who is neither an admin user nor user 10.
		if (!isAdmin & !isCosmic) {
			e.setCancel(true);
			e.setCancelMessage(
					ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。", "PermCommonUtil_0",
							"bos-permission-cache", new Object[0]));
		}
	}

	/**
	 * 判断实体是否在全用户域内
	 *
	 * @param appId
	 * @return
	 */
	public static boolean checkPermInAllUserApp(String appId, String entityNum) {
		boolean isAllUserApp = false;
		// A blank app id is taken from the entity's own form.
		if (StringUtils.isEmpty(appId)) {
			appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
		}
		// Any failure reading the app metadata, including a missing app, falls back to
		// BizAppServiceHelp.isAllUserApp.
		try {
			AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
			isAllUserApp = appInfo.isAllUserApp();
		} catch (Exception e) {
			isAllUserApp = BizAppServiceHelp.isAllUserApp(appId);
		}
		// True when the app is open to all users and the entity is not registered for it in
		// perm_alluserappent, for example an all-user app registering only [x] gives true for y
		// and false for x.
		if (isAllUserApp) {// 表单在全用户域内
			Map<String, List<String>> checkPermAllUserAppEntMap = getCheckPermAllUserAppEntMap();
			List<String> checkPermEntNums = checkPermAllUserAppEntMap.get(appId);
			if (checkPermEntNums == null || checkPermEntNums.isEmpty() || !checkPermEntNums.contains(entityNum)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断权限项是否存在
	 *
	 * @param permItemId
	 * @return
	 */
	public static boolean isValidPermItemId(String permItemId) {
		DynamicObject permItemObj = null;
		boolean result;
		try {
			// Any failure while loading counts as invalid; a missing item is also logged.
			permItemObj = BusinessDataServiceHelper.loadSingleFromCache(permItemId, "perm_permitem");
			result = permItemObj != null;
		} catch (Exception e) {
			logger.error("PermCommonUtil.isValidPermItemId() occur Exception!", e);
			return false;
		}
		if (!result) {
			logger.error("PermCommonUtil.isValidPermItemId(): permItemId is not valid !");
		}
		return result;
	}

	/**
	 * 调用实施配置中心注册的服务，获取黑名单的裁剪元数据信息
	 *
	 * @return Map{appId={<实体标识,{功能权限项ID-1, 功能权限项ID-2, ..., 功能权限项ID-N}>}，未注册或调用失败时返回null
	 */
	public static Map<String, Map<String, List<String>>> getImplCfgCtrlAppList() {
		Map<String, Map<String, List<String>>> result = null;
		// Reads the service registration with id 1 and returns null when there is none.
		CustomPermServInfo custPermServInfo = CustomPermServInfo.getCustPermServInfo(1L);
		if (custPermServInfo == null) {
			return null;
		}

		String servAppNum = custPermServInfo.getServAppNum();
		String servFactory = custPermServInfo.getServiceFactory();
		String servName = custPermServInfo.getServiceName();
		String methodName = custPermServInfo.getMethodName();

		Object customResult = null;
		try {
			// Looks up the dispatch service of the registered app and invokes the registered
			// factory, service and method with no arguments; any failure is logged and null is
			// returned.
			DispatchService service = (DispatchService) ServiceLookup.lookup(DispatchService.class, servAppNum);
			customResult = service.invoke(servFactory, servName, methodName, new Object[0]);
			result = (Map<String, Map<String, List<String>>>) customResult;
		} catch (Exception e) {
			String errMsg = ResManager.loadKDString("\u83b7\u53d6\u5b9e\u65bd\u914d\u7f6e\u4e2d\u5fc3\u9ed1\u540d\u5355\u7684\u88c1\u526a\u5143\u6570\u636e\u4fe1\u606f\u7684\u63a5\u53e3\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u6ce8\u518c\u7684\u670d\u52a1\u662f\u5426\u6b63\u786e\u3002",
					"PermCommonUtil_2", "bos-permission-cache", new Object[0]);
			logger.error(errMsg);
			logger.error(e);
		}

		return result;
	}

	/**
	 * 基于实施中心配置的元数据数据规则，生成黑名单。
	 * 
	 * @return Map。
	 *         {@link kd.bos.permission.cache.util.PermCommonUtil#getImplCfgCtrlAppList()}
	 */
	public static Map<String, Object> getImpleConfigBlack() {

		/**
		 * 黑名单key和对应的value里的数据
		 * 权限黑名单key：permissionBlack value: Map{appId={<实体标识,{功能权限项ID-1, 功能权限项ID-2, ..., 功能权限项ID-N}>}
		 * 实体黑名单key：entityBlack value: Map{appId=[实体标识]}
		 * 应用黑名单key：appBlack value: [应用id]
		 * 云黑名单key：cloudBlack value: [云id]
		 */
		Map<String, Map<String, List<String>>>  impleConfigBlackMap = getImplCfgCtrlAppList();

		// Reduces the configured blacklist to the coarsest level it covers: an entity is
		// blacklisted only with all of its permission items, an app only with all of its forms,
		// and a cloud only with all of its apps.
		if (CollectionUtils.isEmpty(impleConfigBlackMap)) {
			return new HashMap<String, Object>(1);
		}

		Set<String> cloudBlackSet = new HashSet<>(8);
		Set<String> appBlackSet = new HashSet<>(8);
		Map<String, Set<String>> entityBlackMap = new HashMap<>(8);
		Map<String, Set<String>> copyEntityBlackMap = new HashMap<>(8);
		Map<String, List<String>> entityAndPerms = new HashMap<>();
		Map<String, Object> blackMap = new HashMap<>();


		// Every configured app starts as an app-blacklist candidate, and its entities are copied
		// twice: entityBlackMap becomes the result and copyEntityBlackMap is used up while
		// checking publication.
		for(Map.Entry<String, Map<String, List<String>>> appEntry: impleConfigBlackMap.entrySet()) {
			String appId = appEntry.getKey();
			appBlackSet.add(appId);
			Map<String, List<String>> entityAndPermsMap = appEntry.getValue();
			entityAndPerms.putAll(entityAndPermsMap);
			if (!CollectionUtils.isEmpty(entityAndPermsMap)) {
				Set<String> entities = entityAndPermsMap.keySet();
				Set<String> entityNums = new HashSet<>();
				entityNums.addAll(entities);
				Set<String> entityNumsTemp = new HashSet<>();
				entityNumsTemp.addAll(entities);
				entityBlackMap.put(appId, entityNums);
				copyEntityBlackMap.put(appId, entityNumsTemp);
			}
		 }

		if (!(null == entityAndPerms  || entityAndPerms.size() <= 0)) {
			DataSet releaseAppFormDS = null;
			DataSet primordialAppFormDS = null;
			DataSet selectCloudBlackDS = null;
			DataSet cloudFilterDS = null;
			DataSet copyDS = null;
			try {
				StringBuilder sql = new StringBuilder();
				// Counts the permission items each configured entity binds in t_perm_functionperm.
				sql.append(
						"select fentitytypeid formNum ,count(fpermitemid) count from t_perm_functionperm where "
								+ "fentitytypeid in ( ");
				StringBuilder entityNumSB = new StringBuilder();
				List<Object> entityNumParams = new ArrayList<>(entityAndPerms.size());
				boolean isFirst = true;
				for (String entityNum : entityAndPerms.keySet()) {
					if (isFirst) {
						entityNumSB.append('?');
						isFirst = false;
					} else {
						entityNumSB.append(',').append('?');
					}
					entityNumParams.add(entityNum);
				}
				sql.append(entityNumSB).append(')').append(" group by formNum");

				Map<String, Integer> formPermissionCountMap = DB.query(DBRoute.permission, sql.toString(),
						entityNumParams.toArray(),
						new ResultSetHandler<Map<String, Integer>>() {
							@Override
							public Map<String, Integer> handle(ResultSet rs) throws Exception {
								Map<String, Integer> result = new HashMap<>(16);
								while (rs.next()) {
									result.put(rs.getString("formNum"), rs.getInt("count"));
								}
								return result;
							}
						});

				for(Map.Entry<String, Map<String, List<String>>> appEntry: impleConfigBlackMap.entrySet()) {
					String appId = appEntry.getKey();
					Map<String, List<String>> entityAndPermsMap = appEntry.getValue();
					if(!CollectionUtils.isEmpty(entityAndPermsMap) && !CollectionUtils.isEmpty(formPermissionCountMap)) {
							for(Map.Entry<String, List<String>> entityEntry: entityAndPermsMap.entrySet()) {
								String entityNumber = entityEntry.getKey();
								List<String> permissions = entityEntry.getValue();
							// An entity stays entity-blacklisted only if the configuration lists
							// at least as many items as are bound, for example 2 listed against 3
							// bound removes it and 3 listed keeps it; an app left with no entities
							// is removed from both maps.
							if (formPermissionCountMap.containsKey(entityNumber)) {// 传过来的实体功能权限少于数据库中的功能权限，则从实体黑名单中移除该实体
								if (CollectionUtils.isEmpty(permissions) || permissions
										.size() < formPermissionCountMap.get(entityNumber).intValue()) {
									Set<String> entityNums = entityBlackMap.get(appId);
									Set<String> entityNumsTemp = copyEntityBlackMap.get(appId);
									entityNums.remove(entityNumber);
									entityNumsTemp.remove(entityNumber);
									// 应用下已无实体黑名单时，移除该应用
									if(CollectionUtils.isEmpty(entityNums)){
										entityBlackMap.remove(appId);
										copyEntityBlackMap.remove(appId);
									}
								}
							}
						}
					}
				}

				// With no entity-level entries left, only the permission blacklist is returned.
				if (CollectionUtils.isEmpty(entityBlackMap)){
					blackMap.put("permissionBlack", impleConfigBlackMap);
					return blackMap;
				}

				// The configured app ids are quoted straight into the IN text of the next two
				// queries.
				StringBuilder appIdSql = new StringBuilder();
				isFirst = true;
				for(String appId : impleConfigBlackMap.keySet()){
					if(isFirst){
						appIdSql.append('\'').append(appId).append('\'');
						isFirst = false;
					}else {
						appIdSql.append(',').append('\'').append(appId).append('\'');
					}
				}
				// Forms originally belonging to the apps, limited to non-template bill and base
				// form models of type '0'.
				StringBuilder primordialAppForm = new StringBuilder();
				primordialAppForm.append(
						"SELECT buf.fbizappid appId ,ed.fnumber formNum FROM t_meta_bizunitrelform buf inner join "
								+ "t_meta_entitydesign ed on buf.fformid = ed.fid"
								+ " where buf.fbizappid in(");
				primordialAppForm.append(appIdSql).append(')')
						.append(" and ed.fistemplate = '0' and ed.ftype = '0' ")
						.append(" and ed.fmodeltype in('BillFormModel', 'BaseFormModel') ");
				primordialAppFormDS = DB.queryDataSet("primordialAppForm", DBRoute.meta, primordialAppForm.toString());

				StringBuilder releaseAppForm = new StringBuilder();
				// Forms published to the apps; the inner join keeps only published forms that are
				// also original forms of one of these apps, and the union adds the original forms.
				releaseAppForm.append("select fbizappid appId,fbizobjid formNum from t_perm_bizobjapp a where fbizappid in(")
						.append(appIdSql).append(')');
				releaseAppFormDS =	DB.queryDataSet("releaseAppForm", DBRoute.permission, releaseAppForm.toString());

				releaseAppFormDS = releaseAppFormDS.join(primordialAppFormDS.copy(), JoinType.INNER).on("formNum", "formNum")
						.select(new String[]{"appId"}, new String[]{"formNum"}).finish();

				releaseAppFormDS = releaseAppFormDS.union(primordialAppFormDS);

				// Each (app, form) row ticks the form off the app's working set; a form not in
				// that set means the app has a form that is not blacklisted, so the app drops out
				// of the app blacklist.
				while (releaseAppFormDS.hasNext()) {
					Row row = releaseAppFormDS.next();
					String formNum = row.getString("formNum");
					String appId = row.getString("appId");

					if(!appBlackSet.contains(appId)){
						continue;
					}

					Set<String> entities = copyEntityBlackMap.get(appId);
					if (!CollectionUtils.isEmpty(entities) && entities.contains(formNum)) {
						entities.remove(formNum);
					}else {
						appBlackSet.remove(appId);
					}
				}

				// With no whole app blacklisted, the entity and permission blacklists are
				// returned.
				if (CollectionUtils.isEmpty(appBlackSet)){
					blackMap.put("entityBlack", entityBlackMap);
					blackMap.put("permissionBlack", impleConfigBlackMap);
					return blackMap;
				}

				// Collects every app with a blank master id in the clouds of the blacklisted apps.
				StringBuilder selectCloudBlackSql = new StringBuilder();
				selectCloudBlackSql
						.append("select fid,fbizcloudid from t_meta_bizapp where fbizcloudid in (select fbizcloudid from "
								+ "t_meta_bizapp where fid in(");
				StringBuilder appBlackSetSql = new StringBuilder();
				isFirst = true;
				for (String appId : appBlackSet) {
					if (isFirst) {
						appBlackSetSql.append('\'').append(appId).append('\'');
						isFirst = false;
					} else {
						appBlackSetSql.append(',').append('\'').append(appId).append('\'');
					}
				}
				selectCloudBlackSql.append(appBlackSetSql);
				selectCloudBlackSql.append("))").append(" and fmasterid = ' '");
				selectCloudBlackDS = DB.queryDataSet("selectCloudBlackList", DBRoute.meta, selectCloudBlackSql.toString());
				// The copy is taken before the first pass consumes the DataSet, so the same rows
				// can be scanned again below.
				copyDS = selectCloudBlackDS.copy();
				while (selectCloudBlackDS.hasNext()) {
					Row row = selectCloudBlackDS.next();
					cloudBlackSet.add(row.getString("fbizcloudid"));
				}

				StringBuilder selectDelCloudSql = new StringBuilder();
				// Any app in those clouds that is not blacklisted removes its cloud, so a cloud
				// stays only if all of its apps are blacklisted.
				selectDelCloudSql.append(" fid not in(").append(appBlackSetSql).append(')');
				cloudFilterDS = copyDS.filter(selectDelCloudSql.toString());
				while (cloudFilterDS.hasNext()) {
					Row row = cloudFilterDS.next();
					cloudBlackSet.remove(row.getString("fbizcloudid"));
				}
			} finally {
				closeDataSet(releaseAppFormDS, primordialAppFormDS, selectCloudBlackDS, cloudFilterDS, copyDS);
			}
		}
		// Reached when the configuration has no entities at all, or after every reduction step.
		blackMap.put("permissionBlack", impleConfigBlackMap);
		blackMap.put("entityBlack", entityBlackMap);
		blackMap.put("appBlack", appBlackSet);
		blackMap.put("cloudBlack", cloudBlackSet);

		return blackMap;
	}

	/**
	 * Description: 根据String类型的入参组合拼接sql的In表达式 入参[a, b, c]返回 'a','b','c'
	 * 
	 * @param params
	 * @return
	 */
	public static String getInSqlExprByStrParam(List<String> params) {
		// Quotes and comma-joins the values, for example [a, b] gives 'a','b'; null or empty input
		// gives "".
		if (!CollectionUtils.isEmpty(params)) {
			StringBuilder sb = new StringBuilder();
			for (String param : params) {
				sb.append('\'').append(param).append('\'').append(',');
			}
			if (sb.length() > 1) {
				sb.deleteCharAt(sb.length() - 1);
			}
			return sb.toString();
		}
		return "";
	}

	/**
	 * 获取全用户域应用列表
	 * 
	 * @return
	 */
	public static List<String> getCheckPermAllUserAppIdList() {

		List<String> result = new ArrayList<>(8);
		try {

			// Any failure is logged and an empty list is returned.
			String sql = "select distinct fappid from t_perm_alluserappent";
			result = DB.query(DBRoute.permission, sql, rs -> {
				List<String> resultList = new ArrayList<>(16);
				while (rs.next()) {
					resultList.add(rs.getString("fappid"));
				}
				return resultList;
			});
		} catch (Exception e) {
			logger.error(e);
		}

		return result;
	}

	/**
	 * 获取全用户域应用与实体对应关系
	 * 
	 * @return
	 */
	public static Map<String, List<String>> getCheckPermAllUserAppEntMap() {

		Map<String, List<String>> resultMap = new HashMap<>(8);
		try {

			// Loads every row of perm_alluserappent and skips those with a blank app or entity;
			// any failure is logged and the map built so far is returned.
			Map<Object, DynamicObject> allUserAppEntMap =
					BusinessDataServiceHelper.loadFromCache("perm_alluserappent", null);

			for (DynamicObject dObj : allUserAppEntMap.values()) {
				if (dObj == null) {
					continue;
				}
				String appId = dObj.getString("app_id");
				if (StringUtils.isEmpty(appId)) {
					continue;
				}
				String entityNum = dObj.getString("entity_id");
				if (StringUtils.isEmpty(entityNum)) {
					continue;
				}

				resultMap.computeIfAbsent(appId, k -> new ArrayList<>()).add(entityNum);
			}
		} catch (Exception e) {
			logger.error(e);
		}
		return resultMap;
	}

	/**
	 *
	 * <b>根据许可的模式类型，判断是否是单组织产品：</b><br>
	 * <li>返回true:单组织产品（模式类型为1） <li>返回false:非单组织产品<br>
	 */
	public static boolean isSingleOrg() {
		ILicenseService licenseService = (ILicenseService) ServiceFactory.getService(ILicenseService.class);
		int modelType = licenseService.getModeType();
		// Only license mode type 1 counts as single-organisation.
		boolean isSingleOrg = modelType == 1;
		return isSingleOrg;
	}

	/**
	 *
	 * <b>从产品化配置中获取表单的禁止访问字段：</b><br>
	 * <hr>
	 * <b>Parameters: </b>formNum, <br>
	 * <b>Returns: </b>List<String>,<br>
	 */
	public static List<String> getFieldKeysFromStdBlackList(String formNum){
		// Delegates to the product setting service for the form's forbidden fields.
		ProductSettingService service = (ProductSettingService) ServiceFactory.getService(ProductSettingService.class);
		List<String> fieldKeys = service.getFormDisVisitField(formNum);
		return fieldKeys;
	}

	/**
	 *
	 * <b>判断是否启用产品化配置（许可模式类型不为3）：</b><br>
	 * <hr>
	 * <b>Returns: </b>boolean<br>
	 */
	public static boolean isEnableProductSetting() {
		ILicenseService licenseService = (ILicenseService) ServiceFactory.getService(ILicenseService.class);
		int modelType = licenseService.getModeType();
		// Every license mode type except 3 enables product settings.
		boolean result = modelType != 3;
		return result;
	}

	/**
	 *
	 * <b>统一产品的操作日志保存格式</b><br>
	 * <hr>
	 * <b>Parameters: </b>opName, 操作.<br>
	 * <b>Parameters: </b>opDescription, 操作的描述.<br>
	 * <b>Parameters: </b>bizObjID, 业务标识.<br>
	 * <b>Parameters: </b>operationTime, 操作时间.<br>
	 * <b>Returns: </b>void<br>
	 */
	public static void addLog(String opName, String opDescription, String bizObjID, Date operationTime) {
		// Uses the login IP of the current request.
		addLog(opName, opDescription, bizObjID, operationTime, RequestContext.get().getLoginIP());
	}

	/**
	 *
	 * <b>统一产品的操作日志保存格式</b><br>
	 * <hr>
	 * <b>Parameters: </b>opName, 操作.<br>
	 * <b>Parameters: </b>opDescription, 操作的描述.<br>
	 * <b>Parameters: </b>bizObjID, 业务标识.<br>
	 * <b>Parameters: </b>operationTime, 操作时间.<br>
	 * <b>Parameters: </b>ip, 客户端ip地址.<br>
	 * <b>Returns: </b>void<br>
	 */
	public static void addLog(String opName, String opDescription, String bizObjID, Date operationTime, String ip) {
		AppLogInfo info = new AppLogInfo();
		info.setUserID(RequestContext.get().getCurrUserId());
		info.setOrgID(RequestContext.get().getOrgId());
		info.setClientType(RequestContext.get().getClient());
		info.setClientIP(ip);
		info.setBizObjID(bizObjID);
		// The business object id is also resolved as a form number to fill the application id.
		info.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(bizObjID));
		info.setOpName(opName);
		info.setOpDescription(opDescription);
		// A null operation time is replaced by the server's current time.
		if (operationTime == null) {
			info.setOpTime(TimeServiceHelper.now());
		} else {
			info.setOpTime(operationTime);
		}
		LogServiceHelper.addLog(info);
	}

	/**
	 * 获取实体的用户字段
	 * @param entityNum
	 * @return
	 */
	public static Map<String, String> getEntityUserFieldMap(String entityNum) {
		Map<String, String> result = new HashMap<>(16);//返回结果
		if(StringUtils.isEmpty(entityNum)){
			return result;
		}
		//获取实体元数据
		MainEntityType mainEntityType  = EntityMetadataCache.getDataEntityType(entityNum);
		//获取实体下所有字段
		DataEntityPropertyCollection properties = mainEntityType.getProperties();
		// Scans top-level properties and one level of entry properties for base data fields that
		// reference bos_user; keys and names are joined with a dot, for example "entry.creator".
		for (IDataEntityProperty property : properties) {
			//基础资料字段
			if(property instanceof BasedataProp){
				BasedataProp prop = (BasedataProp) property;
				String baseEntityId = prop.getBaseEntityId();
				//如果基础资料类型是 用户
				if("bos_user".equals(baseEntityId)){
					//收集
					String fieldNum = property.getName();
					String fieldName = property.getDisplayName().getLocaleValue();
					result.put(fieldNum,fieldName);
				}
			}
			//分录
			if(property instanceof EntryProp){
				EntryProp prop = (EntryProp) property;
				String entryNum = prop.getName();//分录编号
				String entryName = prop.getDisplayName().getLocaleValue();//分录名称
				DataEntityPropertyCollection entryProperties = prop.getItemType().getProperties();//分录字段
				for (IDataEntityProperty entryProperty : entryProperties) {
					if(entryProperty instanceof BasedataProp){
						BasedataProp entryProp = (BasedataProp) entryProperty;
						String baseEntityId = entryProp.getBaseEntityId();
						//如果基础资料类型是 用户
						if("bos_user".equals(baseEntityId)){
							//收集
							String fieldNum = entryNum + "." + entryProperty.getName();
							String fieldName = entryName + "." + entryProperty.getDisplayName().getLocaleValue();
							result.put(fieldNum,fieldName);
						}
					}
				}
			}
		}
		//加入单据本身
		result.put("id", ResManager.loadKDString("单据本身", "PermCommonUtil_1",
				"bos-permission-cache", new Object[0]));
		return result;
	}

	/**
	 * 获取实体中主键为长整型的基础资料类型（包括单据本身）
	 * @param entityNums
	 * @return
	 */
	public static Set<String> getEntityBaseDataType(List<String> entityNums) {
		// Only reference targets with a BIGINT key count. Only
		// top-level fields and one entry level are scanned, and the given entities are always
		// added whatever their key type.
		Set<String> baseDataTypes = new HashSet<>(16);
		if(CollectionUtils.isEmpty(entityNums)){
			return baseDataTypes;
		}
		// Each referenced entity's metadata is loaded to read its primary-key column type.
		for (String entityNum : entityNums) {
			//获取实体元数据
			MainEntityType mainEntityType  = EntityMetadataCache.getDataEntityType(entityNum);
			//获取实体下所有字段
			DataEntityPropertyCollection properties = mainEntityType.getProperties();
			for (IDataEntityProperty property : properties) {
				//基础资料字段
				if(property instanceof BasedataProp){
					BasedataProp prop = (BasedataProp) property;
					String baseEntityId = prop.getBaseEntityId();
					MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
					int dbType = baseEntityType.getPrimaryKey().getDbType();
					//只要主键为长整型的基础资料
					if(dbType != Types.BIGINT){
						continue;
					}
					baseDataTypes.add(baseEntityId);
				}
				//分录
				if(property instanceof EntryProp){
					EntryProp prop = (EntryProp) property;
					DataEntityPropertyCollection entryProperties = prop.getItemType().getProperties();//分录字段
					for (IDataEntityProperty entryProperty : entryProperties) {
						if(entryProperty instanceof BasedataProp){
							BasedataProp entryProp = (BasedataProp) entryProperty;
							String baseEntityId = entryProp.getBaseEntityId();
							MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
							int dbType = baseEntityType.getPrimaryKey().getDbType();
							//只要主键为长整型的基础资料
							if(dbType != Types.BIGINT){
								continue;
							}
							baseDataTypes.add(baseEntityId);
						}
					}
				}
			}
		}
		//加入单据本身
		baseDataTypes.addAll(entityNums);
		return baseDataTypes;
	}

	/**
	 * 获取实体的基础资料字段
	 * @param entityNum
	 * @return
	 */
	public static Map<String, String> getEntityBaseDataField(String entityNum) {
		Map<String, String> result = new HashMap<>(16);//返回结果
		if(StringUtils.isEmpty(entityNum)){
			return result;
		}
		//获取实体元数据
		MainEntityType mainEntityType  = EntityMetadataCache.getDataEntityType(entityNum);
		//获取实体下所有字段
		DataEntityPropertyCollection properties = mainEntityType.getProperties();
		// Unlike getEntityBaseDataFieldInfo, every base data field is included whatever its key
		// type.
		for (IDataEntityProperty property : properties) {
			//基础资料字段
			if(property instanceof BasedataProp){
				BasedataProp prop = (BasedataProp) property;
				//收集
				String fieldNum = property.getName();
				String fieldName = property.getDisplayName().getLocaleValue();
				result.put(fieldNum,fieldName);
			}
			//分录
			if(property instanceof EntryProp){
				EntryProp prop = (EntryProp) property;
				String entryNum = prop.getName();//分录编号
				String entryName = prop.getDisplayName().getLocaleValue();//分录名称
				DataEntityPropertyCollection entryProperties = prop.getItemType().getProperties();//分录字段
				for (IDataEntityProperty entryProperty : entryProperties) {
					if(entryProperty instanceof BasedataProp){
						BasedataProp entryProp = (BasedataProp) entryProperty;
						//收集
						String fieldNum = entryNum + "." + entryProperty.getName();
						String fieldName = entryName + "." + entryProperty.getDisplayName().getLocaleValue();
						result.put(fieldNum,fieldName);
					}
				}
			}
		}
		//加入单据本身
		result.put("id", ResManager.loadKDString("单据本身", "PermCommonUtil_1",
				"bos-permission-cache", new Object[0]));
		return result;
	}

	/**
	 * 获取实体中主键为长整型的基础资料字段信息
	 *
	 * @param entityNum
	 * @return  List<String[] {字段Key， 字段名称，基础资料id}>
	 */
	public static List<String[]> getEntityBaseDataFieldInfo(String entityNum) {
		// Each entry is {field key, display name, referenced entity}; only BIGINT-keyed base data
		// is kept, and no "id" row is added for the bill itself.
		List<String[]> result = new ArrayList<>(10);//返回结果
		if(StringUtils.isEmpty(entityNum)){
			return result;
		}
		//获取实体元数据
		MainEntityType mainEntityType  = EntityMetadataCache.getDataEntityType(entityNum);
		//获取实体下所有字段
		DataEntityPropertyCollection properties = mainEntityType.getProperties();
		for (IDataEntityProperty property : properties) {
			//基础资料字段
			if(property instanceof BasedataProp){
				BasedataProp prop = (BasedataProp) property;
				String baseEntityId = prop.getBaseEntityId();
				MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
				int dbType = baseEntityType.getPrimaryKey().getDbType();
				//只要主键为长整型的基础资料
				if(dbType != Types.BIGINT){
					continue;
				}
				//收集
				String fieldNum = property.getName();
				String fieldName = property.getDisplayName().getLocaleValue();
				result.add(new String[]{fieldNum,fieldName,baseEntityId});
			}
			//分录
			if(property instanceof EntryProp){
				EntryProp prop = (EntryProp) property;
				String entryNum = prop.getName();//分录编号
				String entryName = prop.getDisplayName().getLocaleValue();//分录名称
				DataEntityPropertyCollection entryProperties = prop.getItemType().getProperties();//分录字段
				for (IDataEntityProperty entryProperty : entryProperties) {
					if(entryProperty instanceof BasedataProp){
						BasedataProp entryProp = (BasedataProp) entryProperty;
						String baseEntityId = entryProp.getBaseEntityId();
						MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
						int dbType = baseEntityType.getPrimaryKey().getDbType();
						//只要主键为长整型的基础资料
						if(dbType != Types.BIGINT){
							continue;
						}
						//收集
						String fieldNum = entryNum + "." + entryProperty.getName();
						String fieldName = entryName + "." + entryProperty.getDisplayName().getLocaleValue();
						result.add(new String[]{fieldNum,fieldName,baseEntityId});
					}
				}
			}
		}
		return result;
	}

	/**
	 * 将DataRuleResult转化为script，用于脚本控制
	 *
	 * @param drr
	 * @param pUserId
	 * @param pAppId
	 * @param pEntityNum
	 * @return
	 */
	public static String convertDataRuleResultToScript(DataRuleResult drr, long pUserId, String pAppId,
			String pEntityNum) {

		// Script counterpart of convertDataRuleResultToQFilter: rule scripts are ANDed with
		// "field.id" organisation tests, ORed across rules and followed by a not-in clause; there
		// is no no-result filter check.
		if (drr == null) {
			return null;
		}

		logger.info("DataRuleResult转化为Script前的内容： " + SerializationUtils.toJsonString(drr));

		String resultScript = null;

		MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
		String dimObjFieldKey1 = PermCommonUtil.getCheckPermOrg(entityType, PermCommonUtil.SEQ_FIRST_PERMCTRLFIELD);
		String dimObjFieldKey2 = PermCommonUtil.getCheckPermOrg(entityType, PermCommonUtil.SEQ_SEC_PERMCTRLFIELD);

		String orgViewSchemeNum1 = PermCommonUtil.getPermOrgViewScheme(entityType, PermCommonUtil.SEQ_FIRST_PERMCTRLFIELD);
		String orgViewSchemeNum2 = PermCommonUtil.getPermOrgViewScheme(entityType, PermCommonUtil.SEQ_SEC_PERMCTRLFIELD);

		boolean needDimCtrl = drr.isNeedDimCtrl();
		List<DataRuleSingleResult> singleResultList = drr.getSingleResultList();
		if (CollectionUtils.isEmpty(singleResultList)) {
			return null;
		}

		// 开始遍历结果集合
		DataRuleSingleResult drsr = null;
		Set<Long> allDimObjIds1 = new HashSet<>(16);
		Set<Long> allDimObjIds2 = new HashSet<>(16);
		Set<Long> subDimObjIds = null;
		Map<Long, Boolean> dimObjIncludeSubInfo = null;
		Boolean includeSub = null;

		Map<String, Set<Long>> subInfo = new HashMap<>(16);

		boolean existRootOrgIncludeSubOrg = false;

		long rootOrgId = OrgUnitServiceHelper.getRootOrgId();

		// Rules are processed as in the QFilter variant, including skipping rules with blank JSON
		// and the root-organisation flag.
		for (int i = 0; i < singleResultList.size(); i++) {

			drsr = singleResultList.get(i);

			if(drsr == null){
				continue;
			}
			String ruleJson = drsr.getFilterJson();
			String curRuleScript = null;

			if(StringUtils.isEmpty(ruleJson)){
				continue;
			}
			if (StringUtils.isNotEmpty(ruleJson)) {
				curRuleScript = getDataRuleScriptFromJson(entityType, ruleJson);
			}

			if (needDimCtrl) {


				dimObjIncludeSubInfo = drsr.getDimObjIncludeSubInfo();

				Set<Long> oneRuleAllDimObjIds1 = new HashSet<>(16);
				Set<Long> oneRuleAllDimObjIds2 = new HashSet<>(16);
				if (!CollectionUtils.isEmpty(dimObjIncludeSubInfo)) {
					for (Map.Entry<Long, Boolean> entry : dimObjIncludeSubInfo.entrySet()) {

						Long tempDimObjId = entry.getKey();

						if (tempDimObjId == null || tempDimObjId == 0) {
							continue;
						}

						includeSub = entry.getValue();
						includeSub = includeSub == null ? false : includeSub;

						// 当是最大的根组织，而该根组织还包括子组织，那么此时，不需要考虑任何组织，直接采用用户组织判断的结果
						if (tempDimObjId == rootOrgId && includeSub) {
							existRootOrgIncludeSubOrg = true;
							break;
						}

						if (includeSub) {
							String tempDimObjIdView1 = String.valueOf(tempDimObjId) + "_" + orgViewSchemeNum1;
							subDimObjIds = subInfo.get(tempDimObjIdView1);
							if (subDimObjIds == null) {
								List<Long> tempDimObjIds = new ArrayList<>(10);
								tempDimObjIds.add(tempDimObjId);
								List<Long> tempAllSubOrgIds =
										OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewSchemeNum1,
												tempDimObjIds,
												false,
												true);

								if (CollectionUtils.isEmpty(tempAllSubOrgIds)) {
									tempAllSubOrgIds = new ArrayList<>(10);
								}

								subDimObjIds = new HashSet<>(tempAllSubOrgIds);
								subInfo.put(tempDimObjIdView1, subDimObjIds);
							}

							if (subDimObjIds.isEmpty()) {
								oneRuleAllDimObjIds1.add(tempDimObjId);
							} else {
								oneRuleAllDimObjIds1.add(tempDimObjId);
								oneRuleAllDimObjIds1.addAll(subDimObjIds);
							}

							if (StringUtils.isNotEmpty(dimObjFieldKey2)) {
								String tempDimObjIdView2 = String.valueOf(tempDimObjId) + "_" + orgViewSchemeNum2;
								subDimObjIds = subInfo.get(tempDimObjIdView2);
								if (subDimObjIds == null) {
									List<Long> tempDimObjIds = new ArrayList<>(10);
									tempDimObjIds.add(tempDimObjId);

									List<Long> tempAllSubOrgIds =
											OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewSchemeNum2,
													tempDimObjIds,
													false,
													true);

									if (CollectionUtils.isEmpty(tempAllSubOrgIds)) {
										tempAllSubOrgIds = new ArrayList<>(10);
									}

									subDimObjIds = new HashSet<>(tempAllSubOrgIds);
									subInfo.put(tempDimObjIdView2, subDimObjIds);
								}

								if (subDimObjIds.isEmpty()) {
									oneRuleAllDimObjIds2.add(tempDimObjId);
								} else {
									oneRuleAllDimObjIds2.add(tempDimObjId);
									oneRuleAllDimObjIds2.addAll(subDimObjIds);
								}
							}

						} else {
							oneRuleAllDimObjIds1.add(tempDimObjId);
							oneRuleAllDimObjIds2.add(tempDimObjId);
						}
					}
				}

				// The " 1=1 " start value is replaced in both branches below.
				String curScript = " 1=1 ";

				if (existRootOrgIncludeSubOrg) {
					curScript = curRuleScript;
				} else {
					String orgFilterScript = null;

					// Several ids are joined in set order, for example {5, 6} gives "org.id in
					// (5,6) ", and a single id gives "org.id = 5".
					if (oneRuleAllDimObjIds1.size() > 1) {
						Set<String> strOneRuleAllDimObjId1s = oneRuleAllDimObjIds1.stream().map(String::valueOf)
								.collect(Collectors.toSet());
						String oneRuleAllDimObjIds1Str = String.join(",", strOneRuleAllDimObjId1s);
						orgFilterScript = new StringBuilder(dimObjFieldKey1).append(".id").append(" in (").append(
						oneRuleAllDimObjIds1Str).append(") ").toString();
					} else if (oneRuleAllDimObjIds1.size() == 1) {
						Long tempDimObjId = oneRuleAllDimObjIds1.iterator().next();
						orgFilterScript = new StringBuilder(dimObjFieldKey1).append(".id").append(" = ").append(
								tempDimObjId).toString();
					}

					if (StringUtils.isNotEmpty(dimObjFieldKey2)) {

						if (oneRuleAllDimObjIds2.size() > 1) {
							Set<String> strOneRuleAllDimObjId2s = oneRuleAllDimObjIds2.stream().map(String::valueOf)
									.collect(Collectors.toSet());
							String oneRuleAllDimObjIds2Str = String.join(",", strOneRuleAllDimObjId2s);
							// The assist field is appended as " or (...)" after the main-field
							// test.
							orgFilterScript = new StringBuilder(orgFilterScript).append(" or (").append(
							dimObjFieldKey2).append(".id").append(" in (").append(oneRuleAllDimObjIds2Str)
									.append(")) ").toString();
						} else if (oneRuleAllDimObjIds2.size() == 1) {
							Long tempDimObjId = oneRuleAllDimObjIds2.iterator().next();
							orgFilterScript = new StringBuilder(orgFilterScript).append(" or (").append(
									dimObjFieldKey2).append(".id").append(" = ").append(tempDimObjId).append(") ")
									.toString();
						}
					}

					// The rule script and the organisation test are joined as "rule and (org)".
					if (StringUtils.isNotEmpty(curRuleScript)) {
						curScript = new StringBuilder(curRuleScript).append(" and (").append(orgFilterScript).append(
								')').toString();
					} else {
						curScript = orgFilterScript;
					}
				}

				if (StringUtils.isEmpty(resultScript)) {
					resultScript = curScript;
				} else {
					// Rules are joined as "(previous) or (current)", which keeps earlier OR chains
					// grouped.
					resultScript = new StringBuilder("(").append(resultScript).append(") or (").append(curScript)
							.append(')').toString();
				}

				allDimObjIds1.addAll(oneRuleAllDimObjIds1);
				allDimObjIds2.addAll(oneRuleAllDimObjIds2);

			} else {
				if (StringUtils.isEmpty(resultScript)) {
					resultScript = curRuleScript;
				} else {
					resultScript =
							new StringBuilder(resultScript).append(" or (").append(curRuleScript).append(')')
									.toString();
				}
			}
		}

		// Adds rows whose organisations no rule mentions, for example " or (org.id not in (5,6)
		// )".
		if (needDimCtrl && !existRootOrgIncludeSubOrg && StringUtils.isNotEmpty(resultScript)) {
			// 补充对于没有配置相关组织的条件
			Set<String> strAllDimObjIds1 = allDimObjIds1.stream().map(String::valueOf).collect(Collectors.toSet());
			String allDimObjIds1Str = String.join(",", strAllDimObjIds1);
			Set<String> strAllDimObjIds2 = allDimObjIds2.stream().map(String::valueOf).collect(Collectors.toSet());
			String allDimObjIds2Str = String.join(",", strAllDimObjIds2);
			String orgFilterScript = new StringBuilder(dimObjFieldKey1).append(".id").append(" not in (").append(
					allDimObjIds1Str).append(") ").toString();
			if (StringUtils.isNotEmpty(dimObjFieldKey2)) {
				orgFilterScript = new StringBuilder(orgFilterScript).append(" and (").append(dimObjFieldKey2).append(
						".id").append(" not in(").append(allDimObjIds2Str).append("))").toString();
			}

			resultScript = new StringBuilder(resultScript).append(" or (").append(orgFilterScript).append(')')
					.toString();
		}

		logger.info("DataRuleResult转化为Script后： " + resultScript);

		return resultScript;

	}

	public static boolean isSuperAdminStrategy() {
		// Compares the id of the enabled admin scheme with PermHelperConst.SUPERADMIN_STRATEGY_ID.
		Long checkAdminSchemeId = PermCommonUtil.cunrrentAdminStrategy();
		return checkAdminSchemeId == PermHelperConst.SUPERADMIN_STRATEGY_ID.longValue();
	}

	/**
	 * 获取当前管理员策略
	 * @return
     */
	public static Long cunrrentAdminStrategy() {
		// Reads the enabled admin scheme from the cache and returns its id.
		DynamicObject adminScheme = BusinessDataServiceHelper.loadSingleFromCache("perm_adminscheme",
				"id,entryentity.admintype",
				new QFilter[] { new QFilter("enable", "=", Boolean.TRUE) });
		return adminScheme.getLong("id");
	}

	/**
	 * 获取传入应用下面未发布的菜单id
	 * @param appNum 应用number
	 * @return 所有未发布的菜单id集合
	 */
	public static List<String> getNotPublishedMenuIdByAppNum(String appNum){
		List<String> result = new ArrayList<>(10);
		StringBuilder sql = new StringBuilder();
		// Lists the app's menus that open a form, leaving out forms whose entity design belongs to
		// an app in the fixed cloud id of the query.
		sql.append("SELECT mr.fid menuid,mr.fformid formid FROM t_meta_menuruntime mr ")
				.append("WHERE mr.fappid = ?  AND mr.fformid <> ' ' ")
				.append("AND NOT EXISTS (SELECT 1 FROM t_meta_entitydesign ed ")
				.append("JOIN t_meta_bizapp app ON ed.fbizappid = app.fid ")
				.append("JOIN t_meta_bizcloud bc ON (app.fbizcloudid = bc.fid AND bc.fid = '83bfebc800000bac') WHERE ed.fnumber = mr.fformid) ");

		Object[] params = {appNum};
		// A form opened by several menus keeps only the last menu read.
		Map<String, String> formMenuMap = DB.query(DBRoute.meta, sql.toString(), params, rs -> {
			Map<String, String> map = new HashMap<>(16);
			while(rs.next()){
				String menuId = rs.getString(1);
				String formId = rs.getString(2);
				map.put(formId, menuId);
			}
			return map;
		});
		if(formMenuMap.isEmpty()){
			return result;
		}

		sql.setLength(0);
		// Deployed apps ('2') of that same fixed cloud.
		sql.append("SELECT app.fid app_id FROM t_meta_bizapp app ")
				.append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
				.append(" WHERE app.fdeploystatus = '2' AND cloud.FID = '83bfebc800000bac' ");

		List<String> appIds = DB.query(DBRoute.meta, sql.toString(),null,rs -> {
			List<String> res = new ArrayList<>(10);
			while (rs.next()) {
				res.add(rs.getString(1));
			}
			return res;
		});

		if(appIds.isEmpty()){
			return result;
		}

		// App ids and form ids are quoted straight into the IN lists of the next query.
		StringBuilder appIdsBuilder = new StringBuilder("(");
		for(String bizappId : appIds){
			if(StringUtils.isNotEmpty(bizappId)){
				appIdsBuilder.append('\'').append(bizappId).append("',");
			}
		}
		appIdsBuilder.deleteCharAt(appIdsBuilder.length() - 1).append(')');

		Set<String> formIds = formMenuMap.keySet();
		StringBuilder formIDsBuilder = new StringBuilder("(");
		for(String formId : formIds){
			if(StringUtils.isNotEmpty(formId)){
				formIDsBuilder.append('\'').append(formId).append("',");
			}
		}
		formIDsBuilder.deleteCharAt(formIDsBuilder.length() - 1).append(')');

		sql.setLength(0);
		// Forms already published to any of those apps.
		sql.append("SELECT boa.fbizobjid FROM t_perm_bizobjapp boa ")
				.append("WHERE boa.fbizappid IN ").append(appIdsBuilder)
				.append(" AND boa.fbizobjid IN ").append(formIDsBuilder);
		List<String> publishedFormId = DB.query(DBRoute.permission, sql.toString(), null, rs -> {
			List<String> res = new ArrayList<>(10);
			while (rs.next()) {
				res.add(rs.getString(1));
			}
			return res;
		});
		// Menus of forms left unpublished are returned.
		List<String> notPublishedFormList = ListUtil.removeAll(new ArrayList<>(formIds),publishedFormId);
		for(String notPublishedFormId : notPublishedFormList){
			result.add(formMenuMap.get(notPublishedFormId));
		}
		return result;
	}

	/**
	 * 获取系统云下所有的应用id
	 * @return 系统云下应用id集合
	 */
	public static List<String> getSysCloudApp(){
		List<String> appIds = new ArrayList<>(100);
		// Returns the ids of all apps in the system cloud, or an empty list.
		DynamicObjectCollection bizApps = BizAppServiceHelp.getAllBizAppsByCloudID(PermIdConst.CLOUDID_SYSSERV);
		if(bizApps == null || bizApps.isEmpty()){
			return appIds;
		}else {
			for (DynamicObject dynamicObject : bizApps){
				String appId = dynamicObject.getString("id");
				appIds.add(appId);
			}
			return appIds;
		}
	}
	
	/**
	 * 清除缓存通知实体列表
	 * @param userIds
	 * @param entityIds
	 * @param entityIdsEmptyCall
	 * 
	 */
	public static void cancelShowForm(List<Long> userIds, List<Map<String, String>> entityIds,
			boolean entityIdsEmptyCall) {
		// Does nothing unless the authority-change notice parameter is on.
		if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
			try {
				// Form rights are cleared for the users first; a failure is logged and does not
				// stop the data-rights step.
				if (!CollectionUtils.isEmpty(userIds)) {
					FormConfigFactory.cancelShowFormRights(userIds);
				}
			} catch (Exception e) {
				logger.error("[PermCommonUtil.cancelShowFormRights]清除领域缓存异常", e);
			}
			try {
				// With no entities and the flag set, all data rights of the users are cleared;
				// with entities, only those entities; without users nothing is cleared.
				if (CollectionUtils.isEmpty(entityIds) && entityIdsEmptyCall && !CollectionUtils.isEmpty(userIds)) {
					FormConfigFactory.cancelShowFormDataRights(userIds);
				} else if (!CollectionUtils.isEmpty(entityIds) && !CollectionUtils.isEmpty(userIds)) {
					FormConfigFactory.cancelShowFormDataRights(userIds, entityIds);
				}
			} catch (Exception e) {
				logger.error("[PermCommonUtil.cancelShowFormDataRights]清除领域缓存异常", e);
			}
		}
	}

    /**
     * 系统云,或者人力云职责范围内的实体，要进行管理员权限校验
     *
     * @param curAppId
     * @param entityNum
     * @return
     */
    public static boolean needCheckAdminPerm(String curAppId, String entityNum) {
        // A system-cloud app always needs the admin check because the exclusion list is empty; an
        // HR-cloud app needs it only for entities listed in the domain range table.
        List<String> adminPermExcludedEntities = getAdminPermExcludedEntities();
        Set<String> domainChargeEntityRange = getDomainChargeEntityRange();
        return (PermCommonUtil.isInSysCloud(curAppId) && !adminPermExcludedEntities.contains(entityNum))
                || (PermCommonUtil.inHrCloud(curAppId) && domainChargeEntityRange.contains(entityNum));
    }

    /**
     * 人力云职责范围控制的实体
     *
     * @return 实体列表
     */
    public static Set<String> getDomainChargeEntityRange() {
        // Distinct entity numbers from the admin domain range table.
        String sql = " SELECT DISTINCT fentitynum FROM T_PERM_ADMINDOMAINRANGE; ";
        return DB.query(DBRoute.permission, sql, null, rs -> {
            Set<String> result = new HashSet<>(50);
            while (rs.next()) {
                result.add(rs.getString(1));
            }
            return result;
        });
    }
}
