/*
 * Answers permission questions for administrator users: which apps they may manage, which menus of
 * an app to hide, whether an entity or permission item is allowed, and which orgs, apps, extra
 * users and system-management permissions apply to them. Most methods read a cached JSON record of
 * the user's admin groups, stored under CacheMrg.getType4AdminGroupUser() and keyed by user id. Of
 * the methods shown, only getAdminHasPermAppIds(Long, AdminType) fills that record from the
 * database; the others treat a missing record as "no groups". For each group, the methods climb
 * the parent chain while level > 1 until a group holds rows in the relevant table. If no group in
 * the chain does, they fall back to scheme-wide rights for the admin type, or to an unrestricted
 * result.
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.cache.constant.PermIdConst;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 泛管理员权限校验逻辑
 */
public class AdminPermCache {

    /**
     * 平台服务appId
     */
    public static final String APPID_BASE = "83bfebc8000037ac";

    /**
     * Cloud id that getAdminNoPermMenuIds and checkAdminPerm compare against the app's cloud. It
     * is also the cloud whose business apps are listed under the super-admin strategy in
     * getVirtualAdminHasPermAppIds.
     */
    public static final String SYSCLOUDID = "83bfebc800000bac";

    /**
     * Second accepted cloud id; an app whose cloud is neither this nor SYSCLOUDID gets null from
     * getAdminNoPermMenuIds and false from checkAdminPerm.
     */
    public static final String HRCLOUDID = "0PEIU203SX4Y";

    /**
     * 超级管理员
     */
    public static final String ADMINTYPE_SUPERADMIN = "10";

    /**
     * Entity number that checkAdminPerm grants outright, but only after the binding and cloud
     * checks have passed, so it is still refused for apps outside the two accepted clouds.
     */
    public static final String ENTITY_ADMIN = "perm_admin_edit";

    /**
     * 获取泛管理有权限的应用
     * @param pUserID 用户id
     * @return 返回泛管理有权限应用id集合
     */
    public static List<String> getHasPermAppIds(Long pUserID) {
        // Non-admin users get a fresh empty list, not null, so callers may add to the result.
        if (!PermissionServiceHelper.isAdminUser(pUserID)){
            return new ArrayList<>();
        }
        // An admin user whose type cannot be resolved, or resolves to NotAdmin, is also given an
        // empty list.
        AdminType adminType = PermissionServiceHelper.getAdminType(pUserID);
        if (adminType == null || adminType == AdminType.NotAdmin){
            return new ArrayList<>();
        }
        // Placeholder only; every branch below replaces it with the list returned by the helper.
        List<String> hasPermAppIds = new ArrayList(100);
        // With old-style admin disabled, super admins take the scheme-wide app list and other
        // admins take the apps of their admin groups. With old-style admin enabled, every admin
        // takes the scheme-wide list.
        if (!PermCommonUtil.hasEnableOldAdmin()) {
            if (PermissionServiceHelper.isAdminUser(pUserID, ADMINTYPE_SUPERADMIN)) {
                hasPermAppIds = getVirtualAdminHasPermAppIds(adminType);
            } else {
                hasPermAppIds = getAdminHasPermAppIds(pUserID, adminType);
            }
        } else {
            hasPermAppIds = getVirtualAdminHasPermAppIds(adminType);
        }
        // The base app and the message-center app are appended to every admin's list, each at most
        // once. For example, [A] becomes [A, APPID_BASE, APPID_MSGCENTER], while [APPID_BASE] only
        // gains the message-center id.
        if (!hasPermAppIds.contains(APPID_BASE)) {
            hasPermAppIds.add(APPID_BASE);
        }
        if (!hasPermAppIds.contains(PermIdConst.APPID_MSGCENTER)) {
            hasPermAppIds.add(PermIdConst.APPID_MSGCENTER);
        }
        return hasPermAppIds;
    }

