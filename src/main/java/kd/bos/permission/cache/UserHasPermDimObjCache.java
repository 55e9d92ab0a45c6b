/*
 * Caches, per user, the master-data ids (such as organizations) the user holds a permission item
 * on for an app and entity, and computes them from the permission tables on a miss.
 * getAllHasPermDimObjs fills in defaults for dimType, orgView and appId, then either takes the
 * single-business-role path, which is never cached, or reads getCache and on a miss calls
 * loadIntoCache. loadIntoCache runs loadAllHasPermDimObjs and stores the result as JSON under an
 * underscore-joined key that starts with the user id, which lets removeCache clear a user's
 * entries by prefix. Results are HasPermDimObjResultImpl values whose boolean marks full access.
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermDimObjResultImpl;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Description: 用户指定权限项下具备权限的主数据ID集合缓存<br>
 *
 */
public class UserHasPermDimObjCache
{
    private static final Log log = LogFactory.getLog(UserHasPermDimObjCache.class);

    /**
     * Stores with the CacheMrg default expiry. The map is written as JSON, so getCache can read it
     * back as a map of strings.
     */
    public static void putCache(String key, Map<String,String> hasPermDimObjsMap)
    {
        putCache(key, hasPermDimObjsMap, CacheMrg.getExpireTime());
    }
    
    public static void putCache(String key, Map<String,String> hasPermDimObjsMap, Integer expireTime)
    {
        CacheMrg.putCache(CacheMrg.getHasPermDimObjs(), String.valueOf(key), SerializationUtils.toJsonString(hasPermDimObjsMap), expireTime);
    }
    
    /**
     * 不要使用废弃的方法，可能会获得错误验权结果
     *
     * @Description 获取用户具备某种主数据权限的数据，缓存key为{userId} + 主数据类型 + 组织视角 + true + appId + 实体Num + 访问作用id，字符串分隔”_“<br>
     *                   -- 数据权限类型可能为 权限控制类型 和 材料类型 两种
     *
     * @param userId   用户id
     * @param dimType  主数据类型，相当于权限项中 权限控制类型和被控制类型之一
     * @param appId    业务对象所属业务应用编码，建议必填
     * @param entityNum 业务对象编码
     * @param permItemId 访问作用id,—-建议必填
     *
     * @return  Map<String,String> 
     *              返回map中，key为主数据类型
     *              value为具备权限的主数据结果的序列化字符串，可通过HasPermDimObjResultImpl.fromSerializeStr方式来回转
     */
    @Deprecated
    public static Map<String,String> getCache(Long userId, String dimType, String appId, String entityNum, String permItemId) 
    {
        // Delegates with the fixed view code "15", so the deprecated overload only ever reads the
        // entry written for that view with needFilterOrgView true.
        log.info("[UserHasPermDimObjCache][getCache][Deprecated]调用该废弃方法可能会获得错误验权结果");
        return getCache(userId, dimType, "15", appId, entityNum, permItemId);
    }
    
    /**
     * @Description 获取用户具备某种主数据权限的数据，缓存key为{userId} + 主数据类型 + 组织视角 + true + appId + 实体Num + 访问作用id，字符串分隔”_“<br>
     *                   -- 数据权限类型可能为 权限控制类型 和 材料类型 两种
     *
     * @param userId   用户id
     * @param dimType  主数据类型，相当于权限项中 权限控制类型和被控制类型之一
     * @param orgView  业务组织视角方案编码
     * @param appId      业务对象所属业务应用编码，建议必填
     * @param entityNum 业务对象编码
     * @param permItemId 访问作用id,—-建议必填
     *
     * @return  Map<String,String> 
     *              返回map中，key为主数据类型
     *              value为具备权限的主数据结果的序列化字符串，可通过HasPermDimObjResultImpl.fromSerializeStr方式来回转
     */
    public static Map<String,String> getCache(Long userId, String dimType, String orgView, String appId, String entityNum, String permItemId)
    {
        // This reads the key the six-argument loadIntoCache writes, with needFilterOrgView true.
        // Returns null on a miss, or when the stored JSON does not parse to a map.
        String hasPermDimObjMapStr = CacheMrg.getCache(CacheMrg.getHasPermDimObjs(), String.valueOf(userId) + "_" + dimType + "_" + orgView + "_" + true + "_" + appId + "_" + entityNum + "_" + permItemId);
        if(StringUtils.isNotEmpty(hasPermDimObjMapStr)){
            // The JSON is read into a raw Map. Values are the serialized strings that
            // loadIntoCache wrote, one per dimType.
            Map<String, String> hasPermDimObjsMap = SerializationUtils.fromJsonString(hasPermDimObjMapStr, Map.class);
            if(hasPermDimObjsMap != null){
                return hasPermDimObjsMap;
            }
        }
        return null;
    }
    
