/*
 * Works out, for one user and one app, the list of menu ids the user must not see, and caches it.
 * The single-app path uses getCache, which reads the key "userId_appId" and on a miss calls
 * loadIntoCache. The batch path uses getUserNoPermMenuByBatchApp, which keeps one map per user
 * keyed by the user id alone, loads only the apps missing from it through loadIntoCacheBatch, and
 * writes the merged map back. Both loaders share the same steps: admin-scheme checks, admin,
 * super-admin, isCosmicUser and super-user short cuts, and entity-bound permission checks. The
 * granted set comes from getFinalHasPermMenuSet, which runs its lookups in parallel on the shared
 * pool. Last, computeSeniorMenu hides any parent whose children are all hidden.
 */
package kd.bos.permission.cache;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.constant.PermIdConst;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.AdminUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * 用户应用权限，菜单权限的缓存
 */
public class UserMenuCache {
	
	private static Log logger = LogFactory.getLog(UserMenuCache.class);
	
	/**
	 * Shared by every call of getFinalHasPermMenuSet, which submits four permission lookups to it
	 * per computed app and then blocks on their futures.
	 */
	public static ThreadPool pool = ThreadPools.newCachedThreadPool("Permission_UserMenuCache", 1, 4);
	
	/**
	 * Admin type code passed to PermissionServiceHelper.isAdminUser to ask whether the user is a
	 * super admin.
	 */
	public static final String ADMINTYPE_SUPERADMIN = "10";
	/**
	 * Stored instead of JSON when a loaded list is empty. This lets getCache tell "loaded, nothing
	 * hidden" apart from a cache miss, which would otherwise reload on every call.
	 */
	public static final String DATA_HASLOADED = "DATA_LOADED";
	/**
	 * The one app id for which the three-member management menus and the cosmicMenus list get
	 * extra hide and show rules in both loaders.
	 */
	public static final String BASE_ID = "83bfebc8000037ac";
    
    /**
     * Uses the default expiry from CacheMrg; callers with a per-user remaining time use the
     * overload below.
     */
    public static void putCache(Long userId, String appId,List<String> menuIds){
    	putCache(userId, appId, menuIds, CacheMrg.getExpireTime());
    }
    
    /**
     * The key is the user id and app id joined by "_", for example user 100 and app "abc" give
     * "100_abc". A null or empty list is stored as DATA_HASLOADED rather than as "[]".
     */
    public static void putCache(Long userId, String appId,List<String> menuIds,int remainExpireTime){
    	CacheMrg.putCache(CacheMrg.getType4UserMenu(), 
    			userId+"_"+appId, 
    			CollectionUtils.isEmpty(menuIds)? DATA_HASLOADED : SerializationUtils.toJsonString(menuIds),
    			remainExpireTime);
    }

    /**
     * 显式无权菜单列表
     * @param pUserID
     * @param pAppId
     * @return
     */
    public static List<String> getCache(final Long pUserID, String pAppId) {
		String userMenuJson = CacheMrg.getCache(CacheMrg.getType4UserMenu(), pUserID + "_" + pAppId);

		// The sentinel means the list was computed and was empty, so a new mutable empty list is
		// returned without reloading.
		if(DATA_HASLOADED.equals(userMenuJson))
			return new ArrayList<String>();

        // On a miss, the list is computed and stored. A null second element means the default
        // expiry; otherwise that many units are used, as returned by
        // UserAppPermService.getAppCacheExp.
        if(StringUtils.isEmpty(userMenuJson)){
        	Object[] results = loadIntoCache(pUserID,pAppId);
			List<String> resultList = (List<String>)results[0];
        	Integer remainExpireTime = (Integer)results[1];
			if(remainExpireTime == null) {
				putCache(pUserID,pAppId,resultList);
			} else {
				putCache(pUserID,pAppId,resultList,remainExpireTime);
			}
        	return resultList;
        } else {
        	// The element types come from the JSON decoding; the generic List is returned as is.
        	return SerializationUtils.fromJsonString(userMenuJson, List.class);
        }
    }