    /**
     * 获取泛管理有权限的应用
     * @param userId 用户id
     * @param adminType 管理员类型
     * @return 返回泛管理有权限应用id集合
     */
    public static List<String> getAdminHasPermAppIds(Long userId, AdminType adminType) {
        // Cache type shared by every method here that reads the admin-group record for a user.
        String type = CacheMrg.getType4AdminGroupUser();
        List<String> hasPermAppIds = new ArrayList(100);
        Set<Long> userAdminGroupIds;
        // The cached value is a JSON map with keys adminRootType, adminType and group, where group
        // is itself a JSON string holding the set of admin-group ids.
        String adminInfoStr = CacheMrg.getCache(type, userId + "");
        // A user with no group rows is cached as "{}". That value counts as a miss, so such users
        // hit the database on every call.
        if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
            Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
            userAdminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
        } else {
            // Joins the user's group links to the groups and their schemes, keeping only enabled
            // schemes. Ordering by level puts the lowest-level group first, and the handler relies
            // on that order.
            String newSql = " SELECT uap.fuserid, uap.fadmingroupid, ug.flevel, ug.fadmintype FROM t_perm_useradmingroup uap " +
                    " INNER JOIN t_perm_admingroup ug ON uap.fadmingroupid = ug.fid " +
                    " INNER JOIN t_perm_adminscheme sch ON sch.fid = ug.fadminscheme " +
                    " WHERE uap.fuserid = ? AND sch.fenable = '1' ORDER BY ug.flevel ";
            // The handler both builds the value written to the cache and returns the group-id set
            // used below, so a miss costs one query.
            userAdminGroupIds = DB.query(DBRoute.permission, newSql, new Object[]{userId}, new ResultSetHandler<Set<Long>>() {
                @Override
                public Set<Long> handle(ResultSet rs) throws SQLException {
                    Map<String, String> adminInfo = new HashMap(16);
                    Set<String> userIds = new HashSet(16);
                    Set<Long> adminGroupIds = new HashSet(16);
                    String userID = "";
                    // All group ids are collected, but the userIds guard lets only the first row
                    // set adminRootType and adminType. The query is filtered to one user, so that
                    // is the lowest-level row: rows at levels 1 and 3 give adminRootType "10", and
                    // a first row at level 2 gives "20".
                    while (rs.next()) {
                        userID = rs.getString("FUSERID");
                        Long adminGroupId = rs.getLong("FADMINGROUPID");
                        adminGroupIds.add(adminGroupId);
                        if (userIds.contains(userID)) {
                            continue;
                        }
                        userIds.add(userID);
                        String adminRootType;
                        // 超级管理员
                        if (rs.getLong("FLEVEL") == 1) {
                            adminRootType = ADMINTYPE_SUPERADMIN;
                        } else {
                            adminRootType = "20";
                        }
                        String adminType = rs.getString("FADMINTYPE");
                        adminInfo.put("adminRootType", adminRootType);
                        adminInfo.put("adminType", adminType);
                    }
                    // The group key is written only when at least one row exists, which is why a
                    // user without groups is stored as "{}".
                    if (adminGroupIds.size() > 0) {
                        adminInfo.put("group", SerializationUtils.toJsonString(adminGroupIds));
                    }
                    // The record is written on every miss, including the empty case, and the other
                    // methods of this class read it.
                    CacheMrg.putCache(type, userId + "", SerializationUtils.toJsonString(adminInfo));
                    return adminGroupIds;
                }
            });
        }
        //有分组 且分组中 有权限数据
        Set<String> appIds = new HashSet(100);
        // Each group contributes apps from its own rows or from its nearest ancestor that has
        // rows. An empty id set skips the loop and yields an empty list.
        for (Long adminGroupId : userAdminGroupIds) {
            Set<String> adminGroupIdBizAppIds = null;
            // Groups that no longer load from the cache are skipped rather than failing the whole
            // lookup.
            DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id,parent,level");
            if (adminGroup == null) {
                continue;
            }
            long level = adminGroup.getLong("level");
            long parentId = adminGroup.getLong("parent.id");
            // Climbs while level > 1 and no apps have been found; a level-1 group is never
            // queried. Example: a level-3 group without rows whose level-2 parent holds apps {X}
            // contributes X. A chain that reaches level 1 with no rows ends empty.
            while (level > 1 && CollectionUtils.isEmpty(adminGroupIdBizAppIds)) {
                // After a climb, adminGroup holds the parent, so this id moves up the chain with
                // it.
                adminGroupIdBizAppIds = getEntityAdminHasPermAppIds(adminGroup.getLong("id"));
                if (CollectionUtils.isEmpty(adminGroupIdBizAppIds)) {
                    adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parentId, "perm_admingroup", "id,parent,level");
                    level = adminGroup.getLong("level");
                    parentId = adminGroup.getLong("parent.id");
                }
            }
            if (!CollectionUtils.isEmpty(adminGroupIdBizAppIds)) {
                appIds.addAll(adminGroupIdBizAppIds);
            } else {
                // A single group whose chain holds no rows makes the whole answer the scheme-wide
                // list for the admin type. Apps already gathered from earlier groups are dropped.
                return getVirtualAdminHasPermAppIds(adminType);
            }
        }
        // hasPermAppIds is still the empty list created above at this point, so the union of group
        // apps is copied into it.
        if (CollectionUtils.isEmpty(hasPermAppIds)) {
            hasPermAppIds.addAll(appIds);
        }
        return hasPermAppIds;
    }

    /**
     * 获取泛管理有权限的应用
     * @param userId 用户id
     * @return 返回泛管理有权限应用id集合
     */
    public static List<String> getAdminHasPermAppIds(Long userId) {
        // The admin type here comes from AdminUserCache keyed by the id's string form, not from
        // PermissionServiceHelper as in getHasPermAppIds.
        AdminType adminType = AdminUserCache.getAdminType(userId.toString());
        if (adminType == null || adminType == AdminType.NotAdmin){
            return new ArrayList<>();
        }
        return getAdminHasPermAppIds(userId, adminType);
    }

    /**
     * 获取泛管理有权限的应用
     * @param adminGroupId 管理分组id
     * @return 获取泛管理有权限的应用
     */
    private static Set<String> getEntityAdminHasPermAppIds(Long adminGroupId) {
        // Distinct app ids of one group's function-permission rows, read through DBRoute.basedata.
        // An empty set sends the caller up to the parent group.
        StringBuilder sql = new StringBuilder();
        sql.append(" select distinct fappid from t_perm_admingroupfunperm where fusergroupid = ? ");
        return DB.query(DBRoute.basedata, sql.toString(), new Object[] {adminGroupId}, new ResultSetHandler<Set<String>>() {

            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                Set<String> set = new HashSet(100);
                while (rs.next()) {
                    String appId = rs.getString("fappid");
                    set.add(appId);
                }
                return set;
            }
        });
    }

    /**
     * Scheme-wide app list for an admin type, used whenever group-level data is absent or is not
     * consulted.
     */
    private static List<String> getVirtualAdminHasPermAppIds(AdminType adminType) {
        // Under the super-admin strategy every business app of the SYSCLOUDID cloud is returned,
        // whatever the admin type.
        boolean superAdminStrategy = PermCommonUtil.isSuperAdminStrategy();
        if (superAdminStrategy) {
            DynamicObjectCollection bizApps = BizAppServiceHelp.getAllBizAppsByCloudID(SYSCLOUDID);
            List<String> result = new ArrayList<>(bizApps.size());
            if (!CollectionUtils.isEmpty(bizApps)) {
                for (DynamicObject bizApp : bizApps) {
                    String id = bizApp.getString("id");
                    result.add(id);
                }
            }
            return result;
        }

        // Otherwise returns the distinct business-app ids in the detail rows of enabled schemes
        // whose entry admin type matches. adminType.toString() must be numeric text, because it is
        // parsed with Long.parseLong.
        StringBuilder sql = new StringBuilder("select distinct dtl.fbizappid from t_perm_adminscheme ads ")
                .append(" inner join t_perm_adminschemeentry ent on (ads.fid = ent.fid) ")
                .append(" inner join t_perm_adminschemedetail dtl on(ent.fentryid = dtl.fentryid) ")
                .append(" where ads.fenable = '1' and ent.fadmintype = ? ");
        return DB.query(DBRoute.basedata, sql.toString(), new Object[]{
                new SqlParameter(":fadmintype", java.sql.Types.BIGINT, Long.parseLong(adminType.toString()))},
                new ResultSetHandler<List<String>>() {
                    @Override
                    public List<String> handle(ResultSet rs) throws SQLException {
                        List<String> list = new ArrayList<>(200);
                        while (rs.next()) {
                            String appId = rs.getString("fbizappid");
                            list.add(appId);
                        }
                        return list;
                    }
                });
    }

    /**
     * 获取管理员不可见的菜单
     *
     * @param adminId 用户id
     * @param appId 应用id
     * @return  返回权限不可见菜单id集合
     */
    @Deprecated
    public static List<String> getAdminNoPermMenuIds(Long adminId, String appId) {
        // A null paramMap makes the full method compute every flag and map itself through service
        // calls.
        return getAdminNoPermMenuIds(adminId, appId, null);
    }


    /**
     * 获取管理员不可见的菜单
     *
     * @param adminId 用户id
     * @param appId 应用id
     * @param paramMap 传入公共参数
     * @return  返回权限不可见菜单id集合
     */
    public static List<String> getAdminNoPermMenuIds(Long adminId, String appId, Map<String, Object> paramMap) {

        // Read once up front, because both the group path and the old-admin path below may
        // short-circuit on it.
        boolean isSuperAdminStrategy = PermCommonUtil.isSuperAdminStrategy();

        List<String> noPermMenuIds = new ArrayList<>(100);

        // 构建无权限显示的宇宙菜单
        if (APPID_BASE.equals(appId) && !adminId.equals(10L)) {
            List<String> cosmicMenus = new ArrayList<>(10);
            cosmicMenus.add("/SLXLT9=3VCC");
            cosmicMenus.add("/SLXJ2Z=GE0J");
            cosmicMenus.add("/SLXK+KV6J9S");
            noPermMenuIds.addAll(cosmicMenus);
        }

        AdminType adminType = PermissionServiceHelper.getAdminType(adminId);
        // Returns null, not an empty list, for non-admins, so callers must tell "no restriction
        // computed" apart from "nothing hidden".
        if (adminType == null || adminType == AdminType.NotAdmin) {
            return null;
        }

        // The app id is mapped to its number, and the number to its AppInfo, to find the cloud the
        // app belongs to.
        String appNum = AppMetadataCache.getAppNumberById(appId);

        AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
        String cloudId = appInfo.getCloudId();

        // Apps outside the two accepted clouds also return null, so menu filtering applies only to
        // those clouds.
        if (!(cloudId.equals(SYSCLOUDID)) & !(cloudId.equals(HRCLOUDID))) {
            return null;
        }

        boolean isVirtual = false;
        List<String> hasPermEntityNums = new ArrayList<>(10);
        // The group path; it reads only the cached record and never fills it. With no record,
        // hasPermEntityNums stays empty and every menu with a bound permission item is hidden.
        if (!PermCommonUtil.hasEnableOldAdmin()) {
            Set<String> hasPermEntity = new HashSet<>(100);

            String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), adminId + "");
            if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
                Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
                Set<Long> adminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
                // 判断管理分组是否有数据权限
                for (Long adminGroupId : adminGroupIds) {
                    Set<String> adminGroupHasPermEntity = new HashSet<>(100);
                    DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id, parent, level");
                    long currentGroupId = adminGroupId;
                    long level = adminGroup.getLong("level");
                    long parent = adminGroup.getLong("parent.id");
                    // Same climb as in getAdminHasPermAppIds: level-1 groups are never queried,
                    // and currentGroupId follows the parent so the next query targets it.
                    while (level > 1 && CollectionUtils.isEmpty(adminGroupHasPermEntity)) {
                        adminGroupHasPermEntity = getEntityAdminHasPermEntity(currentGroupId);
                        if (CollectionUtils.isEmpty(adminGroupHasPermEntity)) {
                            adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parent, "perm_admingroup", "id, parent, level");
                            currentGroupId = parent;
                            level = adminGroup.getLong("level");
                            parent = adminGroup.getLong("parent.id");
                        } else {
                            break;
                        }
                    }
                    if (!CollectionUtils.isEmpty(adminGroupHasPermEntity)) {
                        hasPermEntity.addAll(adminGroupHasPermEntity);
                    } else {
                        // A group with no rows anywhere in its chain switches to scheme rights.
                        // Under the super-admin strategy, only unpublished menus plus any fixed
                        // base menus are hidden, and this early return also skips the
                        // always-visible removal at the end.
                        isVirtual = true;
                        if (isSuperAdminStrategy) {
                            List<String> notPublishedMenuId = PermCommonUtil.getNotPublishedMenuIdByAppNum(appNum);
                            noPermMenuIds.addAll(notPublishedMenuId);
                            return noPermMenuIds;
                        }
                        // Scheme keys replace the group keys, and the remaining groups are not
                        // examined.
                        hasPermEntityNums = getVirtualAdminHasPermEntity(adminType.toString());
                        break;
                    }
                }
                // Group keys are used only when the scheme fallback did not fill the list. A
                // fallback that returned nothing therefore leaves the keys gathered from earlier
                // groups.
                if (CollectionUtils.isEmpty(hasPermEntityNums)){
                    hasPermEntityNums = new ArrayList<>(hasPermEntity);
                }
            }
        } else {
            // Old-style admin always uses scheme rights, with the same super-admin shortcut as the
            // group path.
            isVirtual = true;
            if (isSuperAdminStrategy) {
                List<String> notPublishedMenuId = PermCommonUtil.getNotPublishedMenuIdByAppNum(appNum);
                noPermMenuIds.addAll(notPublishedMenuId);
                return noPermMenuIds;
            }
            hasPermEntityNums = getVirtualAdminHasPermEntity(adminType.toString());
        }

        // Menus are looked up by app number. An app without menus returns a new empty list, which
        // also drops the fixed base menus added earlier.
        List<AppMenuInfo> menuList = AppMetadataCache.getAppMenusInfoByAppId(appNum);
        if (menuList == null || menuList.size() == 0) {
            return new ArrayList<>();
        }

        // 获取所有菜单的表单标识
        List<String> allMenuFormNums = PermCommonUtil.getFormNumFromMenuMeta(menuList);
        // 获取已被绑定权限的表单id
        Map<String, Set<String>> entityPermItemMap = new HashMap<>();
        // entityPermItemMap is passed in empty and read below as entity number to bound
        // permission-item ids. The returned list names the entities that carry any binding.
        List<String> hasBindingPermForms = PermCommonUtil.getHasBindPermFormNums(allMenuFormNums, entityPermItemMap);

        // A non-empty paramMap lets a caller supply precomputed maps and flags. When present, it
        // must hold isAdmintype and isSuperAdmin as booleans, because they are cast and unboxed.
        boolean paramMapIsEmpty = CollectionUtils.isEmpty(paramMap);
        Map<String, String> entOriAppIdMap = paramMapIsEmpty ? null : (Map<String, String>)paramMap.get("entOriAppIdMap");
        // Maps each entity to the app id used when building its check key; this covers entities
        // borrowed from another app.
        Map<String, String> checkPermEntityAppMap = PermCommonUtil.getCheckPermEntityAppMap(appId, hasBindingPermForms, entOriAppIdMap);

        Map<String, String> entNumAndFormNumMap = paramMapIsEmpty ? null : (Map<String, String>)paramMap.get("entNumAndFormNumMap");

        for (AppMenuInfo appMenuInfo : menuList) {
            String formNum = appMenuInfo.getFormId();
            String menuId = appMenuInfo.getId();
            // Menus that open no form have nothing to check and stay visible.
            if (StringUtils.isEmpty(formNum)){
                continue;
            }

            String entityNum;
            // A form number found in the caller's map uses that entity number; otherwise the
            // entity is resolved from the form. Menus whose form has no entity are skipped.
            if (CollectionUtils.isEmpty(entNumAndFormNumMap) || StringUtils.isEmpty(entNumAndFormNumMap.get(formNum))) {
                entityNum = PermCommonUtil.getEntityNumByFormNum(formNum);
            } else {
                entityNum = entNumAndFormNumMap.get(formNum);
            }
            if (entityNum == null){
                continue;
            }

            Map<String, Object> paramInfo = new HashMap<>(16);
            String paramName = appMenuInfo.getParams();
            if (StringUtils.isNotEmpty(paramName)) {
                // Menu parameters are a JSON object; an absent value leaves an empty map, so both
                // flags read as null.
                paramInfo = SerializationUtils.fromJsonString(paramName, Map.class);
            }
            String superAdminOnlyUse = (String)paramInfo.get("superAdminOnlyUse");
            String superAdminOnlyUseExcSuperUser = (String)paramInfo.get("superAdminOnlyUseExcSuperUser");
            // Without paramMap, both admin-type checks run once per menu.
            boolean isadmintype = paramMapIsEmpty ? PermissionServiceHelper.isAdminUser(adminId, AdminType.Administrator) : (boolean)paramMap.get("isAdmintype");
            boolean issuperadmintype = paramMapIsEmpty ? PermissionServiceHelper.isAdminUser(adminId, ADMINTYPE_SUPERADMIN) : (boolean)paramMap.get("isSuperAdmin");
            // Menus flagged superAdminOnlyUse or superAdminOnlyUseExcSuperUser are hidden unless
            // the user is both a super admin and of Administrator type. The checks below still
            // run, so the same menu id can be added twice.
            if (("true".equals(superAdminOnlyUse) || "true".equals(superAdminOnlyUseExcSuperUser)) && (!issuperadmintype || !isadmintype)){
                noPermMenuIds.add(menuId);
            }
            // 没有绑定权限的不需控制
            if (!hasBindingPermForms.contains(entityNum)){
                continue;
            }
            String permItemId = appMenuInfo.getPermission();
            String parameterType = appMenuInfo.getParamType();
            // A menu without its own permission item takes a default by show-parameter type: bill
            // and base parameters use one id, and list, report, form and any other type use the
            // other.
            if (StringUtils.isEmpty(permItemId)) {
                // 菜单未指定权限点时，按参数类型取默认权限点
                if ("ListShowParameter".equalsIgnoreCase(parameterType) || "ReportShowParameter".equalsIgnoreCase(parameterType) || "FormShowParameter".equalsIgnoreCase(parameterType)) {
                    permItemId = "47150e89000000ac";
                } else if ("BillShowParameter".equalsIgnoreCase(parameterType) || "BaseShowParameter".equalsIgnoreCase(parameterType)) {
                    permItemId = "47156aff000000ac";
                } else {
                    permItemId = "47150e89000000ac";
                }
            }
            Set<String> bindingPermItemIds = entityPermItemMap.get(entityNum);
            // A permission item that is not bound to the entity leaves the menu visible.
            if (CollectionUtils.isEmpty(bindingPermItemIds) || !(bindingPermItemIds.contains(permItemId))){
                continue;
            }
            String checkPermAppId = checkPermEntityAppMap.get(entityNum);
            // The key concatenates app id, entity number and permission item with no separator,
            // matching the || concatenation in the SQL helpers. Example: app "A1", entity "bd_x",
            // item "P" gives "A1bd_xP". A missing app mapping makes the key start with "null".
            String checkPermKey  = checkPermAppId + entityNum + permItemId;
            if (!hasPermEntityNums.contains(checkPermKey)) {
                noPermMenuIds.add(menuId);
            }
        }

        // 该菜单始终可见
        noPermMenuIds.remove("18XQ/L5XWABD");

        return noPermMenuIds;
    }

    /**
     * Builds the appId+entityNum+permItemId keys for one group, with the group id written straight
     * into the SQL text. An empty set tells the caller to climb to the parent.
     */
    private static Set<String> getEntityAdminHasPermEntity(Long adminGroupId) {
        String sql = " SELECT DISTINCT fappid||fentitynum||fpermitemid as res FROM t_perm_admingroupfunperm WHERE fusergroupid = " + adminGroupId;
        return DB.query(DBRoute.permission, sql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                Set<String> entity = new HashSet<>(200);
                while (rs.next()){
                    String res = rs.getString("res");
                    entity.add(res);
                }
                return entity;
            }
        });
    }

    /**
     * Scheme-wide version of the same keys, for enabled schemes whose entry admin type matches.
     * adminType must be numeric text for Long.valueOf.
     */
    private static List<String> getVirtualAdminHasPermEntity(String adminType) {
        String sql = new StringBuffer("select distinct dtl.fbizappid||dtl.fentitynum||dtl.fpermitemid as res from t_perm_adminscheme ads ")
                .append(" inner join t_perm_adminschemeentry ent on (ads.fid = ent.fid) ")
                .append(" inner join t_perm_adminschemedetail dtl on(ent.fentryid = dtl.fentryid) ")
                .append(" where ads.fenable = '1' ").append(" and ent.fadmintype = ? ").toString();
        return DB.query(DBRoute.basedata, sql, new Object[] {
                new SqlParameter(":fadmintype", Types.BIGINT, Long.valueOf(adminType))}, new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> list = new ArrayList<>(200);
                while (rs.next()) {
                    String res = rs.getString("res");
                    list.add(res);
                }
                return list;
            }
        });
    }

    /**
     * 判断是否有权限，判断逻辑如下：
     *  1.判断是否是管理员
     *  2.实体未绑定权限时，有权限
     *  3.按管理分组或管理方案校验权限
     * @param adminId 用户id
     * @param appId 子应用id
     * @param entityNum 实体编码
     * @return 返回是否有权限
     */
    @Deprecated
    public static boolean checkAdminPerm(Long adminId, String appId, String entityNum) {
        // A null permission item makes the full method check at entity level only.
        return checkAdminPerm(adminId, appId, entityNum, null);
    }

    /**
     * 判断是否有权限，判断逻辑如下：
     *  1.判断是否是管理员
     *  2.实体未绑定权限时，有权限
     *  3.按管理分组或管理方案校验权限
     * @param adminId 用户id
     * @param appId 子应用id
     * @param entityNum 实体编码
     * @param permItemId 权限标识
     * @return 返回是否有权限
     */
    public static boolean checkAdminPerm(Long adminId, String appId, String entityNum, String permItemId) {
        /*
         *  某子应用获取其他子应用下实体数据
         *  e.g.:cb 调用 bd 实体
         */
        appId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
        // 不是管理员，没有权限
        if (!PermissionServiceHelper.isAdminUser(adminId)) {
            // The admin check comes before any binding check, so a non-admin is refused even for
            // entities that carry no binding.
            return false;
        }
        // 没有绑定权限，有权限
        boolean isBinding = PermCommonUtil.hasBindingFunctionPerm(entityNum);
        // An entity with no function-permission binding is open to any admin.
        if (!isBinding){
            return true;
        }
        // 没有绑定权限
        if (StringUtils.isNotEmpty(permItemId)) {
            // When a specific item is asked for and that item is not bound to the entity, the
            // check also passes.
            boolean isBindingPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);
            if (!isBindingPerm) {
                return true;
            }
        }

        // The app id here is the one returned by getCheckPermAppId above, so the cloud gate
        // applies to the app that owns the entity.
        String appNum = AppMetadataCache.getAppNumberById(appId);
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
        String cloudId = appInfo.getCloudId();
        if (!(cloudId.equals(SYSCLOUDID)) & !(cloudId.equals(HRCLOUDID))) {
            return false;
        }

        String adminInfoStr;
        // Checked after the cloud gate but before any group or scheme lookup.
        if (ENTITY_ADMIN.equals(entityNum)) {
            return true;
        }
        // Not null-checked here; the admin-user check above is relied on to make a type available.
        AdminType adminType = PermissionServiceHelper.getAdminType(adminId);
        if (!PermCommonUtil.hasEnableOldAdmin()) {
            // Reads only the cached group record. With no record, the method returns false.
            adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), adminId + "");
            if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
                Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
                Set<Long> adminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
                // Groups are tried in the set's iteration order. The first group whose chain has
                // no rows hands the decision to the scheme check and returns its result; otherwise
                // a true grant returns, and a false one moves on to the next group.
                for (Long adminGroupId : adminGroupIds) {
                    int entityAdminGroupPermNum = 0;
                    DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id, parent, level");
                    long currentGroupId = adminGroupId;
                    long level = adminGroup.getLong("level");
                    long parent = adminGroup.getLong("parent.id");
                    // Counts rows while level > 1, moving to the parent on zero. A level-1 group
                    // keeps the count at zero and so goes to the scheme check.
                    while (level > 1) {
                        // 判断管理分组是否有数据权限
                        entityAdminGroupPermNum = countEntityAdminGroupPerm(currentGroupId);
                        if (entityAdminGroupPermNum == 0) {
                            adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parent, "perm_admingroup", "id, parent, level");
                            currentGroupId = parent;
                            level = adminGroup.getLong("level");
                            parent = adminGroup.getLong("parent.id");
                        } else {
                            break;
                        }
                    }
                    if (entityAdminGroupPermNum == 0) {
                        // An empty item set asks the scheme check for entity-level permission.
                        Set<String> permItemSet = StringUtils.isEmpty(permItemId) ? new HashSet<>(1) : new HashSet<>(Collections.singletonList(permItemId));
                        return AdminSchemeHelper.checkVirtualAdminPerm(adminType, appId, entityNum, permItemSet);
                    }
                    // The lookup uses the ancestor that held the rows, not the user's own group. An
                    // empty permItemId checks at entity level, as the scheme path does.
                    boolean entityAdminPerm = checkEntityAdminPerm(currentGroupId, appId, entityNum, permItemId);
                    if (entityAdminPerm){
                        return entityAdminPerm;
                    }
                }
            }
            // Reached when no record exists or no group granted the entity.
            return false;
        } else {
            // Old-style admin checks only against scheme rights, with the same item-set rule as
            // the group path.
            Set<String> permItemSet = StringUtils.isEmpty(permItemId) ? new HashSet<>(1) : new HashSet<>(Collections.singletonList(permItemId));
            return AdminSchemeHelper.checkVirtualAdminPerm(adminType, appId, entityNum, permItemSet);
        }
    }

    private static boolean checkEntityAdminPerm(Long adminGroupId, String appId, String entityNum, String permItemId) {
        // With no item, the query counts any row for the group, app and entity.
        boolean byPermItem = StringUtils.isNotEmpty(permItemId);
        String sql = " SELECT count(0) cnt FROM t_perm_admingroupfunperm WHERE fusergroupid = ? AND fappid = ? AND fentitynum = ? " + (byPermItem ? "AND fpermitemid = ? " : "");
        Object[] params = new Object[] {
                new SqlParameter(":fusergroupid", Types.BIGINT, adminGroupId),
                new SqlParameter(":fappid", Types.VARCHAR, appId),
                new SqlParameter(":fentitynum", Types.VARCHAR, entityNum),
                new SqlParameter(":fpermitemid", Types.VARCHAR, permItemId)};
        // Arrays.copyOf keeps the first three parameters, so the parameter count matches the three
        // placeholders when the item clause is absent. Example: a count of 2 gives true, and 0 or
        // no row gives false.
        return DB.query(DBRoute.permission, sql, byPermItem ? params : Arrays.copyOf(params, 3), new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    int count = rs.getInt("cnt");
                    if (count >= 1){
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
        });
    }

    /**
     * Counts every function-permission row of a group regardless of app or entity, giving 0 when
     * the group has none. checkAdminPerm uses zero as the signal to climb.
     */
    public static int countEntityAdminGroupPerm(Long adminGroupId) {
        String sql = " SELECT count(0) cnt FROM t_perm_admingroupfunperm WHERE fusergroupid = " + adminGroupId;
        return DB.query(DBRoute.permission, sql, new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws SQLException {
                int count = 0;
                if (rs.next()) {
                    count = rs.getInt("cnt");
                }
                return count;
            }
        });
    }

    /**
     * 通过管理方案判断管理员是否有权限
     * @param adminType 管理员类型
     * @param appId 子应用id
     * @param entityNum 实体编码
     * @return 返回是否有权限
     */
    @Deprecated
    public static boolean checkVirtualAdminPerm(AdminType adminType, String appId, String entityNum ) {
        // Passes null as the item set, so the check is at entity level.
        return AdminSchemeHelper.checkVirtualAdminPerm(adminType, appId, entityNum, null);
    }

    /**
     * 获取管理分组的额外人员id,长度为0 表示没有数据
     * @param userId 用户Id
     * @return 返回额外人员Id集合
     */
    public static List<Long> getAdminExtraUser(Long userId) {
        // Union of extra users from all of the user's groups. Without a cached record, the result
        // is an empty list.
        Set<Long> adminGroupExtraUsers = new HashSet<>(100);
        String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), userId + "");
        if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
            Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
            Set<Long> adminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
            // Builds an IN list from the group ids; the trailing comma is removed before the
            // closing parenthesis.
            StringBuilder sql = new StringBuilder().append(" SELECT fuserid FROM t_perm_admingroupadduser WHERE fusergroupid IN (");
            for (Long adminGroupId : adminGroupIds) {
                sql.append(adminGroupId).append(',');
            }
            sql.deleteCharAt(sql.length() - 1);
            sql.append(')');
            Set<Long> adminGroupExtraUser = DB.query(DBRoute.permission, sql.toString(), new ResultSetHandler<Set<Long>>() {
                @Override
                public Set<Long> handle(ResultSet rs) throws Exception {
                    Set<Long> userIds = new HashSet<>(100);
                    while (rs.next()) {
                        Long userId = rs.getLong("fuserid");
                        userIds.add(userId);
                    }
                    return userIds;
                }
            });
            adminGroupExtraUsers.addAll(adminGroupExtraUser);
        }
        return new ArrayList<>(adminGroupExtraUsers);
    }

    /**
     * 功能描述：获取泛管理员可操作的组织范围
     * @param userId 用户id
     * @param viewType 视图类型，01 取管理分组组织，其他取管理分组业务单元
     * @return HasPermOrgResult 可操作组织范围，无限制时 hasAllOrgPerm 为 true
     */
    public static HasPermOrgResult getAdminChargeOrgRange(Long userId, String viewType) {
        List<Long> adminOrgRangeList = new ArrayList<>();
        // Super admins get the unrestricted flag with an empty list.
        if (AdminUserCache.isAdminUser(userId.toString(), ADMINTYPE_SUPERADMIN)){
            return new HasPermOrgResultImpl(true, adminOrgRangeList);
        }
        String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), userId + "");
        if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
            Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
            Set<Long> adminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
            Set<Long> adminOrgRanges = new HashSet<>(100);
            // Each group contributes orgs from its own rows or from its nearest ancestor with
            // rows. One group with none anywhere in its chain makes the whole result unrestricted.
            for (Long adminGroupId : adminGroupIds) {
                Set<Long> adminOrgRange = new HashSet<>(100);
                DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id, parent, level");
                long currentGroupId = adminGroupId;
                long level = adminGroup.getLong("level");
                long parent = adminGroup.getLong("parent.id");
                while (level > 1 && CollectionUtils.isEmpty(adminOrgRange)) {
                    adminOrgRange = getEntityAdminGroupOrgRange(currentGroupId, viewType);
                    if (CollectionUtils.isEmpty(adminOrgRange)) {
                        adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parent, "perm_admingroup", "id, parent, level");
                        currentGroupId = parent;
                        level = adminGroup.getLong("level");
                        parent = adminGroup.getLong("parent.id");
                    } else {
                        break;
                    }
                }
                if (CollectionUtils.isEmpty(adminOrgRange)) {
                    return new HasPermOrgResultImpl(true, adminOrgRangeList);
                }
                adminOrgRanges.addAll(adminOrgRange);
            }
            adminOrgRangeList.addAll(adminOrgRanges);
        }
        // Also reached when no record is cached, giving a restricted result with no orgs.
        return new HasPermOrgResultImpl(false, adminOrgRangeList);
    }

    private static Set<Long> getEntityAdminGroupOrgRange(Long adminGroupId, String viewType) {
        String table = null;
        // Only "01" selects the org table; any other value, null included, selects the
        // business-unit table.
        if ("01".equals(viewType)) {
            table = "t_perm_admingrouporg";
        } else {
            table = "t_perm_admingroupbizunit";
        }
        String sql = " SELECT forgid FROM " + table + " WHERE fusergroupid = " + adminGroupId;
        return DB.query(DBRoute.permission, sql, new ResultSetHandler<Set<Long>>() {
            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                Set<Long> orgRange = new HashSet<>(100);
                while (rs.next()) {
                    Long orgId = rs.getLong("forgid");
                    orgRange.add(orgId);
                }
                return orgRange;
            }
        });
    }

    /**
     * 功能描述：获取泛管理员可数据运维的子应用
     *
     * @param userId 用户id
     * @return 返回子应用id集合
     */
    public static List<String> getAdminChargeAppRange(Long userId) {
        // The result is a list, so an app can appear both from the group ranges and from the
        // system ranges added later.
        List<String> appRange = new ArrayList(1000);
        String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), userId + "");
        if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
            Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
            Set<Long> adminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);

            // With system authority on, system apps come from the function-permission app ids of
            // each group chain. One group with none sets includeSys and drops the system apps
            // gathered so far.
            boolean enableSysAuthority = PermCommonUtil.isEnableSysAuthority();
            boolean includeSys = false;
            Set<String> adminGroupSysRanges = new HashSet<>(16);
            if (enableSysAuthority) {
                // 判断系统管理权限ON
                for (Long adminGroupId : adminGroupIds) {
                    Set<String> adminGroupSysRange = new HashSet<>(100);
                    DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id, parent, level");
                    long currentGroupId = adminGroupId;
                    long level = adminGroup.getLong("level");
                    long parent = adminGroup.getLong("parent.id");
                    while (level > 1 && CollectionUtils.isEmpty(adminGroupSysRange)) {
                        adminGroupSysRange = getEntityAdminGroupSysRange(currentGroupId);
                        if (CollectionUtils.isEmpty(adminGroupSysRange)) {
                            adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parent, "perm_admingroup", "id, parent, level");
                            currentGroupId = parent;
                            level = adminGroup.getLong("level");
                            parent = adminGroup.getLong("parent.id");
                        } else {
                            break;
                        }
                    }
                    if (CollectionUtils.isEmpty(adminGroupSysRange)) {
                        includeSys = true;
                        adminGroupSysRanges.clear();
                        break;
                    }
                    adminGroupSysRanges.addAll(adminGroupSysRange);
                }
            }

            // 获取业务权限
            Set<String> adminGroupAppRanges = new HashSet<>(100);
            // Business apps come from each group chain's app table. One group with none switches
            // to every business app, which excludes system-cloud apps unless includeSys, and
            // clears the collected set.
            for (Long adminGroupId : adminGroupIds) {
                Set<String> adminGroupAppRange = new HashSet<>(100);
                DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id, parent, level");
                long currentGroupId = adminGroupId;
                long level = adminGroup.getLong("level");
                long parent = adminGroup.getLong("parent.id");
                while (level > 1 && CollectionUtils.isEmpty(adminGroupAppRange)) {
                    adminGroupAppRange = getEntityAdminGroupAppRange(currentGroupId);
                    if (CollectionUtils.isEmpty(adminGroupAppRange)) {
                        adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parent, "perm_admingroup", "id, parent, level");
                        currentGroupId = parent;
                        level = adminGroup.getLong("level");
                        parent = adminGroup.getLong("parent.id");
                    } else {
                        break;
                    }
                }
                if (CollectionUtils.isEmpty(adminGroupAppRange)) {
                    appRange = getVirtualAdminGroupAppRange(includeSys);
                    adminGroupAppRanges.clear();
                    break;
                }
                adminGroupAppRanges.addAll(adminGroupAppRange);
            }
            // After a fallback, this adds nothing because the set was just cleared.
            appRange.addAll(adminGroupAppRanges);

            // 系统管理权限补充系统视角下的应用
            if (!includeSys) {
                appRange.addAll(adminGroupSysRanges);
            }
        }
        return appRange;
    }

    /**
     * Lists all business apps and removes system-cloud apps unless includeSys is true; returns an
     * empty list when no apps exist.
     */
    private static List<String> getVirtualAdminGroupAppRange(boolean includeSys) {
        List<String> appRange = new ArrayList<>(100);
        DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizApps();
        if (allBizApps == null || allBizApps.isEmpty()) {
            return appRange;
        }
        for (DynamicObject dynamicObject : allBizApps) {
            String appId = dynamicObject.getString("id");
            appRange.add(appId);
        }

        // 判断系统管理权限OFF
        if (!includeSys) {
            List<String> sysCloudApp = PermCommonUtil.getSysCloudApp();
            appRange.removeAll(sysCloudApp);
        }
        return appRange;
    }

    /**
     * App ids configured for one group; an empty set makes the caller climb to the parent.
     */
    private static Set<String> getEntityAdminGroupAppRange(Long adminGroupId) {
        String sql = " SELECT fappid FROM t_perm_admingroupapp WHERE fusergroupid = " + adminGroupId;
        return DB.query(DBRoute.permission, sql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> appRange = new HashSet<>(100);
                while (rs.next()) {
                    String appId = rs.getString("fappid");
                    appRange.add(appId);
                }
                return appRange;
            }
        });
    }

    /**
     * System range for one group, taken as the distinct app ids of its function-permission rows.
     */
    private static Set<String> getEntityAdminGroupSysRange(Long adminGroupId) {
        String sql = " SELECT DISTINCT fappid FROM t_perm_admingroupfunperm WHERE fusergroupid = " + adminGroupId;
        return DB.query(DBRoute.permission, sql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> appRange = new HashSet<>(100);
                while (rs.next()) {
                    String appId = rs.getString("fappid");
                    appRange.add(appId);
                }
                return appRange;
            }
        });
    }

    /**
     * Permission-item ids held by one group for an app and entity, with no climb to parents; the
     * set is empty when none exist.
     */
    public static Set<String> getEntityAdminPerm(Long adminGroupId, String appId, String entityNum) {
        String sql = " SELECT fpermitemid FROM t_perm_admingroupfunperm WHERE fusergroupid = ? AND fappid = ? AND fentitynum = ? ";
        return DB.query(DBRoute.permission, sql
                , new Object[] {
                        new SqlParameter(":fusergroupid",  java.sql.Types.BIGINT, adminGroupId)
                        , new SqlParameter(":fappid",  java.sql.Types.VARCHAR, appId)
                        , new SqlParameter(":fentitynum",  java.sql.Types.VARCHAR, entityNum)
                }, new ResultSetHandler<Set>() {

                    @Override
                    public Set handle(ResultSet rs) throws SQLException {
                        Set<String> set = new HashSet<>(8);
                        while (rs.next()) {
                            set.add(rs.getString("fpermitemid"));
                        }
                        return set;
                    }
                });
    }

    /**
     * 获取业务域权限里的系统管理的权限
     * 返回map的规则如下：
     *      k:子应用id,v 有权限的实体映射
     *      v结构是一个map：
     *          k是实体编码，v是实体的权限点
     * adminSysPermMap:{
     *      appId:{
     *          entityNum:[permItemId]
     *      }
     * }
     * @param userId 用户id
     * @return 返回系统管理的权限
     */
    public static Map<String, Map<String, List<String>>> getAdminSysPerm(Long userId) {
        // Null passes through when no record is cached, and an empty map means some group had no
        // system permissions anywhere in its chain.
        Set<String> adminSysPermSet = getAdminSysPermSet(userId);
        if (null == adminSysPermSet){
            return null;
        }

        if (CollectionUtils.isEmpty(adminSysPermSet)){
            return new HashMap<>(1);
        }

        Map<String, Map<String, List<String>>> result = new HashMap<>(adminSysPermSet.size());

        for (String perm : adminSysPermSet) {
            // Each entry is app|entity|item as built by getEntityAdminGroupSysPerm, so index 0 is
            // the app, 1 the entity and 2 the item.
            String[] split = perm.split("\\|");
            String appId = split[0];
            String entityNum = split[1];
            String permItemId = split[2];
            // 按应用、实体分组收集权限点，不存在时新建
            result.computeIfAbsent(appId, k -> new HashMap<>(16))
                    .computeIfAbsent(entityNum, l -> new ArrayList<>(10))
                    .add(permItemId);
        }

        return result;
    }

    /**
     *
     * 返回map的规则如下：
     * 一个map装了两个map，共两个map
     *      map1：k:子应用id,v 有权限的实体映射，v是set
     *      map2：k:实体编码,v 实体拥有的权限点
     * resultMap:{
     *      adminSysAppEntSetMap:{
     *          appId:set(entityNum)
     *      },
     *      adminSysEntPermItemSetMap:{
     *          entityNum:set(permItemId)
     *      }
     * }
     * @param userId 用户id
     * @return 返回系统管理的权限
     */
    public static Map<String, Object> getAdminSysPermTwoMap(Long userId) {
        // Both inner maps are always present in the result, even when empty.
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("adminSysAppEntSetMap", new HashMap<>(8));
        resultMap.put("adminSysEntPermItemSetMap", new HashMap<>(8));
        // key -- appId、value -- 实体与权限点的映射
        Map<String, Map<String, List<String>>> adminSysPerm = getAdminSysPerm(userId);

        // A user without a record and a user without system permissions both get the two empty
        // maps.
        if (null == adminSysPerm || adminSysPerm.isEmpty()){
            return resultMap;
        }

        Map<String, Set<String>> adminSysAppEntSetMap = (Map<String, Set<String>>) resultMap.get("adminSysAppEntSetMap");
        Map<String, Set<String>> adminSysEntPermItemSetMap = (Map<String, Set<String>>) resultMap.get("adminSysEntPermItemSetMap");

        // 获取所有系统子应用
        List<String> sysCloudApp = PermCommonUtil.getSysCloudApp();

        // 遍历应用，筛选系统应用，加入数组
        for (Map.Entry<String, Map<String, List<String>>> appEntMap : adminSysPerm.entrySet()) {
            String appId = appEntMap.getKey();
            // Only apps in the system cloud are kept; other apps' entries are ignored.
            if (StringUtils.isEmpty(appId) || !sysCloudApp.contains(appId)) {
                continue;
            }
            Map<String, List<String>> entPermItemMap = appEntMap.getValue();
            // 构建map1
            // 内循环遍历单个应用下，所有实体的编码，放入map
            for (Map.Entry<String, List<String>> entPermItem : entPermItemMap.entrySet()) {
                String entNum = entPermItem.getKey();
                if (StringUtils.isEmpty(entNum)) {
                    continue;
                }
                adminSysAppEntSetMap.computeIfAbsent(appId, k -> new HashSet<>(16))
                        .add(entNum);
                // 构建map2
                List<String> permItemIdList = entPermItem.getValue();
                // Keyed by entity number alone, so the same entity under two apps merges its items
                // into one set.
                adminSysEntPermItemSetMap.computeIfAbsent(entNum, k -> new HashSet<>(16))
                        .addAll(permItemIdList);
            }
        }

        return resultMap;
    }

    /**
     * Returns null when no record is cached. Returns an empty set as soon as any group's chain has
     * no rows, discarding permissions already gathered from other groups.
     */
    private static Set<String> getAdminSysPermSet(Long userId) {
        Set<String> adminSysPermSet = new HashSet<>(16);
        String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), userId + "");
        if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
            Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
            Set<Long> adminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
            // 获取业务权限
            for (Long adminGroupId : adminGroupIds) {
                Set<String> adminGroupSysPerm = new HashSet<>(100);
                DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id, parent, level");
                long currentGroupId = adminGroupId;
                long level = adminGroup.getLong("level");
                long parent = adminGroup.getLong("parent.id");
                while (level > 1 && CollectionUtils.isEmpty(adminGroupSysPerm)) {
                    adminGroupSysPerm = getEntityAdminGroupSysPerm(currentGroupId);
                    if (CollectionUtils.isEmpty(adminGroupSysPerm)) {
                        adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parent, "perm_admingroup", "id, parent, level");
                        currentGroupId = parent;
                        level = adminGroup.getLong("level");
                        parent = adminGroup.getLong("parent.id");
                    } else {
                        break;
                    }
                }
                if (CollectionUtils.isEmpty(adminGroupSysPerm)) {
                    return new HashSet<>(1);
                }
                adminSysPermSet.addAll(adminGroupSysPerm);
            }
        } else {
            return null;
        }
        return adminSysPermSet;
    }

    /**
     * Reads every app, entity and item row for one group, with the id written into the SQL text.
     */
    private static Set<String> getEntityAdminGroupSysPerm (long adminGroupId) {
        String sql = " SELECT fappid,fentitynum,fpermitemid FROM t_perm_admingroupfunperm WHERE fusergroupid = " + adminGroupId;
        return DB.query(DBRoute.permission, sql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> perms = new HashSet<>(100);
                while (rs.next()) {
                    String appId = rs.getString(1);
                    String entityNum = rs.getString(2);
                    String permItemId = rs.getString(3);
                    // The String on the left makes each '|' a string append, so the entry reads
                    // like "A|E|P", and a null column becomes "null".
                    perms.add(appId + '|' + entityNum + '|' + permItemId);
                }
                return perms;
            }
        });
    }
}