    /**
     * 功能描述：获取指定业务组织缓存时调用。<br>
     *
     * @param userId   用户id
     * @param dimType 主数据数据类型：即权限项中适用类型即控制维度与主数据
     * @param orgView 业务组织视角方案编码
     * @param needFilterOrgView 是否按组织视角进行合法性过滤
     * @param appId    业务对象所属业务应用编码
     * @param entityNum 业务对象编码
     * @param permItemId 访问作用id
     * @return Map<String,String> (key为主数据类型，value为具备权限的主数据结果的序列化字符串)
     */
    public static Map<String, String> getCache(Long userId, String dimType, String orgView, boolean needFilterOrgView,
            String appId, String entityNum, String permItemId)
    {
        // The key must match the one built in loadIntoCache character for character, or lookups
        // always miss. Example: userId 100, dimType DIM_ORG, orgView 15, flag true, appId a,
        // entity e, item p gives "100_DIM_ORG_15_true_a_e_p". A null part becomes "null" in the
        // key.
        String key = String.valueOf(userId) + "_" + dimType + "_" + orgView + "_" + needFilterOrgView + "_"
                + appId + "_" + entityNum + "_" + permItemId;
        String hasPermDimObjMapStr = CacheMrg.getCache(CacheMrg.getHasPermDimObjs(), key);
        if(StringUtils.isNotEmpty(hasPermDimObjMapStr)){
            Map<String, String> hasPermDimObjsMap = SerializationUtils.fromJsonString(hasPermDimObjMapStr, Map.class);
            if(hasPermDimObjsMap != null){
                return hasPermDimObjsMap;
            }
        }
        return null;
    }
    
    /**
     * 清除userId所有主数据权限缓存
     * 
     * @param userId
     */
    public static void removeCache(Long userId)
    {
        // This works because every key in this cache type begins with the user id.
        CacheMrg.clearCacheByPrekey(CacheMrg.getHasPermDimObjs(), String.valueOf(userId));
    }

    public static void removeAllCache()
    {
        CacheMrg.clearCache(CacheMrg.getHasPermDimObjs());
    }
    
    /**
     * 清除userId所有主数据权限缓存
     * 
     * @param arrUserIds
     */
    public static void removeCache(Long[] arrUserIds)
    {
        // A null or empty array does nothing.
        if(arrUserIds == null || arrUserIds.length == 0){
            return;
        }

        String[] strUserId = new String[arrUserIds.length];
        for (int i = 0; i < arrUserIds.length; i++)
        {
            strUserId[i] = String.valueOf(arrUserIds[i]);
        }

        String hasPermDimObjsType = CacheMrg.getHasPermDimObjs();
        // 过多时进行全部清理
        if (strUserId.length <= 50)
        {
            // Up to 50 users are cleared one prefix at a time. From 51 users on, the whole cache
            // type is cleared in one call instead.
            for (int i = 0; i < strUserId.length; i++)
            {
                CacheMrg.clearCacheByPrekey(hasPermDimObjsType, strUserId[i]);
            }
        } else
        {
            CacheMrg.clearCache(hasPermDimObjsType);
        }
    }
    
    /**
     * 清除userId所有主数据权限缓存
     * 
     * @param userIds
     */
    public static void removeCache(List<Long> userIds)
    {
        // A null list throws NullPointerException here. An empty list reaches the early return in
        // the array overload.
        Long[] arrUserIds = userIds.toArray(new Long[0]);
        removeCache(arrUserIds);
    }

    /**
     * 获取以下几种情况的具有指定权限项的主数据id集合：用户直接授权、用户角色组和用户自带角色权限、业务角色权限<br>
     * <p>
     * new Object[]{HasPermDimObjResult, expireTime}
     *
     * @param userId    用户id
     * @param dimType   主数据类型
     * @param orgView   业务组织视角方案编码
     * @param appId     业务对象所属业务应用编码，建议必填
     * @param entityNum 业务对象编码
     * @param permItemId 访问作用id
     *
     */
    private static Object[] loadAllHasPermDimObjs(Long userId, String dimType,String orgView, String appId, String entityNum, String permItemId){
        // Delegates with needFilterOrgView true, the same default the public six-argument
        // overloads use.
        return loadAllHasPermDimObjs(userId, dimType, orgView, true, appId, entityNum, permItemId);
    }