	/**
	 * 获取用户缓存动态对象中的菜单缓存 ,批量
	 *
	 * @param userId
	 * @param appIdSet
	 * @return
	 */
	public static Map<String, Set<String>> getUserNoPermMenuByBatchApp(Long userId, Set<String> appIdSet) {
		// A null or empty request returns an empty map without touching the cache.
		if (null == appIdSet || appIdSet.isEmpty()) {
			return new HashMap<>(1);
		}

		// Created outside the try so that the catch block can log it and fill it with empty sets.
		Map<String, Set<String>> map = new HashMap<>(appIdSet.size());
		try {
			/*
			 * 1.拿到需要的应用全集
			 * 2.拿到缓存中这批应用的map对象
			 * 3.取差集，计算出差集中应用的无权菜单
			 * 4.缓存中已有的数据合并到结果当中
			 * 5.全集数据放入缓存
			 */
			// 移除appId为空的数据
			appIdSet.removeIf(appId -> StringUtils.isEmpty(appId));
			// removeIf above changes the caller's set in place, so blank app ids are gone for the
			// caller too.
			final String type4UserMenu = CacheMrg.getType4UserMenu();
			// The batch entry is keyed by the user id alone, for example "100". It sits under the
			// same cache type as getCache's "100_abc" keys, and removeCache clears both forms with
			// the user id as prefix.
			final String cacheKey = String.valueOf(userId);
			Set<String> needQueryAppIdSet = null; // 需要查询的appId集合
			Map<String, List<String>> cachedAppMenuIdSetMap = null;
			String cachedAppMenuIdSetMapStr = CacheMrg.getCache(type4UserMenu, cacheKey);
			if (StringUtils.isEmpty(cachedAppMenuIdSetMapStr)) {
				needQueryAppIdSet = appIdSet;
			} else {
				cachedAppMenuIdSetMap = SerializationUtils.fromJsonString(cachedAppMenuIdSetMapStr, Map.class);
				if (null == cachedAppMenuIdSetMap || cachedAppMenuIdSetMap.isEmpty()) {
					needQueryAppIdSet = appIdSet;
				} else {
					Set<String> cachedAppIdSet = cachedAppMenuIdSetMap.keySet();
					// Guava returns a view of the requested ids that are not yet cached. For
					// example, requested {a,b,c} with cached {a} leaves {b,c} to compute.
					needQueryAppIdSet = Sets.difference(appIdSet, cachedAppIdSet);
				}
			}
			// Starts at the default expiry and drops to the smallest remaining time any freshly
			// loaded app reports. The merged entry then expires no later than its shortest-lived
			// part, for example default 3600 and app b reporting 600 gives 600.
			Integer minTime = CacheMrg.getExpireTime();
			// 计算出需要查询的appId集合中的菜单id集合
			if (null != needQueryAppIdSet && !needQueryAppIdSet.isEmpty()) {
				// 初始化与用户有关的信息
				boolean isAdminUser = PermissionServiceHelper.isAdminUser(userId.longValue());
				boolean isAdmintype = PermissionServiceHelper.isAdminUser(userId.longValue(),
						AdminType.Administrator);
				boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(userId.longValue(), ADMINTYPE_SUPERADMIN);
				boolean isCosmic = PermCommonUtil.isCosmicUser(userId);
				boolean isSuperUser = PermissionServiceHelper.isSuperUser(userId);
				List<String> checkPermAllUserAppIdList = PermCommonUtil.getCheckPermAllUserAppIdList();
				Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(null);
				Map<String, String> entNumAndFormNumMap = FormHelper.getEntityNumByFormNum(null);
				// 逐个查询每个appId的菜单集合
				for (String appId : needQueryAppIdSet) {
					// 用户相关信息通过参数表传入，避免每个应用重复查询
					Map<String, Object> paramMap = new HashMap<>(8);
					paramMap.put("userId",userId);
					paramMap.put("isAdminUser",isAdminUser);
					paramMap.put("isAdmintype",isAdmintype);
					paramMap.put("isSuperAdmin", isSuperAdmin);
					paramMap.put("isCosmic", isCosmic);
					paramMap.put("isSuperUser", isSuperUser);
					paramMap.put("checkPermAllUserAppIdList", checkPermAllUserAppIdList);
					paramMap.put("entOriAppIdMap", entOriAppIdMap);
					paramMap.put("entNumAndFormNumMap", entNumAndFormNumMap);
					paramMap.put("appId", appId);
					// 计算该应用的无权菜单
					Object[] results = loadIntoCacheBatch(paramMap);
					@SuppressWarnings("unchecked")
					List<String> menuIds = (List<String>) results[0];
					Integer remainExpireTime = (Integer) results[1];
					// A null remaining time means the app uses the default, so it cannot lower
					// minTime.
					if (null != remainExpireTime && minTime > remainExpireTime) {
						minTime = remainExpireTime;
					}
					map.put(appId, new HashSet<>(menuIds));
				}
			}
			// 取出缓存中可以查询到的appId的数据
			if (null != cachedAppMenuIdSetMap && !cachedAppMenuIdSetMap.isEmpty()) {
				for (Map.Entry<String, List<String>> cachedAppMenuIdSet : cachedAppMenuIdSetMap.entrySet()) {
					map.put(cachedAppMenuIdSet.getKey(), new HashSet<>(cachedAppMenuIdSet.getValue()));
				}
			}
			// 放入缓存
			CacheMrg.putCache(type4UserMenu, cacheKey, SerializationUtils.toJsonString(map), minTime);
			return map;
		} catch (Exception e) {
			logger.error("UserMenuCache.getUserNoPermMenuByBatchApp error. map:{}", map, e);
			for (String appId : appIdSet) {
				map.put(appId, new HashSet<>(1));
			}
			return map;
		}
	}

    public static void removeCache(Long userId) {
        // Passes the user id as the key prefix, covering both the per-app keys and the batch key
        // of that user.
        CacheMrg.clearCacheByPrekey(CacheMrg.getType4UserMenu(), String.valueOf(userId));
    }
    
    public static void removeUserMenuAllCache(){
    	CacheMrg.clearCache(CacheMrg.getType4UserMenu());

    }
    
