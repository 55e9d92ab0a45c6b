/*
 * Loads permission items in two ways: as flat lookup maps built from the cached "perm_permitem"
 * entity, or as a filtered list of cloud, app, entity and permission item rows for the current
 * user. The three map builders read the cache, key each entry by its id string, and turn missing
 * objects or blank fields into empty strings. getPlainPermItemList writes filter keys into the
 * caller's parameter map and joins the cloud, app, entity and item datasets. It then drops rows by
 * entity control, the product blacklist, the admin's app and entity limits, and the configured
 * blacklists, before building PermItem objects.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.model.permbase.PermItem;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 权限项缓存获取工具类
 */
public class PermItemHelper {
    /**
     * 获取全量权限项的集合
     *
     * @return 全量权限项及其 map<number, name>
     */
    public static Map<String, Map<String, String>> getAllPermItemInfoMap() {
        // Cache keys are cast to String below, so each key must be a String id or the cast throws
        // ClassCastException.
        Map<Object, DynamicObject> dynMap = BusinessDataServiceHelper.loadFromCache("perm_permitem", "id, number, name", null);
        if (CollectionUtils.isEmpty(dynMap)) {
            // An empty or missing cache yields a new mutable map rather than null, so callers can
            // iterate or add without checks.
            return new HashMap<>(1);
        }
        Map<String, Map<String, String>> resultMap = new HashMap<>(dynMap.size());
        Map<String, String> valueMap = null;
        for (Map.Entry<Object, DynamicObject> dyn : dynMap.entrySet()) {
            String id = (String) dyn.getKey();
            DynamicObject value = dyn.getValue();
            // Each id gets its own inner map, so changing one entry's values never touches
            // another.
            valueMap = new HashMap<>(2);
            // A null cached object still gets an entry with empty number and name, so every id in
            // the cache appears in the result.
            if (null == value) {
                valueMap.put("number", "");
                valueMap.put("name", "");
                resultMap.put(id, valueMap);
                continue;
            }
            String number = value.getString("number");
            // Null or empty numbers and names become "", so callers never see null values.
            valueMap.put("number", StringUtils.isEmpty(number) ? "" : number);
            String name = value.getString("name");
            valueMap.put("name", StringUtils.isEmpty(name) ? "" : name);
            resultMap.put(id, valueMap);
        }
        return resultMap;
    }

    /**
     * 获取全量权限项的集合
     *
     * @return 全量权限项及其 map<id, name>
     */
    public static Map<String, String> getAllPermItemIdNameMap() {
        // Same cache read as above with only the name column, so the result maps each id straight
        // to its name, or to "" when missing.
        Map<Object, DynamicObject> dynMap = BusinessDataServiceHelper.loadFromCache("perm_permitem", "id, name", null);
        if (CollectionUtils.isEmpty(dynMap)) {
            return new HashMap<>(1);
        }
        Map<String, String> map = new HashMap<>(dynMap.size());
        for (Map.Entry<Object, DynamicObject> dyn : dynMap.entrySet()) {
            String id = (String) dyn.getKey();
            DynamicObject value = dyn.getValue();
            if (null == value) {
                map.put(id, "");
                continue;
            }
            String name = value.getString("name");
            map.put(id, StringUtils.isEmpty(name) ? "" : name);
        }
        return map;
    }

    /**
     * 获取全量权限项的集合
     *
     * @return 全量权限项及其 map<id, number>
     */
    public static Map<String, String> getAllPermItemIdNumberMap() {
        // Same pattern again, mapping each id to its number, or to "" when the object or its
        // number is missing.
        Map<Object, DynamicObject> dynMap = BusinessDataServiceHelper.loadFromCache("perm_permitem", "id, number", null);
        if (CollectionUtils.isEmpty(dynMap)) {
            return new HashMap<>(1);
        }
        Map<String, String> map = new HashMap<>(dynMap.size());
        for (Map.Entry<Object, DynamicObject> dyn : dynMap.entrySet()) {
            String id = (String) dyn.getKey();
            DynamicObject value = dyn.getValue();
            if (null == value) {
                map.put(id, "");
                continue;
            }
            String number = value.getString("number");
            map.put(id, StringUtils.isEmpty(number) ? "" : number);
        }
        return map;
    }