    /**
     * 获取以下几种情况的具有指定权限项的主数据id集合：用户直接授权、用户角色组和用户自带角色权限、业务角色权限<br>
     * 并且对查询结果进行合法性过滤——过滤不属于组织业务视角OrgView管理的组织
     * {@link PermCommonUtil#getCheckPermDimObjFieldKey(String entityFullKey)}
     * {@link OrgUnitServiceHelper#filterOrgDuty(List, String)}
     * <p>
     * new Object[]{HasPermDimObjResult, expireTime}
     *
     * @param userId   用户id
     * @param dimType 主数据数据类型：即权限项中适用类型即控制维度与主数据
     * @param orgView 业务组织视角方案编码
     * @param needFilterOrgView <p>返回的指定业务组织是否进行合法性过滤（过滤不在指定业务组织视角下的组织范围）</p>
     *              <ul>
     *                  <li>值为：{@code false}：结果直接返回，不进行合法性过滤</li>
     *                  <li>值为：{@code true}：结果按组织视角进行合法性过滤（若是实体未注册合法性字段，则按不过滤处理）</li>
     *              </ul>
     * @param appId    业务对象所属业务应用编码
     * @param entityNum 业务对象编码
     * @param permItemId 访问作用id
     */
    private static Object[] loadAllHasPermDimObjs(Long userId, String dimType, String orgView,
                                                  boolean needFilterOrgView, String appId, String entityNum, String permItemId){
        // Returns null rather than an empty result. loadIntoCache then returns an empty map and
        // caches nothing.
        if (userId == null || StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(permItemId)){
            return null;
        }
        HasPermDimObjResult hasPermDimObjResult = null;
        //超级用户及系统云下的管理员默认拥有所有数据主数据权
        if (SuperUserCache.isSuperUser(userId) || (PermissionServiceHelper.isAdminUser(userId, UserMenuCache.ADMINTYPE_SUPERADMIN) && PermCommonUtil.isInSysCloud(appId))){
            // Full access is a true flag with an empty id list. The null expiry makes
            // loadIntoCache use the default cache expiry.
            hasPermDimObjResult = new HasPermDimObjResultImpl(true, new ArrayList<>(1));
            return new Object[]{hasPermDimObjResult, null};
        }
        // The first element is the type number used for direct grants. The second is the entity
        // number used for the exclusion query and the bos_org check. The whole array goes to the
        // role helper as dimTypeList.
        String[] dimTypeInfo = PermCommonUtil.getSuitableDimType(dimType);
        String dimTypeNum = dimTypeInfo[0];
        String dimEntNum = dimTypeInfo[1];

        //直接授权权限
        Map<Long, Boolean> userPermDimObjMaps = DirectAuthorizeHelper.getUserPermDimIncludeMap(userId, dimTypeNum, appId, entityNum, permItemId);

        //角色组和自带角色权限
        Map<Long, Boolean> userRoleDimObjMaps = new HashMap<>(8);
        // Parameters for the common role query. Only the "dimIdIncludesubMap" entry of its reply
        // is used here.
        Map<String, Object> commParam = new HashMap<>(8);
        commParam.put("queryType", "getDimIncludeSubInfo");
        commParam.put("userId", userId);
        commParam.put("dimTypeList", Arrays.asList(dimTypeInfo));
        commParam.put("dimIdList", new ArrayList<>(1));
        commParam.put("appId", appId);
        commParam.put("entityNum", entityNum);
        commParam.put("permItemId", permItemId);
        commParam.put("enable", "1");
        commParam.put("selectTSecUserGroupStaff", "1");
        commParam.put("selectTPermRolePermDetail", "1");
        commParam.put("selectTPermRole", "1");
        Map<String, Object> commMap = PermRoleHelper.getCommRoleInfoMap(commParam);
        if (!CollectionUtils.isEmpty(commMap)){
            // When the helper returns an empty map, the empty default stays, so the role loop adds
            // nothing.
            userRoleDimObjMaps = (Map<Long, Boolean>) commMap.get("dimIdIncludesubMap");
        }

        //业务角色权限
        Map<Long, Boolean> userBizRoleDimObjMaps = BizRoleFunPermService.getHasPermOrgs(userId, appId, entityNum, permItemId);

        //存放具备数据主数据权限的基础数据类型数据
        Set<Long> allHasPermDimObjIdSet = new HashSet<>(100);

        //存放包含子的主数据id
        Set<Long> includeSubDimObjSet = new HashSet<>(100);

        //直接授予全部权限会包含 基础数据类型的数据以及主数据类型下级关联的基础数据类型数据
        for (Map.Entry<Long, Boolean> entry : userPermDimObjMaps.entrySet()){
            // The three grant sources are merged into one union. An id is include-sub if any
            // source marks it so. Example: direct gives 10 false and a role gives 10 true, so 10
            // ends up in both sets.
            Long dimObjId = entry.getKey();
            Boolean includeSub = entry.getValue();
            allHasPermDimObjIdSet.add(dimObjId);
            if(includeSub){
                includeSubDimObjSet.add(dimObjId);
            }
        }

        //角色授予全部权限会包含 基础数据类型的数据以及主数据类型下级关联的基础数据类型数据
        for (Map.Entry<Long, Boolean> entry : userRoleDimObjMaps.entrySet()){
            Long dimObjId = entry.getKey();
            Boolean includeSub = entry.getValue();
            allHasPermDimObjIdSet.add(dimObjId);
            if(includeSub){
                includeSubDimObjSet.add(dimObjId);
            }
        }

        //业务角色授予全部权限会包含 基础数据类型的数据以及主数据类型下级关联的基础数据类型数据
        if(userBizRoleDimObjMaps != null && !userBizRoleDimObjMaps.isEmpty()){
            for (Map.Entry<Long, Boolean> entry : userBizRoleDimObjMaps.entrySet()){
                Long dimObjId = entry.getKey();
                Boolean includeSub = entry.getValue();
                allHasPermDimObjIdSet.add(dimObjId);
                if(includeSub){
                    includeSubDimObjSet.add(dimObjId);
                }
            }
        }
        //获取排除权限的数据集合
        Set<Long> allHasDisPermDimObjIdSet = new HashSet<>(100);
        //存放包含子的主数据id
        Set<Long> includeSubDisDimObjSet = new HashSet<>(100);
        Map<Long, Boolean> dimIdIncludesubDisMap = new HashMap<>(8);
        //根据dimEntNum区分是基础资料类型
        StringBuilder disFunSql = new StringBuilder()
                .append("SELECT forgid, fisincludesuborg ")
                .append("from t_perm_disfunperm where fuserid = ? and fdimtype = ? ")
                .append(" and fbizappid = ? and fentitytypeid = ? and fpermitemid = ? ");
        // Exclusions are read for this user, the second dimType element, and the app, entity and
        // permission item. Each row gives an id and its include-sub flag.
        Object[] disFunParam = new Object[] {userId, dimEntNum, appId, entityNum, permItemId};
        // try-with-resources closes the DataSet even when iterating a row throws.
        try (DataSet ds = DB.queryDataSet(UserHasPermDimObjCache.class.getName(), DBRoute.permission, disFunSql.toString(), disFunParam)){
            Iterator<Row> rowIterator =  ds.iterator();
            while (rowIterator != null && rowIterator.hasNext()){
                Row data = rowIterator.next();

                //基础数据类型的orgId或者是关联子级的基础数据类型的orgId
                Long dimObjId = data.getLong("forgid");
                allHasDisPermDimObjIdSet.add(dimObjId);
                Boolean isIncludeSub = data.getBoolean("fisincludesuborg");
                //若是关联子级，则默认所有子级会有相同权限，无需关心子级数据
                if(isIncludeSub != null && isIncludeSub){
                    includeSubDisDimObjSet.add(dimObjId);
                }
                // Once an id is mapped to true, later duplicate rows for it are skipped, so true
                // wins over false.
                if(null != dimIdIncludesubDisMap.get(dimObjId) && Boolean.TRUE.equals(dimIdIncludesubDisMap.get(dimObjId))) {
                    //特殊情况ID重复的，按 includeSub = true 处理
                    continue;
                }
                dimIdIncludesubDisMap.put(dimObjId, isIncludeSub);
            }
        }
        //业务角色排除的dimOrgId
        Map<Long, Boolean> bizRoleDisDimObjMaps = BizRoleFunPermService.getHasDisPermOrgs(userId, appId, entityNum, permItemId);
        if(bizRoleDisDimObjMaps != null && !bizRoleDisDimObjMaps.isEmpty()){
            for (Map.Entry<Long, Boolean> entry : bizRoleDisDimObjMaps.entrySet()){
                allHasDisPermDimObjIdSet.add(entry.getKey());
                //若是包含下级，则增加子级
                if(null != entry.getValue() && entry.getValue()){
                    includeSubDisDimObjSet.add(entry.getKey());
                }
            }
        }

        List<Long> includeSubDimObjList = new ArrayList<>(includeSubDimObjSet);
        if (!CollectionUtils.isEmpty(includeSubDimObjList)) {
            //主数据需要单独处理（子级会被默认赋予相同权限）
            if (dimEntNum.equals("bos_org")) {
                //把组织的所有下级也加入授权集合
                List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(orgView, includeSubDimObjList, false, true);
                allHasPermDimObjIdSet.addAll(allSubordinateOrgs);
            }
        }
        List<Long> includeSubDisDimObjList = new ArrayList<>(includeSubDisDimObjSet);
        if (!CollectionUtils.isEmpty(includeSubDisDimObjList)) {
            //主数据需要单独处理（子级会被默认赋予相同权限）
            if (dimEntNum.equals("bos_org")) {
                //把组织的所有下级也加入排除集合
                List<Long> allDisSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(orgView, includeSubDisDimObjList, false, true);
                allHasDisPermDimObjIdSet.addAll(allDisSubordinateOrgs);
            }
        }
        // Exclusion wins over any grant. Example: grant org 1 with subs gives {1,2,3}; excluding 2
        // with subs, where 3 is under 2, removes {2,3} and leaves {1}.
        allHasPermDimObjIdSet.removeAll(allHasDisPermDimObjIdSet);
        List<Long> allPermDimObjIdList = new ArrayList<>(allHasPermDimObjIdSet);
        //校验下实体是否为业务组织视角方案下的数据（不在组织视角方案下的不能参与验权）,仅需处理基础数据为组织的情况
        String checkPermDimObjFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(entityNum);
        // Filtering needs all three: the flag is set, a check field exists, and the caller's
        // dimType is DIM_ORG or bos_org. The check is against dimType itself, not the resolved
        // entity number.
        if (needFilterOrgView && StringUtils.isNotEmpty(checkPermDimObjFieldKey) &&
                ("DIM_ORG".equals(dimType) || "bos_org".equals(dimType))){
            //过滤不属于业务组织视角的组织
            allPermDimObjIdList = OrgUnitServiceHelper.filterOrgDuty(allPermDimObjIdList, orgView);
        }
        // The entry's lifetime follows the user's remaining app cache time. A value of 0 makes
        // loadIntoCache fall back to the default expiry.
        int remainExpireTime = UserAppPermService.getAppCacheExp(userId);
        // The false flag means limited access: only the ids in the list.
        hasPermDimObjResult = new HasPermDimObjResultImpl(false, allPermDimObjIdList);
        return new Object[]{hasPermDimObjResult, remainExpireTime};
    }