    /**
     * 出现异常则缓存返回空
     * @param userId
     * @param appId
     * @return Object[2] ,arg[0]: List<String>不能查看的菜单id，arg[1]:null 或Integer。arg[1]为null则使用默认缓存时长，有值则使用该值作为缓存时长
     */
    public static Object[] loadIntoCache(Long userId, String appId) {
        // The steps below are the same as in loadIntoCacheBatch, except that every user fact is
        // queried here directly.
        AppInfo appInfo = null;
        String cloudId = null;
        List<AppMenuInfo> menuList = null;
        try {
        	appInfo = AppMetadataCache.getAppInfo(appId);//从元数据中取应用对象
        	cloudId = appInfo.getCloudId();
        	menuList = AppMetadataCache.getAppMenusInfoByAppId(appId);//从元数据中取应用菜单集合
        } catch (Exception e) {
            logger.error("获取应用及其菜单缓存信息异常", e);
            // When the app or menu metadata cannot be read, the result is an empty list with
            // default expiry, so no menu is hidden for this app.
            return new Object[]{new ArrayList<>(0),null};
        }

        if (menuList == null || menuList.isEmpty())
            return new Object[]{new ArrayList<>(0),null};

        int menuListSize = menuList.size();
        List<String> noPermMenuIds = new ArrayList<>(menuListSize);

        //读取启用的管理员方案
		DynamicObject adminScheme = BusinessDataServiceHelper.loadSingleFromCache(
				"perm_adminscheme",
				"id,entryentity.admintype",
				new QFilter[] { new QFilter("enable", "=", Boolean.TRUE) });
		// The enabled admin scheme decides two flags. isSuperAdminStrategy holds when its id
		// equals SUPERADMIN_STRATEGY_ID, and onlyOneAdmin holds when the scheme has exactly one
		// admin-type entry row.
		long adminSchemeId = adminScheme.getLong("id");
		boolean isSuperAdminStrategy = adminSchemeId == PermHelperConst.SUPERADMIN_STRATEGY_ID;
		DynamicObjectCollection adminTypes = adminScheme.getDynamicObjectCollection("entryentity");
		boolean onlyOneAdmin = adminTypes.size() == 1;
		boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(userId.longValue(), ADMINTYPE_SUPERADMIN);
		// For BASE_ID the three-member list menu is hidden unless the user is a super admin under
		// a non-super-admin-strategy scheme with two or more admin types. For example, a super
		// admin with one admin type still gets it hidden.
		if(BASE_ID.equals(appId)
				&& (!isSuperAdmin || isSuperAdminStrategy || onlyOneAdmin))//超级管理员并且管理员不是独立的才需要增加租户信息
		{
			noPermMenuIds.add(PermHelperConst.THREE_MEMBER_MANAGE_LIST_MENUID);	
		}
		
		//不允许管理员操作业务时，超级管理员在其他云下的菜单全部无权
		if(isSuperAdmin && !cloudId.equals(PermIdConst.CLOUDID_SYSSERV) && !AdminUtil.isAllowAdminBizOperate()) {
			for(AppMenuInfo menuInfo : menuList){
				noPermMenuIds.add(menuInfo.getId());
			}
			return new Object[]{noPermMenuIds,null};
		}
        
        //所有人共有应用，未配置检查权限时不再计算菜单权限
		boolean isAllUserApp = appInfo.isAllUserApp();
		List<String> checkPermAllUserAppIdList = PermCommonUtil.getCheckPermAllUserAppIdList();
        // An all-user app that is not listed for permission checks skips all further checks. Only
        // what was collected so far, at most the three-member list menu, is returned.
        if(isAllUserApp && (CollectionUtils.isEmpty(checkPermAllUserAppIdList) || !checkPermAllUserAppIdList.contains(appId))){
        	return new Object[]{noPermMenuIds,null};
		}

		// 管理员无权的菜单列表
        List<String> adminNoPermMenuIds = null;
		// For admins in the system-service or HR clouds, the admin's denied menus are fetched. A
		// super admin without business operation stops here, with parents propagated.
		if (PermissionServiceHelper.isAdminUser(userId.longValue())
				&& (cloudId.equals(PermIdConst.CLOUDID_SYSSERV) || cloudId.equals(PermIdConst.CLOUDID_HRSERV))) {
			adminNoPermMenuIds = AdminPermCache.getAdminNoPermMenuIds(userId, appId);
			if( adminNoPermMenuIds!= null && !adminNoPermMenuIds.isEmpty()){
				noPermMenuIds.addAll(adminNoPermMenuIds);
			}
			
			if(isSuperAdmin && !AdminUtil.isAllowAdminBizOperate()) {
				computeSeniorMenu(appId, menuList, noPermMenuIds);
				return new Object[]{noPermMenuIds,null};
			}

			// Everyone else has the admin ids taken out again; they are kept in adminNoPermMenuIds
			// and applied as an intersection further down.
			noPermMenuIds.removeAll(adminNoPermMenuIds);
		} 

		//标准云只能看到云之家的菜单
		List<String> cosmicMenus = new ArrayList<>(8);
		cosmicMenus.add("/SLXLT9=3VCC");
		cosmicMenus.add("/SLXJ2Z=GE0J");
		cosmicMenus.add("/SLXK+KV6J9S");
		
		//超级管理员不独立且管理员不止一个时，才加入该菜单
		if(!isSuperAdminStrategy && !onlyOneAdmin) {
			cosmicMenus.add(PermHelperConst.THREE_MEMBER_MANAGE_FORM_MENUID);
		}
		
		boolean isCosmic = PermCommonUtil.isCosmicUser(userId);
		// An isCosmicUser user sees only cosmicMenus entries, so every other menu id of the app is
		// hidden and the method returns at once.
		if (isCosmic) {
			for (AppMenuInfo appMenuInfo : menuList) {
				String menuId = appMenuInfo.getId();
				if (!cosmicMenus.contains(menuId)) {
					noPermMenuIds.add(menuId);
				}
			}

			return new Object[]{noPermMenuIds,null};
		} else {
			if(BASE_ID.equals(appId)){
				noPermMenuIds.addAll(cosmicMenus);
			} 
		}
		
		boolean isSuperUser = PermissionServiceHelper.isSuperUser(userId);
		// Built for every user, because on BASE_ID its entries are also appended to the final
		// result for non-super users. It is a new mutable list, so the additions below are safe.
		List<String> superUserDisMenuList = superUserDisMenuList(userId,menuList);
		if(BASE_ID.equals(appId)){//超级用户本无权限，但是定义为了不显示的菜单，还是不可见的
			superUserDisMenuList.addAll(cosmicMenus);
			superUserDisMenuList.add(PermHelperConst.THREE_MEMBER_MANAGE_LIST_MENUID);
		}
		// A super user gets only this display blacklist. Anything collected earlier in
		// noPermMenuIds is dropped, apart from the BASE_ID menus re-added just above.
		if(isSuperUser) {//超级用户有所有运营数据权限
			return new Object[]{superUserDisMenuList,null};
		}
		
		//管理员本无权限，但是也需要定义为了不可见的菜单
        List<String> adminDisMenuList = adminDisMenuList(userId,menuList);

		// Menus are linked to entities through their form numbers. entityPermItemMap is passed in
		// empty and read per entity further down as the set of permission items bound to that
		// entity.
		List<String> allMenuFormNums = PermCommonUtil.getFormNumFromMenuMeta(menuList);
        Map<String, Set<String>> entityPermItemMap = new HashMap<>();
		List<String> hasBindingPermEntNums = PermCommonUtil.getHasBindPermFormNums(allMenuFormNums,entityPermItemMap);
		
		Map<String, String> checkPermEntityAppMap = PermCommonUtil.getCheckPermEntityAppMap3(appId,hasBindingPermEntNums);
		Map<String, String> formNumEntityNumMap = PermCommonUtil.getEntityNumsByFormNums(allMenuFormNums);
		
		// 初始化菜单应用实体权限相关数据，场景下减少接口调用次数
		List<Object[]> menuAppEntityPermList = new ArrayList<>(64);
		// 权限项已绑定到实体、需要检查权限的菜单
		Set<String> needCheckPermMenuId = new HashSet<>(8);
		// Menus without a form, or whose entity has no bound permission item, are never checked
		// and stay visible. Every other menu becomes a row {menuId, checkPermAppId, entityNum,
		// permItemId}. It is also marked as needing a check when its item is among the entity's
		// bound items.
		for (AppMenuInfo appMenuInfo : menuList) {
			String menuId = appMenuInfo.getId();
			String formNum = appMenuInfo.getFormId();
			if (StringUtils.isEmpty(formNum)) {
				continue;
			}
			// 查表单对应实体
			String entityNum = formNumEntityNumMap.get(formNum);
			if (entityNum != null && !StringUtils.isEmpty(entityNum)) {
				if (!hasBindingPermEntNums.contains(entityNum)) {
					continue;
				}
				String permItemId = appMenuInfo.getPermission();
				String parameterType = appMenuInfo.getParamType();
				// With no permission item on the menu, a default item id is chosen from the
				// show-parameter type. List, report, form and any unknown type share one default;
				// bill and base data share the other.
				if (StringUtils.isEmpty(permItemId)) {
					if ("ListShowParameter".equalsIgnoreCase(parameterType)
							|| "ReportShowParameter".equalsIgnoreCase(parameterType)
							|| "FormShowParameter".equalsIgnoreCase(parameterType)) {
						// 列表、报表、表单菜单的默认权限项
						permItemId = "47150e89000000ac";
					} else if ("BillShowParameter".equalsIgnoreCase(parameterType)
							|| "BaseShowParameter".equalsIgnoreCase(parameterType)) {
						// 单据、基础资料菜单的默认权限项
						permItemId = "47156aff000000ac";
					} else {
						permItemId = "47150e89000000ac";
					}
				}
				Set<String> bindingPermItemIds = entityPermItemMap.get(entityNum);
				if (bindingPermItemIds != null && !bindingPermItemIds.isEmpty()
						&& bindingPermItemIds.contains(permItemId)) {
					needCheckPermMenuId.add(menuId);
				}
				Object[] menuAppEntityPermObj = { menuId, checkPermEntityAppMap.get(entityNum), entityNum,
						permItemId };
				menuAppEntityPermList.add(menuAppEntityPermObj);
			} else {
				// A form whose entity cannot be found is only logged; that menu is neither checked
				// nor hidden.
				logger.info(String.format("表单%s找不到对应实体", formNum));
			}
		}

		Set<String> hasPermMenuIdsInCheckPermAllUserApp = new HashSet<>(16);// 所有人共有应用配置的实体权限允许的菜单，可以直接加入白名单
		List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
		Map<String, List<String>> allUserAppIdEntNumMap = PermCommonUtil.getCheckPermAllUserAppEntMap();
		// A row whose check app is an all-user app is granted outright when that app has a
		// non-empty entity list that does not contain the row's entity. The row is then removed so
		// the role lookups never see it. An empty or missing entity list leaves the row to be
		// checked normally.
		for (Iterator<Object[]> iterator = menuAppEntityPermList.iterator(); iterator.hasNext();) {
			Object[] menuAppEntityPermObj = iterator.next();
			String menuId = (String) menuAppEntityPermObj[0];
			String checkPermAppId = (String) menuAppEntityPermObj[1];
			String menuEntityNum = (String) menuAppEntityPermObj[2];
			if (StringUtils.isEmpty(checkPermAppId) || !allUserAppIds.contains(checkPermAppId)) {
				continue;
			}
			List<String> checkPermEntityNums = allUserAppIdEntNumMap.get(checkPermAppId);
			if (CollectionUtils.isEmpty(checkPermEntityNums) || checkPermEntityNums.contains(menuEntityNum)) {
				continue;
			}
			// 所有人共有应用未配置的实体（认为允许），实体权限检查可以通过
			hasPermMenuIdsInCheckPermAllUserApp.add(menuId);
			iterator.remove();
		}
		
		Set<String> finalHasPermMenuSet = getFinalHasPermMenuSet(userId, menuAppEntityPermList,
				hasPermMenuIdsInCheckPermAllUserApp);
		
		// What remains are menus that need a check and that no source granted, which is the
		// permission-denied set.
		needCheckPermMenuId.removeAll(finalHasPermMenuSet);
		
		// A remaining time of 0 is returned as null further down, so the caller falls back to the
		// default expiry.
		int remainExpireTime = UserAppPermService.getAppCacheExp(userId);
		// When the admin list is non-empty, the result is replaced by admin-denied ids that are
		// also still denied by permission, dropping earlier additions such as the BASE_ID
		// cosmicMenus. For example, admin {m1,m2} and denied {m2,m3} give [m2].
		if (adminNoPermMenuIds != null && !adminNoPermMenuIds.isEmpty()) {
			int adminNoPermMenuIdsSize = adminNoPermMenuIds.size();
			if (adminNoPermMenuIdsSize > 0) {//管理员权限不为空，才以管理原为准，否则以业务权限控制结果为准
				List<String> interSectResult = new ArrayList<>(adminNoPermMenuIdsSize);
				for (String adminNoPermMenuId : adminNoPermMenuIds) {
					if (needCheckPermMenuId.contains(adminNoPermMenuId)) {
						interSectResult.add(adminNoPermMenuId);
					}
				}
				noPermMenuIds = interSectResult;
			}
		} else {
			noPermMenuIds.addAll(needCheckPermMenuId);
		}
		
		// 静态黑名单，不可见菜单加入无权限集合便于统一菜单可见性计算
		noPermMenuIds.addAll(adminDisMenuList);
		noPermMenuIds.addAll(superUserDisMenuList);
		
		// Undoes the three-member list menu from the super-user blacklist for a super admin with
		// two or more admin types. List.remove drops only its first occurrence.
		if (BASE_ID.equals(appId) && isSuperAdmin && !isSuperAdminStrategy && !onlyOneAdmin) {
			noPermMenuIds.remove(PermHelperConst.THREE_MEMBER_MANAGE_LIST_MENUID);
		}
		
		computeSeniorMenu(appId, menuList, noPermMenuIds);
		
		// A 0 from getAppCacheExp becomes null, which the callers read as the default expiry.
		if (remainExpireTime == 0){
			return new Object[]{noPermMenuIds,null};
		} else {
			return new Object[]{noPermMenuIds,remainExpireTime};
		}
    }
    