    /**
     * The caller must supply "dimension" in paraMap, and the map is changed in place:
     * "entNumNotInSet" and "fdeploystatus" are added before it reaches the app and entity dataset
     * helpers.
     */
    public static List<PermItem> getPlainPermItemList(Map<String, Object> paraMap) {
        String dimension = (String) paraMap.get("dimension");
        Set<String> entNumNotInSet = new HashSet<>(8);
        // 管理员实体过滤--仅超级管理员生效
        List<String> formnums = null;
        Long curUserId = RequestContext.get().getCurrUserId();
        // Admin-excluded entities are added to the exclusion set only when isCosmicUser returns
        // true for the current user.
        if (PermCommonUtil.isCosmicUser(curUserId)) {
            formnums = PermCommonUtil.getAdminPermExcludedEntities();
        }
        if (null != formnums && !formnums.isEmpty()) {
            entNumNotInSet.addAll(formnums);
        }
        // 实体运行时动态黑名单过滤
        Map<String, String> formBlackMap = RunModeServiceHelper.getAllEntityBlacklist();
        if (null != formBlackMap && !formBlackMap.isEmpty()) {
            // The values of the runtime blacklist map, not its keys, are the entity numbers added
            // to the exclusion set.
            entNumNotInSet.addAll(formBlackMap.values());
        }
        paraMap.put("entNumNotInSet", entNumNotInSet);
        // 查询可用的实体
        paraMap.put("fdeploystatus", "2");
        // 实体控制
        Map<String, Boolean> entityCtrlMap = PermCommonUtil.getEntityCtrlMap(dimension);
        // 标准化权限黑名单
        ProductSettingService service = (ProductSettingService) ServiceFactory.getService(ProductSettingService.class);
        List<String> formNumsFromStdBlackList = service.getFormBlackList();
        // Working this flag out once means the row loop needs no null check on the product
        // blacklist.
        boolean formNumsFromStdBlackListIsEmpty = true;
        if (formNumsFromStdBlackList != null && !formNumsFromStdBlackList.isEmpty()) {
            formNumsFromStdBlackListIsEmpty = false;
        }
        // In both admin maps, a missing or empty set puts no limit on the row; only a non-empty
        // set filters.
        Map<String, Object> adminSysPermTwoMap = AdminPermCache.getAdminSysPermTwoMap(curUserId);
        Map<String, Set<String>> adminSysAppEntSetMap = (Map<String, Set<String>>) adminSysPermTwoMap.get("adminSysAppEntSetMap");
        Map<String, Set<String>> adminSysEntPermItemSetMap = (Map<String, Set<String>>) adminSysPermTwoMap.get("adminSysEntPermItemSetMap");
        // 配置化黑名单
        Map<String, Set<String>> entityBlackMap = null;
        Map<String, Map<String, List<String>>> appEnNumPermBlackMap = null;
        // The configured blacklist has two parts: entity numbers keyed by app id, and permission
        // item ids keyed by app id, then entity number.
        Map<String, Object> blackMap = PermCommonUtil.getImpleConfigBlack();
        if (!CollectionUtils.isEmpty(blackMap)) {
            entityBlackMap = (Map<String, Set<String>>) blackMap.get("entityBlack");
            appEnNumPermBlackMap = (Map<String, Map<String, List<String>>>) blackMap.get("permissionBlack");
        }
        List<PermItem> itemList = new ArrayList<>(1280);
        DataSet finalDs = null;
        // The six datasets are closed in reverse order when the try block ends. Each join is
        // followed by distinct(), so repeated cloud, app and entity combinations collapse before
        // the next join.
        try (DataSet cloudDataSet = CloudHelper.getCloudDataSet();
              DataSet appDataSet = AppHelper.getAppDataSet(paraMap);
              DataSet entDataSet = FormHelper.getEntDataSet(paraMap);
              DataSet permItemDataSet = getPermItemDataSet();
              DataSet cloudAppDs = cloudDataSet.join(appDataSet).on("cloudId", "fbizcloudid")
                      .select(new String[]{"cloudId", "cloudNum", "cloudName"},
                              new String[]{"appId", "appNum", "appName"})
                      .finish().distinct();
              DataSet cloudAppEntDs = cloudAppDs.join(entDataSet).on("appId", "oriAppId")
                      .select(new String[]{"cloudId", "cloudNum", "cloudName", "appId", "appNum", "appName"},
                              new String[]{"entId", "entNum", "entName"})
                      .finish().distinct()) {
            // finalDs is built inside the block, so it cannot be a try resource and is closed in
            // the finally clause instead. It joins items to entities on the entity number stored
            // with each function permission.
            finalDs = cloudAppEntDs.join(permItemDataSet).on("entNum", "funcpermEntnum")
                    .select(new String[]{"cloudId", "cloudNum", "cloudName", "appId", "appNum", "appName", "entId", "entNum", "entName"},
                            new String[]{"permItemId", "permItemNum", "permItemName"})
                    .finish().distinct();
            // This suffix is added to an entity's number when the entity has no usable name.
            String nameIsEmpty = ConstantsHelper.getNameIsEmpty();
            PermItem item = null;
            while (finalDs.hasNext()) {
                Row row = finalDs.next();
                String cloudId = row.getString("cloudId");
                String cloudNum = row.getString("cloudNum");
                String cloudName = row.getString("cloudName");
                String appId = row.getString("appId");
                String appNum = row.getString("appNum");
                String appName = row.getString("appName");
                String entdId = row.getString("entId");
                String entdNum = row.getString("entNum");
                String entdName = row.getString("entName");
                String permItemId = row.getString("permItemId");
                String permItemNum = row.getString("permItemNum");
                String permItemName = row.getString("permItemName");
                // The row is kept only if appId and permItemId are non-empty, entity control is
                // not FALSE, and the entity is not on the product blacklist. For example, with
                // entityCtrlMap {"e1": false}, every row for e1 is skipped, while e2 passes
                // because get returns null.
                if (!StringUtils.isEmpty(appId) && !StringUtils.isEmpty(appId) && !StringUtils.isEmpty(permItemId)
                        && !Boolean.FALSE.equals(entityCtrlMap.get(entdNum))
                        && (formNumsFromStdBlackListIsEmpty || !formNumsFromStdBlackList.contains(entdNum))) {
                    // 当前app是否有访问实体权限
                    Set<String> adminSysEntSet = adminSysAppEntSetMap.get(appId);
                    // If the admin's set for this app is non-empty and lacks the entity, the row
                    // is skipped; a null or empty set allows every entity of the app.
                    if (null != adminSysEntSet && !adminSysEntSet.isEmpty() && !adminSysEntSet.contains(entdNum)) {
                        continue;
                    }
                    // 实体权限项过滤
                    Set<String> adminSysPermItemSet = adminSysEntPermItemSetMap.get(entdNum);
                    // Same rule, one level down: a non-empty item set for the entity number must
                    // contain this permission item id.
                    if (null != adminSysPermItemSet && !adminSysPermItemSet.isEmpty() && !adminSysPermItemSet.contains(permItemId)) {
                        continue;
                    }
                    // Entity blacklist lookups use the app id, so the same entity number can be
                    // blocked in one app and allowed in another.
                    if (null != entityBlackMap && !entityBlackMap.isEmpty() && StringUtils.isNotEmpty(entdNum)) {
                        Set<String> entityNums = entityBlackMap.get(appId);
                        if (null != entityNums && !entityNums.isEmpty() && entityNums.contains(entdNum)) {
                            continue;
                        }
                    }
                    // 权限项黑名单过滤
                    if (null != appEnNumPermBlackMap && !appEnNumPermBlackMap.isEmpty()) {
                        Map<String, List<String>> entityNumPerms = appEnNumPermBlackMap.get(appId);
                        // Two-step lookup from app id to entity number to item id list; a missing
                        // app entry leaves permissions null, and the row is kept.
                        List<String> permissions = CollectionUtils.isEmpty(entityNumPerms) ? null : entityNumPerms.get(entdNum);
                        if (null != permissions && !permissions.isEmpty() && permissions.contains(permItemId)) {
                            continue;
                        }
                    }
                    item = new PermItem();
                    item.setCloudId(cloudId);
                    item.setCloudNumber(cloudNum);
                    item.setCloudName(cloudName);
                    item.setAppId(appId);
                    item.setAppNumber(appNum);
                    item.setAppName(appName);
                    item.setEntityId(entdId);
                    item.setEntityNumber(entdNum);
                    // A blank name, meaning empty or a single space, is replaced by number plus
                    // suffix; for example, entdName " " with entdNum "bd_x" becomes "bd_x"
                    // followed by the suffix.
                    item.setEntityName(StringUtils.isEmpty(entdName) || " ".equals(entdName) ? entdNum + nameIsEmpty : entdName);
                    item.setPermItemId(permItemId);
                    item.setPermItemNumber(permItemNum);
                    item.setPermItemName(permItemName);
                    itemList.add(item);
                }
            }

        } finally {
            // Runs whether or not the loop throws, so the final joined dataset is closed on every
            // path.
            PermCommonUtil.closeDataSet(finalDs);
        }
        return itemList;
    }

    /**
     * 获取全量权限项
     */
    public static DataSet getPermItemDataSet() {
        // Each function permission row is paired with its item and that item's localized name. The
        // inner joins drop items that have no name row for the requested locale.
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fentitytypeid funcpermEntnum, b.fid permItemId, bL.fname permItemName, b.fnumber permItemNum ");
        sb.append(" from t_perm_functionperm a ");
        sb.append(" inner join t_perm_permitem b on b.fid = a.fpermitemid ");
        sb.append(" inner join t_perm_permitem_l bL on bL.fid = b.fid and bL.flocaleid = ? ");
        // The single placeholder is bound to the current request language name, and the query runs
        // against the basedata route.
        return DB.queryDataSet(PermItemHelper.class.getName(), DBRoute.basedata, sb.toString(), new Object[]{RequestContext.get().getLang().name()});
    }

    public static String getPermItemNameById(String permItemId) {
        // The item is loaded by id from "perm_permitem"; an id that matches nothing returns ""
        // instead of null.
        DynamicObject permitem = BusinessDataServiceHelper.loadSingle(permItemId, "perm_permitem");
        if (null == permitem) {
            return "";
        }
        return permitem.getString("name");
    }

}