    /**
     * 不要使用废弃的方法，可能会获得错误验权结果
     *
     * 获取并放入缓存<br>
     *
     * @param userId   用户id
     * @param dimType  主数据类型
     * @param appId     业务对象所属业务应用编码，建议必填
     * @param entityNum 业务对象编码
     * @param permItemId 访问作用id
     *
     * @return  Map<String,HasPermDimObjResult> 返回map中key为主数据类型
     */
    @Deprecated
    public static Map<String,HasPermDimObjResult> loadIntoCache(Long userId, String dimType, String appId, String entityNum, String permItemId){
        log.info("[UserHasPermDimObjCache][loadIntoCache][Deprecated]调用该废弃方法可能会获得错误验权结果");
        // Delegates with the fixed view code "15" in place of a caller-chosen view.
        return loadIntoCache(userId, dimType, "15", appId, entityNum, permItemId);
    }

    /**
     * 获取并放入缓存<br>
     *
     * @param userId   用户id
     * @param dimType 主数据数据类型：即权限项中适用类型即控制维度与主数据
     * @param orgView 业务组织视角方案编码
     * @param appId    业务对象所属业务应用编码
     * @param entityNum 业务对象编码
     * @param permItemId 访问作用id
     * @return  Map<String,HasPermDimObjResult> 返回map中key为主数据类型
     */
    public static Map<String,HasPermDimObjResult> loadIntoCache(Long userId, String dimType, String orgView, String appId, String entityNum, String permItemId){
        // Delegates with needFilterOrgView true, matching the key read by the six-argument
        // getCache.
        return loadIntoCache(userId, dimType, orgView, true, appId, entityNum, permItemId);
    }