    /**
     * 返回无权菜单列表 ,批量
     * @param paramMap 入参，userId=当前用户id，appId=应用id，isAdminUser=是否为管理员，isSuperAdmin=是否为超级管理员，
     * isCosmic=是否是cosmic用户，isSuperUser=是否是超级用户，checkPermAllUserAppIdList=需检查权限的所有人共有应用id集合，
     * entOriAppIdMap=实体对应应用
     * @return
     */
    private static Object[] loadIntoCacheBatch(Map<String, Object> paramMap) {
		// The values are unboxed from paramMap, so each key must be present. The only caller sets
		// all of them, and the whole map is also handed on to AdminPermCache below.
		Long userId = (Long) paramMap.get("userId");
		String appId = (String) paramMap.get("appId");
		boolean isAdminUser = (Boolean) paramMap.get("isAdminUser");
		boolean isSuperAdmin = (Boolean) paramMap.get("isSuperAdmin");
		boolean isCosmic = (Boolean) paramMap.get("isCosmic");
		boolean isSuperUser = (Boolean) paramMap.get("isSuperUser");
		@SuppressWarnings("unchecked")
		List<String> checkPermAllUserAppIdList = (List<String>) paramMap.get("checkPermAllUserAppIdList");
		@SuppressWarnings("unchecked")
		Map<String, String> entOriAppIdMap = (Map<String, String>) paramMap.get("entOriAppIdMap");
        AppInfo appInfo = null;
        String cloudId = null;
        List<AppMenuInfo> menuList = null;
        try {
        	appInfo = AppMetadataCache.getAppInfo(appId); // 从元数据中取应用对象
        	cloudId = appInfo.getCloudId();
        	menuList = AppMetadataCache.getAppMenusInfoByAppId(appId); // 从元数据中取应用菜单集合
        } catch (Exception e) {
            logger.error("获取应用及其菜单缓存信息异常", e);
            return new Object[]{new ArrayList<>(0),null};
        }
        if (menuList == null || menuList.isEmpty())
            return new Object[]{new ArrayList<>(0),null};

        int menuListSize = menuList.size();
        List<String> noPermMenuIds = new ArrayList<>(menuListSize);

        // 读取启用的管理员方案
		DynamicObject adminScheme = BusinessDataServiceHelper.loadSingleFromCache(
				"perm_adminscheme",
				"id,entryentity.admintype",
				new QFilter[] { new QFilter("enable", "=", Boolean.TRUE) });
		long adminSchemeId = adminScheme.getLong("id");
		boolean isSuperAdminStrategy = adminSchemeId == PermHelperConst.SUPERADMIN_STRATEGY_ID;
		DynamicObjectCollection adminTypes = adminScheme.getDynamicObjectCollection("entryentity");
		boolean onlyOneAdmin = adminTypes.size() == 1;
		if(BASE_ID.equals(appId)
				&& (!isSuperAdmin || isSuperAdminStrategy || onlyOneAdmin))// 超级管理员并且管理员不是独立的才需要增加租户信息
		{
			noPermMenuIds.add(PermHelperConst.THREE_MEMBER_MANAGE_LIST_MENUID);	
		}
		
		// 不允许管理员操作业务时，超级管理员在其他云下的菜单全部无权
		if(isSuperAdmin && !cloudId.equals(PermIdConst.CLOUDID_SYSSERV) && !AdminUtil.isAllowAdminBizOperate()) {
			for(AppMenuInfo menuInfo : menuList){
				noPermMenuIds.add(menuInfo.getId());
			}
			return new Object[]{noPermMenuIds,null};
		}
        
        // 所有人共有应用，未配置检查权限时不再计算菜单权限
		boolean isAllUserApp = appInfo.isAllUserApp();
        if(isAllUserApp && (CollectionUtils.isEmpty(checkPermAllUserAppIdList) || !checkPermAllUserAppIdList.contains(appId))){
        	return new Object[]{noPermMenuIds,null};
		}

		// 管理员无权的菜单列表
        List<String> adminNoPermMenuIds = null;
		// Unlike loadIntoCache, admin status comes from paramMap instead of being queried again
		// for every app.
		if (isAdminUser && (cloudId.equals(PermIdConst.CLOUDID_SYSSERV) || cloudId.equals(PermIdConst.CLOUDID_HRSERV))) {
			adminNoPermMenuIds = AdminPermCache.getAdminNoPermMenuIds(userId, appId, paramMap);
			if( adminNoPermMenuIds!= null && !adminNoPermMenuIds.isEmpty()){
				noPermMenuIds.addAll(adminNoPermMenuIds);
			}
			
			if(isSuperAdmin && !AdminUtil.isAllowAdminBizOperate()) {
				// 计算上级菜单，如果其所有子菜单无权限，则上级菜单也无权限
				computeSeniorMenu(appId, menuList, noPermMenuIds);
				return new Object[]{noPermMenuIds,null};
			}
			noPermMenuIds.removeAll(adminNoPermMenuIds);
		} 

		// 标准云只能看到云之家的菜单
		List<String> cosmicMenus = new ArrayList<>(8);
		cosmicMenus.add("/SLXLT9=3VCC");
		cosmicMenus.add("/SLXJ2Z=GE0J");
		cosmicMenus.add("/SLXK+KV6J9S");
		// 超级管理员不独立且管理员不止一个时，才加入该菜单
		if(!isSuperAdminStrategy && !onlyOneAdmin) {
			cosmicMenus.add(PermHelperConst.THREE_MEMBER_MANAGE_FORM_MENUID);
		}
		
		if (isCosmic) {
			for (AppMenuInfo appMenuInfo : menuList) {
				String menuId = appMenuInfo.getId();
				if (!cosmicMenus.contains(menuId)) {
					noPermMenuIds.add(menuId);
				}
			}
			return new Object[]{noPermMenuIds,null};
		} else {
			if(BASE_ID.equals(appId)){
				noPermMenuIds.addAll(cosmicMenus);
			} 
		}
		
		List<String> superUserDisMenuList = superUserDisMenuList(userId,menuList);
		if (BASE_ID.equals(appId)) {// 超级用户本无权限，但是定义为了不显示的菜单，还是不可见的
			superUserDisMenuList.addAll(cosmicMenus);
			superUserDisMenuList.add(PermHelperConst.THREE_MEMBER_MANAGE_LIST_MENUID);
		}
		if (isSuperUser) {// 超级用户有所有运营数据权限
			return new Object[]{superUserDisMenuList,null};
		}
		
		// 管理员本无权限，但是也需要定义为了不可见的菜单
        List<String> adminDisMenuList = adminDisMenuList(userId,menuList);

		List<String> allMenuFormNums = PermCommonUtil.getFormNumFromMenuMeta(menuList);
        Map<String, Set<String>> entityPermItemMap = new HashMap<>();
		List<String> hasBindingPermEntNums = PermCommonUtil.getHasBindPermFormNums(allMenuFormNums, entityPermItemMap);
		// 使用预先查好的实体应用映射
		Map<String, String> checkPermEntityAppMap = PermCommonUtil.getCheckPermEntityAppMap3(appId,
				hasBindingPermEntNums, entOriAppIdMap);
		Map<String, String> formNumEntityNumMap = PermCommonUtil.getEntityNumsByFormNums(allMenuFormNums);
		
		// 初始化菜单应用实体权限相关数据，场景下减少接口调用次数
		List<Object[]> menuAppEntityPermList = new ArrayList<>(64);
		// 权限项已绑定到实体、需要检查权限的菜单
		Set<String> needCheckPermMenuId = new HashSet<>(8);
		for (AppMenuInfo appMenuInfo : menuList) {
			String menuId = appMenuInfo.getId();
			String formNum = appMenuInfo.getFormId();
			if (StringUtils.isEmpty(formNum)) {
				continue;
			}
			// 查表单对应实体
			String entityNum = formNumEntityNumMap.get(formNum);
			if (entityNum != null && !StringUtils.isEmpty(entityNum)) {
				if (!hasBindingPermEntNums.contains(entityNum)) {
					continue;
				}
				String permItemId = appMenuInfo.getPermission();
				String parameterType = appMenuInfo.getParamType();
				if (StringUtils.isEmpty(permItemId)) {
					if ("ListShowParameter".equalsIgnoreCase(parameterType)
							|| "ReportShowParameter".equalsIgnoreCase(parameterType)
							|| "FormShowParameter".equalsIgnoreCase(parameterType)) {
						// 列表、报表、表单菜单的默认权限项
						permItemId = "47150e89000000ac";
					} else if ("BillShowParameter".equalsIgnoreCase(parameterType)
							|| "BaseShowParameter".equalsIgnoreCase(parameterType)) {
						// 单据、基础资料菜单的默认权限项
						permItemId = "47156aff000000ac";
					} else {
						permItemId = "47150e89000000ac";
					}
				}
				Set<String> bindingPermItemIds = entityPermItemMap.get(entityNum);
				if (bindingPermItemIds != null && !bindingPermItemIds.isEmpty()
						&& bindingPermItemIds.contains(permItemId)) {
					needCheckPermMenuId.add(menuId);
				}
				Object[] menuAppEntityPermObj = { menuId, checkPermEntityAppMap.get(entityNum), entityNum,
						permItemId };
				menuAppEntityPermList.add(menuAppEntityPermObj);
			} else {
				logger.info(String.format("表单%s找不到对应实体", formNum));
			}
		}

		Set<String> hasPermMenuIdsInCheckPermAllUserApp = new HashSet<>(16);// 所有人共有应用配置的实体权限允许的菜单，可以直接加入白名单
		List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
		Map<String, List<String>> allUserAppIdEntNumMap = PermCommonUtil.getCheckPermAllUserAppEntMap();
		for (Iterator<Object[]> iterator = menuAppEntityPermList.iterator(); iterator.hasNext();) {
			Object[] menuAppEntityPermObj = iterator.next();
			String menuId = (String) menuAppEntityPermObj[0];
			String checkPermAppId = (String) menuAppEntityPermObj[1];
			String menuEntityNum = (String) menuAppEntityPermObj[2];
			if (StringUtils.isEmpty(checkPermAppId) || !allUserAppIds.contains(checkPermAppId)) {
				continue;
			}
			List<String> checkPermEntityNums = allUserAppIdEntNumMap.get(checkPermAppId);
			if (CollectionUtils.isEmpty(checkPermEntityNums) || checkPermEntityNums.contains(menuEntityNum)) {
				continue;
			}
			// 所有人共有应用未配置的实体（认为允许），实体权限检查可以通过
			hasPermMenuIdsInCheckPermAllUserApp.add(menuId);
			iterator.remove();
		}
		
		Set<String> finalHasPermMenuSet = getFinalHasPermMenuSet(userId, menuAppEntityPermList,
				hasPermMenuIdsInCheckPermAllUserApp);
		
		needCheckPermMenuId.removeAll(finalHasPermMenuSet);
		
		int remainExpireTime = UserAppPermService.getAppCacheExp(userId);
		if (adminNoPermMenuIds != null && !adminNoPermMenuIds.isEmpty()) {
			int adminNoPermMenuIdsSize = adminNoPermMenuIds.size();
			if (adminNoPermMenuIdsSize > 0) {//管理员权限不为空，才以管理原为准，否则以业务权限控制结果为准
				List<String> interSectResult = new ArrayList<>(adminNoPermMenuIdsSize);
				for (String adminNoPermMenuId : adminNoPermMenuIds) {
					if (needCheckPermMenuId.contains(adminNoPermMenuId)) {
						interSectResult.add(adminNoPermMenuId);
					}
				}
				noPermMenuIds = interSectResult;
			}
		} else {
			noPermMenuIds.addAll(needCheckPermMenuId);
		}
		
		// 静态黑名单，不可见菜单加入无权限集合便于统一菜单可见性计算
		noPermMenuIds.addAll(adminDisMenuList);
		noPermMenuIds.addAll(superUserDisMenuList);
		
		if (BASE_ID.equals(appId) && isSuperAdmin && !isSuperAdminStrategy && !onlyOneAdmin) {
			noPermMenuIds.remove(PermHelperConst.THREE_MEMBER_MANAGE_LIST_MENUID);
		}
		
		computeSeniorMenu(appId, menuList, noPermMenuIds);
		
		if (remainExpireTime == 0){
			return new Object[]{noPermMenuIds,null};
		} else {
			return new Object[]{noPermMenuIds,remainExpireTime};
		}
    }
    
	/**
	 * 获取最终有权限的菜单id集合
	 * 
	 * @param userId
	 * @param menuAppEntityPermList
	 * @param hasPermMenuIdsInCheckPermAllUserApp
	 * @return
	 */
	private static Set<String> getFinalHasPermMenuSet(Long userId, List<Object[]> menuAppEntityPermList,
			Set<String> hasPermMenuIdsInCheckPermAllUserApp) {
		// In single business-role mode, only business-role grants and denials count. The three
		// other futures are still submitted but never awaited.
		boolean isSingleBizRole = PermCommonUtil.isEnableSingleBizRole();

		Callable<Set<String>> userDirectFunPermMenuSetCallable = new Callable<Set<String>>() {
			@Override
			public Set<String> call() throws Exception {
				return DirectAuthorizeHelper.hasPermMenuList(userId, menuAppEntityPermList);
			}
		};
		// The caller's RequestContext is handed to the pool with each task, so that the lookups
		// run in the same request context on worker threads.
		Future<Set<String>> userDirectFunPermMenuSetFuture = pool.submit(userDirectFunPermMenuSetCallable,
				RequestContext.get());

		Callable<Set<String>> comRoleFunPermMenuSetCallable = new Callable<Set<String>>() {
			@Override
			public Set<String> call() throws Exception {
				return CommRoleFunPermService.hasPermMenuList(userId, menuAppEntityPermList);
			}
		};
		Future<Set<String>> comRoleFunPermMenuSetFuture = pool.submit(comRoleFunPermMenuSetCallable,
				RequestContext.get());

		Callable<Set<String>> userDirectDisPermMenuSetCallable = new Callable<Set<String>>() {
			@Override
			public Set<String> call() throws Exception {
				return UserDirectFunPermService.hasDisPermMenuList(userId, menuAppEntityPermList);
			}
		};
		Future<Set<String>> userDirectDisPermMenuSetFuture = pool.submit(userDirectDisPermMenuSetCallable,
				RequestContext.get());

		Callable<Set<String>> bizRoleDisPermMenuSetCallable = new Callable<Set<String>>() {
			@Override
			public Set<String> call() throws Exception {
				return BizRoleFunPermService.hasDisPermMenuList(userId, menuAppEntityPermList);
			}
		};
		Future<Set<String>> bizRoleDisPermMenuSetFuture = pool.submit(bizRoleDisPermMenuSetCallable,
				RequestContext.get());

		// The business-role grant lookup runs on the calling thread while the four submitted tasks
		// run on the pool.
		Set<String> bizRolePermMenuSet = BizRoleFunPermService.hasPermMenuList(userId, menuAppEntityPermList);
		Set<String> finalHasPermMenuSet = new HashSet<>(64);
		try {
			Set<String> allHasPermMenuSet = new HashSet<>(64);
			Set<String> bizRoleDisPermMenuSet = bizRoleDisPermMenuSetFuture.get();
			allHasPermMenuSet.addAll(bizRolePermMenuSet);
			allHasPermMenuSet.addAll(hasPermMenuIdsInCheckPermAllUserApp);
			if (!isSingleBizRole) {
				Set<String> userDirectFunPermMenuSet = userDirectFunPermMenuSetFuture.get();
				Set<String> comRoleFunPermMenuSet = comRoleFunPermMenuSetFuture.get();
				Set<String> userDirectDisPermMenuSet = userDirectDisPermMenuSetFuture.get();
				allHasPermMenuSet.addAll(userDirectFunPermMenuSet);
				allHasPermMenuSet.addAll(comRoleFunPermMenuSet);
				// Grants are the union of business-role, all-user-app, direct-user and common-role
				// sets, minus the user-direct and business-role denials. For example, grants
				// {a,b,c} with denials {b} give {a,c}.
				finalHasPermMenuSet = allHasPermMenuSet.stream()
						.filter(x -> !userDirectDisPermMenuSet.contains(x) && !bizRoleDisPermMenuSet.contains(x))
						.collect(Collectors.toSet());
			} else {
				finalHasPermMenuSet = allHasPermMenuSet.stream().filter(x -> !bizRoleDisPermMenuSet.contains(x))
						.collect(Collectors.toSet());
			}
		} catch (Exception e) {
			logger.error(e);
		}
		return finalHasPermMenuSet;
	}