    /**
     * 获取并放入缓存<br>
     *
     * @param userId   用户id
     * @param dimType 主数据数据类型：即权限项中适用类型即控制维度与主数据
     * @param orgView 业务组织视角方案编码
     * @param needFilterOrgView <p>返回的指定业务组织是否进行合法性过滤（过滤不在指定业务组织视角下的组织范围）</p>
     *              <ul>
     *                  <li>值为：{@code false}：结果直接返回，不进行合法性过滤</li>
     *                  <li>值为：{@code true}：结果按组织视角进行合法性过滤（若是实体未注册合法性字段，则按不过滤处理）</li>
     *              </ul>
     * @return  Map<String, HasPermDimObjResult> (key为主数据类型，value为appId实体可访问作用为指定权限项的主数据id结果信息)
     */
    public static Map<String,HasPermDimObjResult> loadIntoCache(Long userId, String dimType, String orgView,
                                                                boolean needFilterOrgView, String appId, String entityNum,
                                                                String permItemId){
        // An empty map is returned when nothing could be loaded, and nothing is cached in that
        // case.
        Map<String,HasPermDimObjResult> result = new HashMap<>(5);
        Map<String,String> map = new HashMap<>();
        Object[] allHasPermInfos = loadAllHasPermDimObjs(userId, dimType, orgView, needFilterOrgView, appId, entityNum, permItemId);
        if (allHasPermInfos == null || allHasPermInfos.length == 0 || allHasPermInfos[0] == null){
            return result;
        }
        HasPermDimObjResult allHasPermDimObjs = (HasPermDimObjResult) allHasPermInfos[0];
        // This is null on the full-access path, so the default expiry applies there.
        Integer remainExpireTime = (Integer) allHasPermInfos[1];
        // The cast assumes the loader always builds HasPermDimObjResultImpl, which it does on both
        // of its paths. The map has exactly one entry, keyed by dimType.
        map.put(dimType, ((HasPermDimObjResultImpl) allHasPermDimObjs).toSerializeStr());

        // The key must stay identical to the one built in the seven-argument getCache.
        String key = String.valueOf(userId) + "_" + dimType + "_" + orgView+ "_" + needFilterOrgView + "_" + appId + "_" + entityNum + "_" + permItemId;
        // Both null and 0 mean no specific lifetime, so CacheMrg's default is used.
        if (remainExpireTime == null || remainExpireTime == 0){
            putCache(key, map);
        } else {
            putCache(key, map, remainExpireTime);
        }
        // The result is rebuilt from the stored string, so a fresh load returns the same form a
        // later cache hit would.
        for (Map.Entry<String, String> entry : map.entrySet()){
            HasPermDimObjResult r = HasPermDimObjResultImpl.fromSerializeStr(entry.getValue());
            result.put(entry.getKey(), r);
        }
        return result;
    }


    /**
     * 获取用户具备某种主数据权限的数据<br>
     *
     * @param userId    用户id
     * @param dimType   主数据类型
     * @param appId     业务对象所属业务应用编码，建议必填
     * @param entityNum  业务对象编码
     * @param permItemId  访问作用id
     *
     * @return HasPermDimObjResult (appId实体下可访问作用为指定权限项的主数据id结果信息)
     */
    public static HasPermDimObjResult getAllHasPermDimObjs(Long userId, String dimType, String appId, String entityNum, String permItemId) 
    {
        // A null orgView is resolved from the entity in the seven-argument overload.
        return getAllHasPermDimObjs(userId, dimType, null, appId, entityNum, permItemId);
    }

    /**
     * 单角色获取用户具有指定权限所有数据
     * @param userId userId
     * @param appId appId
     * @param entityNum entityNum
     * @param permItemId permItemId
     * @return HasPermDimObjResult 结果
     */
    private static HasPermDimObjResult getAllHasPermDimObjsBySingleBizRole(Long userId, String appId,
                                                                    String entityNum, String permItemId){
        // Unlike the normal path, a super admin gets full access here in any app, not only in the
        // system cloud.
        if(SuperUserCache.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId, UserMenuCache.ADMINTYPE_SUPERADMIN)){
            List<Long> dimObjIdList = new ArrayList<>();
            return new HasPermDimObjResultImpl(true, dimObjIdList);
        }

        //用户被选中的业务角色id，此值为空 表示没有选中业务角色，无法获取权限
        String bizRoleId = UserBizRoleCache.getSelBizRole(userId);
        // An empty selection means no business role is chosen, so the user gets no ids.
        if(bizRoleId.equals("")){
            return new HasPermDimObjResultImpl(false, new ArrayList<>());
        }
        StringBuilder sql = new StringBuilder();
        //先验证业务角色排除禁用权限
        sql.append("select a.fid from t_perm_bizroledisperm a ")
                .append("where a.fid = ? ")
                .append("and a.fbizappid = ? ")
                .append("and a.fentitytypeid = ? ")
                .append("and a.fpermitemid = ? ");