	/**
	 * 计算上级菜单，如果其所有子菜单无权限，上级菜单也无权限
	 * @param appId
	 * @param menuList
	 * @param noPermMenuIds
	 */
	private static void computeSeniorMenu(String appId, List<AppMenuInfo> menuList, List<String> noPermMenuIds) {
		// Builds parent-to-children and child-to-parent maps. Menus whose parent is empty or the
		// app id itself are top level and left out of both.
		Map<String, List<String>> menuMap = new HashMap<>(menuList.size());
		Map<String, String> menuNodeMap = new HashMap<>(menuList.size());
		for (AppMenuInfo menuInfo : menuList) {
			String id = menuInfo.getId();
			String parentId = menuInfo.getParentId();
			if (!StringUtils.isEmpty(parentId) && !parentId.equals(appId)) {
				menuMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(id);
				menuNodeMap.put(id, parentId);
			}
		}

		if (menuMap.size() > 0) {
			for (Map.Entry<String, List<String>> entry : menuMap.entrySet()) {
				String menuId = entry.getKey();
				List<String> menuIdList = entry.getValue();
				// Removes hidden children from the parent's list in place. When none are left, the
				// parent is hidden and its own parent gets the same check once. For example, P
				// with [a,b] both hidden hides P, and G with [P,c], c hidden, then hides G.
				for (Iterator<String> iterator = menuIdList.iterator(); iterator.hasNext();) {
					String childMenuId = iterator.next();
					if (noPermMenuIds.contains(childMenuId)) {
						iterator.remove();
					}
				}
				if (!menuIdList.isEmpty()) {
					continue;
				}
				noPermMenuIds.add(menuId);

				// Only one level above the current entry is checked here. Ancestors further up are
				// reached when their own map entry is visited later, so the order of HashMap
				// iteration matters.
				String parentId = menuNodeMap.get(menuId);
				if (StringUtils.isEmpty(parentId)) {
					continue;
				}
				menuIdList = menuMap.get(parentId);
				if (menuIdList == null || menuIdList.isEmpty()) {
					continue;
				}
				for (Iterator<String> iterator = menuIdList.iterator(); iterator.hasNext();) {
					String childMenuId = iterator.next();
					if (noPermMenuIds.contains(childMenuId)) {
						iterator.remove();
					}
				}
				if (menuIdList.isEmpty()) {
					noPermMenuIds.add(parentId);
				}
			}
		}
	}