        // The same four parameters serve the exclusion, grant and common-role queries that follow.
        Object[] filters = new Object[]{Long.valueOf(bizRoleId), appId, entityNum, permItemId};
        // ResultSet::next returns true when at least one row matches, which is all these checks
        // need.
        boolean isDisPerm = DB.query(DBRoute.permission, sql.toString(), filters, ResultSet::next);
        // The exclusion is checked first. Any exclusion row denies access even if a grant exists.
        if(isDisPerm){
            return new HasPermDimObjResultImpl(false, new ArrayList<>());
        }
        sql.setLength(0);
        //验证业务功能权限
        sql.append("select a.fid from t_perm_bizroleperm a ")
                .append("where a.fid =? ")
                .append("and a.fbizappid = ? ")
                .append("and a.fentitytypeid = ? ")
                .append("and a.fpermitemid = ? ");

        boolean isPerm = DB.query(DBRoute.permission, sql.toString(), filters, ResultSet::next);

        //若为空，试图查询公共角色
        if (!isPerm) {
            // With no direct grant on the business role, the enabled common roles linked to it are
            // tried next.
            sql.setLength(0);
            //验证公共角色
            sql.append("select a.froleid from t_perm_bizrolecomrole a ")
                    .append("join t_perm_role b on a.froleid=b.fid ")
                    .append("join t_perm_roleperm c on b.fid=c.froleid ")
                    .append("join t_perm_rolepermdetial d on c.fid=d.fid ")
                    .append("where a.fid =? ")
                    .append("and b.fenable = '1' ")
                    .append("and d.fbizappid = ? ")
                    .append("and d.fentitytypeid = ? ")
                    .append("and d.fpermitemid = ? ");
            isPerm = DB.query(DBRoute.permission, sql.toString(), filters, ResultSet::next);
            // With neither a direct nor a common-role grant, the result is no access.
            if (!isPerm) {
                return new HasPermDimObjResultImpl(false, new ArrayList<>());
            }
        }

        //若用户具备该数据，进行数据查询
        sql.setLength(0);
        sql.append("select a.forgid,a.fisincludesuborg from t_perm_bizroleorg a ")
                .append("join t_perm_bizrole b on a.fid=b.fid ")
                .append("where a.fid= ? ")
                .append("and b.fenable = '1' ");