	/**
	 * Builds the display blacklist applied to everyone except super users. A menu is read only
	 * when it has a form and a params JSON, and the flags must equal the string "true".
	 */
	private static List<String> adminDisMenuList(Long userId,List<AppMenuInfo> menuList) {
		List<String> noPermMenuIds = new ArrayList<>();
        boolean isAdminType = PermissionServiceHelper.isAdminUser(userId.longValue(), AdminType.Administrator);
        boolean isSuperAdminType = PermissionServiceHelper.isAdminUser(userId.longValue(), ADMINTYPE_SUPERADMIN);
		for (AppMenuInfo appMenuInfo : menuList) {
			String formNum = appMenuInfo.getFormId();
			if (StringUtils.isEmpty(formNum)) {
				continue;
			}
			String menuId = appMenuInfo.getId();
			String params = appMenuInfo.getParams();
			String formId = appMenuInfo.getFormId();
			if (StringUtils.isNotEmpty(params)) {
				Map parmInfo = SerializationUtils.fromJsonString(params, Map.class);
				String isAdminApp = (String) parmInfo.get("administratorOnlyUse");
				// Menus marked administrator-only are hidden from users who are not of the
				// Administrator admin type.
				if ("true".equals(isAdminApp) && !isAdminType) {
					String adminMenuId = appMenuInfo.getId();
					noPermMenuIds.add(adminMenuId);
				}
				
				// The query-analyzer menu is hidden when the system property
				// "<tenantId>_queryAnalyzer" is set to anything but "true" and the user is not a
				// super admin. An absent property leaves it visible.
				if ("bd_ksql_query_function".equals(formId) ) {
					String tenantId = RequestContext.get().getTenantId();
					String isVisible = System.getProperty(tenantId +"_queryAnalyzer");
					if (isVisible != null && !"true".equalsIgnoreCase(isVisible) && !isSuperAdminType) {
						noPermMenuIds.add(menuId);
					}
				}
				
				String isSuperAdminApp = (String) parmInfo.get("superAdminOnlyUse");
				// Menus marked super-admin-only stay visible only to a user who is both a super
				// admin and of the Administrator type.
				if ("true".equals(isSuperAdminApp) && (!isSuperAdminType || !isAdminType)) {
					noPermMenuIds.add(menuId);
				}
			}
		}
		return noPermMenuIds;
	}