        // Organizations are read by role id alone, not by app, entity or item. The role must be
        // enabled.
        filters = new Object[]{Long.valueOf(bizRoleId)};
        // Collects each organization id with its raw include-sub string. A duplicate id keeps the
        // last row's value.
        Map<Long, String> orgMap = DB.query(DBRoute.permission, sql.toString(), filters, rs ->{
            Map<Long, String> ids = new HashMap<Long, String>(16);
            while (rs.next()){
                Long id = rs.getLong(1);
                String isIncludeSubOrg = rs.getString(2);
                ids.put(id, isIncludeSubOrg);
            }
            return ids;
        });
        //数据结果集
        List<Long> userOrgs = new ArrayList<>();
        //包含子集聚合
        List<Long> orgIncludeSub = new ArrayList<>();
        for(Map.Entry<Long, String> org : orgMap.entrySet()){
            // Only the string "1" means include subordinates. Any other value adds just the
            // organization itself.
            if(org.getValue().equals("1")){
                orgIncludeSub.add(org.getKey());
            }else {
                userOrgs.add(org.getKey());
            }
        }
        // An include-sub organization contributes only what getChildOrgId returns for it, called
        // with the constant 15L rather than the caller's org view.
        for(Long parentId : orgIncludeSub){
            List<Long> childOrg = OrgViewServiceHelper.getChildOrgId(15L, parentId, true);
            userOrgs.addAll(childOrg);
        }
        // This result is neither cached nor filtered by org view, and duplicates between the two
        // lists are kept.
        return new HasPermDimObjResultImpl(false, userOrgs);
    }


    /**
     * 获取用户具备权限的主数据范围，主数据类型取实体的权限控制类型<br>
     * 优先从缓存取值，缓存取不到再从DB取<br>
     * @param userId   用户id
     * @param appId     业务对象所属业务应用编码，建议必填
     * @param entityNum 业务对象编码
     * @param permItemId 访问作用id
     *
     * @return HasPermDimObjResult (appId实体下可访问作用为指定权限项的主数据id结果信息)
     */
    public static HasPermDimObjResult getAllHasPermDimObjs(Long userId, String appId, String entityNum, String permItemId)
    {
        // An empty dimType makes the seven-argument overload use the entity's permission control
        // dimension.
        return getAllHasPermDimObjs(userId, "", appId, entityNum, permItemId);
    }
    
    /**
     * 获取用户具备某种主数据的所有范围（等效于用户在该业务应用身份下具备某种主数据权限的范围）<br>
     * 该方法会取出包含所有业务应用有权限的主数据，请注意数据量的问题<br>
     * 
     * @param userId   用户id
     * @param dimType 主数据数据类型：即权限项中适用类型即控制维度与主数据
     *
     * @return HasPermDimObjResult (指定权限类型的主数据id结果信息)
     */
    public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType){
        // Here a super admin has full access regardless of app.
        if(SuperUserCache.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId, UserMenuCache.ADMINTYPE_SUPERADMIN)){
            return new HasPermDimObjResultImpl(true, new ArrayList<>());
        }
        //业务单角色模式下的处理方式
        if (PermCommonUtil.isEnableSingleBizRole()) {
            // In single-business-role mode only the selected role's organizations count. Direct
            // and common-role grants are ignored.
            List<Long> userOrgs = getUserOrgsBySingleBizRole(userId);
            return new HasPermDimObjResultImpl(false, userOrgs);
        }

        Set<Long> allDimObjs = new HashSet<>(8);
        Set<Long> includeSubDimObjs = new HashSet<>(8);
        
        /* 权限项中适用类型即控制维度与主数据共同虚拟化为基础数据类型数据，通过关系分为主数据类型和基础数据类型*/
        String[] dimTypeInfo = PermCommonUtil.getSuitableDimType(dimType);
        
        //直接授权 权限指定的主数据ID集合
        Map<String, Object> directParam = new HashMap<>(2);
        // The direct-grant helper returns sets under the keys "allDimObjs" and
        // "includeSubDimObjs".
        directParam.put("userId", userId);
        directParam.put("dimTypeInfo", dimTypeInfo);
        Map<String, Object> directDimIdsMap = DirectAuthorizeHelper.getDimIncludeSubInfoMap(directParam);
        if(!CollectionUtils.isEmpty(directDimIdsMap)){
            allDimObjs.addAll((Set<Long>) directDimIdsMap.get("allDimObjs"));
            includeSubDimObjs.addAll((Set<Long>) directDimIdsMap.get("includeSubDimObjs"));
        }
        //角色授权  权限指定的主数据ID集合
        Map<String, Object> commParam = new HashMap<>(4);
        // No app, entity or item is given, so roles for every app are included. The reply uses the
        // keys "allDimIdSet" and "includesubDimIdSet".
        commParam.put("queryType", "getDimIncludeSubInfo");
        commParam.put("userId", userId);
        commParam.put("dimTypeList", Arrays.asList(dimTypeInfo));
        commParam.put("dimIdList", new ArrayList<>(1));
        commParam.put("enable", "1");
        commParam.put("selectTSecUserGroupStaff", "1");
        commParam.put("selectTPermRole", "1");
        Map<String, Object> commDimIdsMap = PermRoleHelper.getCommRoleInfoMap(commParam);
        if (!CollectionUtils.isEmpty(commDimIdsMap)){
            allDimObjs.addAll((Set<Long>) commDimIdsMap.get("allDimIdSet"));
            includeSubDimObjs.addAll((Set<Long>) commDimIdsMap.get("includesubDimIdSet"));
        }

        //BizRoleFunPermService业务角色授权  权限指定的主数据ID集合
        Map<Long, Boolean> bizRolepermDimObjMap = BizRoleFunPermService.getUserHasPermDimObjs(userId, dimType);
        // The map is used without a null check. An id is include-sub if any source flags it.
        bizRolepermDimObjMap.forEach((k,v) -> {
            allDimObjs.add(k);
            if(v){
                includeSubDimObjs.add(k);
            }
        });

        if(!CollectionUtils.isEmpty(includeSubDimObjs)){
            // Only organization types get expanded. Exclusions are not applied on this path, and
            // the result is not cached.
            allDimObjs.addAll(getSubDimObjs(dimType, new ArrayList<>(includeSubDimObjs)));
        }
        return new HasPermDimObjResultImpl(false, new ArrayList<>(allDimObjs));
    }

    /**
     * 业务单角色时获取组织信息
     * @param userId userId
     * @return List<Long>
     */
    private static List<Long> getUserOrgsBySingleBizRole(long userId) {
        //用户被选中的业务角色id，此值为空 表示没有选中业务角色，无法获取权限
        String bizRoleId = UserBizRoleCache.getSelBizRole(userId);
        // No selected role means an empty list.
        if (StringUtils.isEmpty(bizRoleId)) {
            return new ArrayList<>();
        }

        //若用户具备该数据，进行数据查询
        StringBuilder sql = new StringBuilder();
        sql.append("select a.forgid,a.fisincludesuborg from t_perm_bizroleorg a ")
                .append("join t_perm_bizrole b on a.fid=b.fid ")
                .append("where a.fid= ? ")
                .append("and b.fenable = '1' ");

        // parseLong throws NumberFormatException on a non-numeric role id.
        Object[] filters = new Object[]{StringUtils.isEmpty(bizRoleId) ? 0L : Long.parseLong(bizRoleId)};
        Map<Long, String> orgMap = DB.query(DBRoute.permission, sql.toString(), filters, rs ->{
            Map<Long, String> ids = new HashMap<Long, String>(16);
            while (rs.next()){
                Long id = rs.getLong(1);
                String isIncludeSubOrg = rs.getString(2);
                ids.put(id, isIncludeSubOrg);
            }
            return ids;
        });
        //数据结果集
        List<Long> userOrgs = new ArrayList<>();
        //包含子集聚合
        List<Long> orgIncludeSub = new ArrayList<>();
        for(Map.Entry<Long, String> org : orgMap.entrySet()){
            // As in the per-entity variant, only "1" means include subordinates.
            if(org.getValue().equals("1")){
                orgIncludeSub.add(org.getKey());
            }else {
                userOrgs.add(org.getKey());
            }
        }
        for(Long parentId : orgIncludeSub){
            // Children come from getChildOrgId with the constant 15L, as in the per-entity
            // variant.
            List<Long> childOrg = OrgViewServiceHelper.getChildOrgId(15L, parentId, true);
            userOrgs.addAll(childOrg);
        }
        return userOrgs;
    }


    /**
     * 如果是组织类型，则需要查询子级数据<br>
     * 不支持基础类型<br>
     * @param dimType          数据主数据类型
     * @param includeSubDimObjs 包含下级数据
     * @return List<Long>数组结果
     */
    private static List<Long> getSubDimObjs(String dimType, List<Long> includeSubDimObjs){
        // Only the literal dimType values DIM_ORG and bos_org expand, under the fixed view "15".
        // Any other type contributes no subordinates.
        if("DIM_ORG".equals(dimType) || "bos_org".equals(dimType)) {
            return OrgUnitServiceHelper.getAllSubordinateOrgs("15", includeSubDimObjs, false, true);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     *
     * @Description 获取用户具有权限的所有组织<br>
     *              等效于getUserHasPermDimObjs(userId,"DIM_ORG")
     */
    public static List<Long> getUserOrgs(long userId){
        HasPermDimObjResult userHasPermDimObjs = getUserHasPermDimObjs(userId, "DIM_ORG");
        // A full-access result carries no ids, so every organization id is fetched instead.
        if(userHasPermDimObjs.hasAllDimObjPerm()){
            return PermCommonUtil.getAllOrgIds();
        }
        return userHasPermDimObjs.getHasPermDimObjs();
    }
    
    

    /**
     * 获取用户具备某种主数据权限的数据<br>
     * 优先从缓存取值，缓存取不到再从DB取<br>
     * 
     * @param userId   用户id
     * @param dimType 主数据数据类型：即权限项中适用类型即控制维度与主数据
     * @param orgView 业务组织视角方案编码，为空时取实体的验权组织视角
     * @param appId    业务对象所属业务应用编码，建议必填
     * @param entityNum  业务对象编码
     * @param permItemId  访问作用id
     *
     * @return HasPermDimObjResult (指定权限类型的主数据id结果信息)
     */
    public static HasPermDimObjResult getAllHasPermDimObjs(Long userId, String dimType,
            String orgView, String appId, String entityNum, String permItemId){
        return getAllHasPermDimObjs(userId, dimType, orgView, true, appId, entityNum, permItemId);
    }
    
    
    /**
     * 获取用户具备某种主数据权限的数据<br>
     * 优先从缓存取值，缓存取不到再从DB取<br>
     * 
     * @param userId   用户id
     * @param dimType 主数据数据类型：即权限项中适用类型即控制维度与主数据，为空时取实体的权限控制类型
     * @param orgView 业务组织视角方案编码，为空时取实体的验权组织视角
     * @param needFilterOrgView <p>返回的指定业务组织是否进行合法性过滤（过滤不在指定业务组织视角下的组织范围）</p>
     *              <ul>
     *                  <li>值为：{@code false}：结果直接返回，不进行合法性过滤</li>
     *                  <li>值为：{@code true}：结果按组织视角进行合法性过滤（若是实体未注册合法性字段，则按不过滤处理）</li>
     *              </ul>
     * @param appId    业务对象所属业务应用编码
     * @param entityNum 业务对象编码
     * @param permItemId 访问作用id
     * @return HasPermDimObjResult (指定权限类型的主数据id结果信息)
     */
    public static HasPermDimObjResult getAllHasPermDimObjs(Long userId, String dimType,
            String orgView, boolean needFilterOrgView, String appId, String entityNum, String permItemId){
        // Returns null, not an empty result, so callers must handle null.
        if (userId == null || StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(permItemId)){
            return null;
        }

        // An invalid item gives an empty limited result before any cache or database access.
        boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);// 无效权限项直接返回
        if (!validPermItemId){
            return new HasPermDimObjResultImpl(false, new ArrayList<>());
        }
        if(StringUtils.isEmpty(dimType)){
            // Defaults are resolved before the key is built, so equal calls with and without
            // explicit defaults share one cache entry.
            dimType = EntityMetadataCache.getPermissionControlType(entityNum).getDimension();
        }
        if(StringUtils.isEmpty(orgView)){
            orgView = PermCommonUtil.getPermOrgViewScheme(entityNum);
        }
        // appId is replaced with the app id used for the check, so the key and queries use that
        // value and not the caller's.
        appId = PermCommonUtil.getCheckPermAppId(appId, entityNum);

        // Single-business-role mode skips the cache, orgView and needFilterOrgView entirely.
        if (PermCommonUtil.isEnableSingleBizRole()) {
            //在启用单业务角色模式下，走单独步骤查询权限数据
            return getAllHasPermDimObjsBySingleBizRole(userId, appId, entityNum, permItemId);
        }
        Map<String, String> cache = getCache(userId, dimType, orgView, needFilterOrgView, appId, entityNum, permItemId);
        // A miss is either no entry at all or an entry without this dimType.
        if (cache == null || cache.get(dimType) == null){
            Map<String, HasPermDimObjResult> map = loadIntoCache(userId, dimType, orgView, needFilterOrgView, appId, entityNum, permItemId);
            // This is null when loading produced nothing, since the returned map is then empty.
            return map.get(dimType);
        }
        return HasPermDimObjResultImpl.fromSerializeStr(cache.get(dimType));
    }
}