	/**
	 * The blacklist that applies even to super users. A menu needs a form and a params JSON, and
	 * the flag must equal the string "true".
	 */
	private static List<String> superUserDisMenuList(Long userId,List<AppMenuInfo> menuList) {
        boolean isadmintype = PermissionServiceHelper.isAdminUser(userId.longValue(), AdminType.Administrator);
		List<String> noPermMenuIds = new ArrayList<>();
		for (AppMenuInfo appMenuInfo : menuList) {
			String formNum = appMenuInfo.getFormId();
			if (StringUtils.isEmpty(formNum)) {
				continue;
			}
			String menuId = appMenuInfo.getId();
			String params = appMenuInfo.getParams();
			String formId = appMenuInfo.getFormId();
			if(StringUtils.isNotEmpty(params)){
				Map parmInfo = SerializationUtils.fromJsonString(params, Map.class);
				String isAdminMenu = (String) parmInfo.get("administratorOnlyUseExcSuperUser");
				// Menus marked admin-only-except-super-user are hidden from anyone who is not of
				// the Administrator admin type.
				if("true".equals(isAdminMenu) && !isadmintype){
					noPermMenuIds.add(menuId);
				}
				
				if("bd_ksql_query_function".equals(formId)){
					String tenantId = RequestContext.get().getTenantId();
					String isVisible = System.getProperty(tenantId +"_queryAnalyzer");
					// Here the query-analyzer menu is hidden whenever the tenant property is set
					// to something other than "true", with no admin exception.
					if(isVisible != null && !"true".equalsIgnoreCase(isVisible)){
						noPermMenuIds.add(menuId);
					}
				}
			}
		}
		return noPermMenuIds;
	}
    
}
