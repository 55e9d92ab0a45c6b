/*
 * Reads form and entity metadata for the permission cache: field display names from cached entity
 * types, and entity names, form names and app links from the meta and permission databases through
 * SQL and DataSet joins. getAllFields and getAllFieldsMultiEnt build per-entity field maps, which
 * getEntityFieldName and getEntityFieldNameMultiEnt store in a cache map that the caller owns,
 * keyed by entity number. getEntDataSetDirectAppId is the shared base query behind the entity
 * listings. getEntDataSet adds app-origin mapping and published-app joins on top of it, and writes
 * control keys into the caller's parameter map between those steps. Several lookups log and return
 * an empty map, an empty string or their input when metadata access throws.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <p>
 * 获取所有表单信息的工具类
 * </p>
 */
public class FormHelper {
    private static Log log = LogFactory.getLog(FormHelper.class);

    /**
     * <p>
     * 通过业务实体获取当前实体下所有字段信息
     * </p>
     *
     * @param entityIdentity 实体编码
     * @return key：allFields和subEntFieldsInfo
     * allFields：当前实体下主表所有字段信息，格式为map:{fieldKey:DataEntity}。
     * subEntFieldsInfo；当前实体下子实体所有字段信息，格式为Map：｛subEntKey:{fieldKey:DataEntity}｝
     */
    public static Map<String, Object> getAllFields(String entityIdentity) {
        // Any failure while loading or reading the metadata is logged and turned into an empty
        // map, so callers never see the exception.
        try {
            Map<String, Object> resultMap = new HashMap<>(2);
            MainEntityType met = EntityMetadataCache.getDataEntityType(entityIdentity);
            //主实体信息
            Map<String, IDataEntityProperty> allFields = met.getAllFields();
            //子实体信息
            Map<String, Map<String, IDataEntityProperty>> subEntFieldsInfo = new HashMap<>();
            // Only a query entity type has joined entities. For any other type subEntFieldsInfo
            // stays empty, and the result still carries both keys with an empty sub-entity map.
            if (met instanceof QueryEntityType) {
                QueryEntityType qet = (QueryEntityType) met;
                List<MainEntityType> subEntTypeList = qet.getAllJoinEntityType();
                for (MainEntityType subMet : subEntTypeList) {
                    String subEntNum = subMet.getName();
                    Map<String, IDataEntityProperty> allSubEntFields = subMet.getAllFields();
                    // Keyed by the joined entity's name, which getFiledName matches against the
                    // part of a key before the first dot. A later joined entity with the same name
                    // replaces an earlier one.
                    subEntFieldsInfo.put(subEntNum, allSubEntFields);
                }
            }
            // When both maps are empty the result has neither key, so getFiledName reads null for
            // both and returns an empty name.
            if (CollectionUtils.isEmpty(allFields) && CollectionUtils.isEmpty(subEntFieldsInfo)) {
                return new HashMap<>(1);
            }
            resultMap.put("allFields", allFields);
            resultMap.put("subEntFieldsInfo", subEntFieldsInfo);
            return resultMap;
        } catch (Exception e) {
            log.error("FormHelper.getAllFields error, entityIdentity:{}", entityIdentity, e);
            return new HashMap<>(1);
        }
    }

    /**
     * <p>
     * 获取业务实体下某一个字段的名称
     * </p>
     */
    public static String getFiledName(String propKey, Map<String, Object> allFieldsMap) {
        // Both casts assume the map came from getAllFields. A map with neither key (the empty or
        // failed case) leads to the early empty return below.
        Map<String, IDataEntityProperty> allFields = (Map<String, IDataEntityProperty>) allFieldsMap.get("allFields");
        Map<String, Map<String, IDataEntityProperty>> subEntFieldsInfo = (Map<String, Map<String, IDataEntityProperty>>) allFieldsMap.get("subEntFieldsInfo");
        String bdPropName = "";
        //字段信息加载失败或为空时返回空名称
        if (allFields == null || subEntFieldsInfo == null) {
            return bdPropName;
        }
        //判断该属性是否直接在主实体中
        IDataEntityProperty idep = allFields.get(propKey);
        // A key found directly among the main fields wins, even if it contains a dot.
        if (idep != null) {
            bdPropName = idep.getDisplayName().getLocaleValue();
            return bdPropName;
        }
        //针对在子实体中的属性，需表关联表标识
        String[] propKeys = propKey.split("\\.");
        // split never returns null, and a key without a dot gives one element, so only dotted keys
        // reach the sub-entity lookup. For a key such as "sub.fld.x" only "sub" and "fld" are used
        // and the rest is ignored.
        if (propKeys != null && propKeys.length >= 2) {
            Map<String, IDataEntityProperty> subEntFieldInfo = subEntFieldsInfo.get(propKeys[0]);
            if (subEntFieldInfo == null) {
                return bdPropName;
            }
            IDataEntityProperty subFieldIdep = subEntFieldInfo.get(propKeys[1]);
            if (subFieldIdep == null) {
                return bdPropName;
            }
            return subFieldIdep.getDisplayName().getLocaleValue();
        }
        return bdPropName;
    }

    /**
     * Loads the field maps of an entity once per caller-supplied cache and resolves a name from
     * them. The caller owns hasLoadMap, and it must accept puts.
     */
    public static String getEntityFieldName(Map<String, Map<String, Object>> hasLoadMap, String entityIdentity, String fieldName) {
        Map<String, Object> allFieldsMap = hasLoadMap.get(entityIdentity);
        // An empty stored map counts as not loaded. getAllFields returns such a map on failure or
        // when there are no fields, so these entities are reloaded on every call.
        if (CollectionUtils.isEmpty(allFieldsMap)) {
            allFieldsMap = getAllFields(entityIdentity);
            hasLoadMap.put(entityIdentity, allFieldsMap);
        }
        return getFiledName(fieldName, allFieldsMap);
    }

    /**
     * Maps entity number to name using the shared base query with no exclusions. The name language
     * comes from the current request context, and an empty name falls back to the number. If two
     * rows share a number, the later row wins.
     */
    public static Map<String, String> getAllEntityNameMap(String langStr) {
        Map<String, String> map = new HashMap<>(256);
        // An empty parameter map means no numbers are excluded, and the base query fetches the app
        // id set from AppHelper itself.
        Map<String, Object> paraMap = new HashMap<>(8);
        DataSet entDataSet = getEntDataSetDirectAppId(paraMap);
        while (entDataSet.hasNext()) {
            Row row = entDataSet.next();
            String entNum = row.getString("entNum");
            String entName = row.getString("entName");
            map.put(entNum, StringUtils.isEmpty(entName) ? entNum : entName);
        }
        entDataSet.close();
        return map;
    }

    /**
     * Resolves names for the given form numbers, keyed by the main-entity-info id rather than by
     * the form number. An empty or null list delegates to getAllEntityNameMap, which also keeps
     * placeholders from building an empty in-list.
     */
    public static Map<String, String> getEntityNameMap(List<String> entityNumList, String langStr) {
        if (CollectionUtils.isEmpty(entityNumList)) {
            return getAllEntityNameMap(langStr);
        }
        // Bind order must match the SQL: one value per form number for the in-list, then langStr
        // for the second locale slot.
        List<Object> params = new ArrayList<>(entityNumList);
        params.add(langStr);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid, a.fname, a.flocaleid ");
        sb.append(" from t_meta_formdesign c ");
        sb.append(" inner join t_meta_mainentityinfo b on c.fentityid  = b.fdentityid ");
        sb.append(" inner join t_meta_mainentityinfo_l a on a.fid  = b.fid ");
        sb.append(" where c.fnumber in (").append(placeholders(entityNumList)).append(")");
        // Both the zh_CN row and the requested-language row are fetched so that zh_CN can serve as
        // the fallback. When langStr is zh_CN, both maps below hold the same names.
        sb.append(" and a.flocaleid in('zh_CN',?)");
        int size = entityNumList.size();
        List<Object[]> list = new ArrayList<>(size);
        DB.query(DBRoute.meta, sb.toString(), params.toArray(), new ResultSetHandler<Void>() {
            public Void handle(ResultSet rs) throws Exception {
                Object[] objArr = null;
                while (rs.next()) {
                    String fid = rs.getString("fid");
                    String flocaleid = rs.getString("flocaleid");
                    String fname = rs.getString("fname");
                    objArr = new Object[]{fid, flocaleid, fname};
                    list.add(objArr);
                }
                return null;
            }
        });
        //按语言区分的名称映射 K:fid,V:fname,fname可以是空字符
        Map<String, String> zhCNMap = list.stream().filter(x -> "zh_CN".equals(x[1])).collect(HashMap::new, (m, x) -> m.put((String) x[0], (String) x[2]), Map::putAll);
        // Collected with HashMap::put rather than Collectors.toMap, so null names are accepted
        // instead of throwing.
        Map<String, String> langMap = list.stream().filter(x -> langStr.equals(x[1])).collect(HashMap::new, (m, x) -> m.put((String) x[0], (String) x[2]), Map::putAll);
        Map<String, String> map = new HashMap<>(list.size());
        // For each id the requested language is preferred, then zh_CN, then the literal "noName".
        // For example, an id with zh_CN "Order" and an empty requested-language name ends up as
        // "Order". Once an id has a non-empty name, its later rows are skipped.
        for (Object[] obj : list) {
            String fid = (String) obj[0];
            String name = map.get(fid);
            if (StringUtils.isEmpty(name)) {
                String langName = langMap.get(fid);
                if (StringUtils.isNotEmpty(langName)) {
                    map.put(fid, langName);
                    continue;
                }
                String zhName = zhCNMap.get(fid);
                if (StringUtils.isNotEmpty(zhName)) {
                    map.put(fid, zhName);
                    continue;
                }
                map.put(fid, "noName");
            }
        }
        return map;
    }

    /**
     * 获取卡片分录树所有叶子节点的属性信息
     * key-fieldId ,Value:filedName
     *
     * @param entityIdentity
     */
    public static Map<String, Object> getAllFieldsMultiEnt(String entityIdentity) {
        // Metadata loading and field parsing sit in separate try blocks. A metadata failure is
        // logged without the stack trace and a parse failure with it, and both return an empty
        // map.
        MainEntityType met;
        try {
            met = EntityMetadataCache.getDataEntityType(entityIdentity);
        } catch (Exception e) {
            log.error("FormHelper.getEntityFieldNameMultiEnt error, meta info maybe exception");
            return new HashMap<>(1);
        }
        try {
            // parseProperty yields one map per field. Its field_id and field_name entries become
            // the keys and values here, and a repeated field_id keeps the last name.
            List<Map<String, String>> fieldInfoList = new ChoiceFieldPageCustomQuery().parseProperty(met);
            Map<String, Object> resultMap = new HashMap<>(fieldInfoList.size());
            for (Map<String, String> map : fieldInfoList) {
                resultMap.put(map.get("field_id"), map.get("field_name"));
            }
            return resultMap;
        } catch (Exception e) {
            log.error("FormHelper.getAllFieldsMultiEnt error, entityIdentity:{}", entityIdentity, e);
            return new HashMap<>(1);
        }
    }

    /**
     * Same caching pattern as getEntityFieldName. An id missing from the map comes back as the
     * text "null", because String.valueOf is applied to a null Object.
     */
    public static String getEntityFieldNameMultiEnt(Map<String, Map<String, Object>> hasLoadMap, String entityIdentity, String fieldId) {
        Map<String, Object> allFieldsMap = hasLoadMap.get(entityIdentity);
        if (CollectionUtils.isEmpty(allFieldsMap)) {
            allFieldsMap = getAllFieldsMultiEnt(entityIdentity);
            hasLoadMap.put(entityIdentity, allFieldsMap);
        }
        return String.valueOf(allFieldsMap.get(fieldId));
    }

    /**
     * <p>
     * 根据formId获取表单名称
     * </p>
     *
     * @param formIdentity
     * @return String
     */
    public static String getFormName(String formIdentity) {
        try {
            // An empty id and a missing object type each return a localized message instead of a
            // name, while an exception returns an empty string.
            if (StringUtils.isEmpty(formIdentity)) {
                return ResManager.loadKDString("空表单", "EMPTY_FORM", "bos-permission-cache");
            }
            // Reads only the id and name of the object type from the business data cache, looked
            // up by the form id.
            DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(formIdentity, "bos_objecttype", "id,name");
            if (null == app) {
                return ResManager.loadKDString("表单名不存在", "FORM_NAME_NOTEXIST", "bos-permission-cache");
            }
            return app.getLocaleString("name").getLocaleValue();
        } catch (Exception e) {
            log.error("FormHelper.getFormName, 获取表单名 异常!", e);
            return "";
        }
    }

    /**
     * 将主键值转换为实体主键类型对应的值（主键为长整型时转为Long）
     *
     * @param entityNum
     */
    public static Object getEntPriKeyV(String entityNum, Set<Object> priKeyVSet) {
        try {
            MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
            ISimpleProperty primaryKey = met.getPrimaryKey();
            // Any primary key other than a LongProp returns the very set that was passed in. Only
            // long keys build a new set.
            if (!(primaryKey instanceof LongProp)) {
                return priKeyVSet;
            }
            // Each value goes through its string form, so "101" and 101L both become 101L and
            // merge. A value that does not parse throws, and the catch then returns the original
            // set.
            return priKeyVSet.stream().map(x -> Long.valueOf(String.valueOf(x))).collect(Collectors.toSet());
        } catch (Exception e) {
            log.error("FormHelper.getEntPriKeyV, 获取某个表单主键类型对应的值, 异常!", e);
            return priKeyVSet;
        }
    }

    /**
     * Resolves the field by key on the entity and reports whether it is a base-data reference. A
     * null property fails the instanceof check and gives false, and any metadata error also gives
     * false.
     */
    public static boolean isBaseData(String entityNum, String fieldkey) {
        try {
            MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
            IDataEntityProperty fieldProp = met.findProperty(fieldkey);
            if (!(fieldProp instanceof BasedataProp)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            log.error("FormHelper.isBaseData, 获取某个表单主键类型对应的值, 异常!", e);
            return false;
        }
    }




    /**
     * 获取字段标识，字段位于分录中时加上分录标识前缀
     *
     * @param entityNum
     */
    public static String getFLFieldKey(String entityNum, String fieldFlag) {
        // Prefixes the key with the entry name when the field's parent type is an entry. For
        // example, field qty under entry items becomes items.qty, while fields on the main entity
        // keep their key. The key must resolve to a property, since its parent is read directly.
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
        IDataEntityProperty fieldProp = met.findProperty(fieldFlag);
        IDataEntityType parent = fieldProp.getParent();
        if ((parent instanceof EntryType)) {
            fieldFlag = parent.getName() + "." + fieldFlag;
        }
        return fieldFlag;
    }

    /**
     * 返回有功能权限的表单所属应用id
     * @return entityId:AppId映射
     */
    public static Map<String, Set<String>> getEntAppMap() {
        // Builds a map from entity id to app id sets for entities that carry functional
        // permissions. Relations in apps outside the all-user app list and its extension apps are
        // kept as they are. Relations inside that list survive only if the entity is also
        // registered for the same app in t_perm_alluserappent.
        String algoKeyPrefix = PermItemHelper.class.getName() + ".getEntAppMap.";
        List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
        List<String> allUserAppAndExtIds = PermCommonUtil.getExtAppByAppId(allUserAppIds);
        // The in-expression is spliced into DataSet filter strings below, once with in and once
        // with not in, so the two halves of each split are complementary.
        String allUserAppIdSqlStr = PermCommonUtil.getInSqlExprByStrParam(allUserAppAndExtIds);
        //表单所属应用的关系 appid:formid
        DataSet appIdEntIdDS = DB.queryDataSet(PermItemHelper.class.getName(), DBRoute.meta, "SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");
        // copy() gives the first filter its own pass over the query rows, and the second filter
        // then consumes the original data set.
        DataSet appIdEntIdOnlyAllUserAppDS = appIdEntIdDS.copy().filter("burf_appid in (" + allUserAppIdSqlStr + ")");
        DataSet appIdEntIdNoAllUserAppDS = appIdEntIdDS.filter("burf_appid not in ( " + allUserAppIdSqlStr + ")");
        //设计器具体的表单发布到应用的关系 entnumber:appid
        DataSet entNumPublishAppIdDS = DB.queryDataSet(algoKeyPrefix + PermHelperConst.BIZ_OBJ_APP_DS, DBRoute.permission, "SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");
        DataSet entNumPubAppIdOnlyAllUserAppDS = entNumPublishAppIdDS.copy().filter("entapp_appid in (" + allUserAppIdSqlStr + ")");
        DataSet entNumPubAppIdNoAllUserAppDS = entNumPublishAppIdDS.filter("entapp_appid not in (" + allUserAppIdSqlStr + ")");
        //用户应用下加入的表单 entnumber:appid
        DataSet allUserAppIdEntNumDS = DB.queryDataSet(algoKeyPrefix + PermHelperConst.ALLUSERAPP_ENT_DS, DBRoute.permission, "SELECT fappid entapp_appid, fentitynum entapp_entnum FROM t_perm_alluserappent");
        DataSet entityDesignDS = DB.queryDataSet(algoKeyPrefix + PermHelperConst.ENTITY_DESIGN_DS, DBRoute.meta, "select fid ent_id, fnumber ent_num from t_meta_entitydesign ");
        // Entity numbers from the all-user app table are translated to entity ids through
        // t_meta_entitydesign, so they can be matched against form ids.
        DataSet allUserAppIdEntIdDS = allUserAppIdEntNumDS.join(entityDesignDS.copy()).on("entapp_entnum", "ent_num").select(new String[]{"entapp_appid", "ent_id"}).finish();
        // Keeps in-list relations only where both the form id and the app id match an all-user-app
        // entry. entityDesignDS and allUserAppIdEntIdDS are copied for each extra use and consumed
        // by their last join.
        appIdEntIdOnlyAllUserAppDS = appIdEntIdOnlyAllUserAppDS.join(allUserAppIdEntIdDS.copy()).on("burf_formid", "ent_id").on("burf_appid", "entapp_appid").select(new String[]{"burf_appid", "ent_id"}).finish();
        DataSet entIdPubAppIdOnlyAllUserAppDS = entNumPubAppIdOnlyAllUserAppDS.join(entityDesignDS.copy()).on("entapp_entnum", "ent_num").select(new String[]{"entapp_appid", "ent_id"}).finish();
        DataSet entIdPubAppIdNoAllUserAppDS = entNumPubAppIdNoAllUserAppDS.join(entityDesignDS).on("entapp_entnum", "ent_num").select(new String[]{"entapp_appid", "ent_id"}).finish();
        entIdPubAppIdOnlyAllUserAppDS = entIdPubAppIdOnlyAllUserAppDS.join(allUserAppIdEntIdDS).on("ent_id", "ent_id").on("entapp_appid", "entapp_appid").select(new String[]{"entapp_appid", "ent_id"}).finish();
        // The later join reads this union by the first set's names, burf_appid and burf_formid, so
        // every set here keeps the app id first and the entity id second.
        DataSet appEntDS = appIdEntIdNoAllUserAppDS.union(entIdPubAppIdNoAllUserAppDS).union(appIdEntIdOnlyAllUserAppDS).union(entIdPubAppIdOnlyAllUserAppDS);
        //有功能性权限的表单与应用的关系
        DataSet funcPermDS = DB.queryDataSet(algoKeyPrefix + PermHelperConst.FUNC_PERM_DS, DBRoute.permission, "select distinct funcperm.FDENTITYTYPEID funcperm_entid from t_perm_functionperm funcperm ");
        // Only entities present in t_perm_functionperm survive. distinct in that query keeps each
        // entity once before the join.
        DataSet dataSet = appEntDS.join(funcPermDS).on("burf_formid", "funcperm_entid").select(new String[]{"burf_appid"}, new String[]{"funcperm_entid"}).finish();
        Map<String, Set<String>> map = new HashMap<>(8);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String appId = row.getString("burf_appid");
            String entId = row.getString("funcperm_entid");
            // Keyed by entity id. An entity related to several apps collects all of them, and
            // repeated pairs collapse in the set.
            map.computeIfAbsent(entId, k -> new HashSet<>(8)).add(appId);
        }
        dataSet.close();
        return map;
    }

    /**
     * 获取元数据中所有业务实体
     * 形如: entId -> (id, number, name, modeltype)
     */
    public static Map<String, Map<String, Object>> getEntDesignInfo(Map<String, Object> paraMap) {
        // Keys by entity id. A later row with the same id replaces the earlier info map, and an
        // empty localized name falls back to the entity number.
        Map<String, Map<String, Object>> map = new HashMap<>(256);
        Map<String, Object> infoMap = null;
        DataSet entDataSet = getEntDataSetDirectAppId(paraMap);
        while (entDataSet.hasNext()) {
            Row row = entDataSet.next();
            String entId = row.getString("entId");
            String entNum = row.getString("entNum");
            String entName = row.getString("entName");
            String modeltype = row.getString("modeltype");
            infoMap = new HashMap<>();
            infoMap.put("id", entId);
            infoMap.put("number", entNum);
            infoMap.put("name", StringUtils.isEmpty(entName) ? entNum : entName);
            infoMap.put("modeltype", modeltype);
            map.put(entId, infoMap);
        }
        entDataSet.close();
        return map;
    }

    /**
     * 获取元数据中所有业务实体
     * 形如: entNum -> (id, number, name, modeltype)
     *
     * @param paraMap
     */
    public static Map<String, Map<String, Object>> getEntDesignInfoWithNumKey(Map<String, Object> paraMap) {
        // Same rows and info maps as getEntDesignInfo, but keyed by entity number, so rows sharing
        // a number keep only the last one.
        Map<String, Map<String, Object>> map = new HashMap<>(256);
        Map<String, Object> infoMap = null;
        DataSet entDataSet = getEntDataSetDirectAppId(paraMap);
        while (entDataSet.hasNext()) {
            Row row = entDataSet.next();
            String entId = row.getString("entId");
            String entNum = row.getString("entNum");
            String entName = row.getString("entName");
            String modeltype = row.getString("modeltype");
            infoMap = new HashMap<>();
            infoMap.put("id", entId);
            infoMap.put("number", entNum);
            infoMap.put("name", StringUtils.isEmpty(entName) ? entNum : entName);
            infoMap.put("modeltype", modeltype);
            map.put(entNum, infoMap);
        }
        entDataSet.close();
        return map;
    }

    /**
     * Maps main-entity-info id to the original app of the app it is bound to. An empty or null
     * list drops the where clause and returns every binding.
     */
    public static Map<String, String> getAppIdByFormNum(List<String> entityNumList) {
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid, b.fbizappid");
        sb.append(" from t_meta_mainentityinfo a");
        sb.append(" inner join t_meta_bizunitrelform b on a.fdentityid = b.fformid ");
        List<Object> params = new ArrayList<>();
        if (!CollectionUtils.isEmpty(entityNumList)) {
            params.addAll(entityNumList);
            sb.append(" where a.fid in(").append(placeholders(entityNumList)).append(")");
        }
        // Loaded before the query so the handler can translate each bound app id. An app id absent
        // from this map stores null as the value, and for an id bound to several apps the last row
        // wins.
        Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel();
        return DB.query(DBRoute.meta, sb.toString(), params.toArray(), new ResultSetHandler<Map<String, String>>() {
            public Map<String, String> handle(ResultSet rs) throws Exception {
                Map<String, String> resultMap = new HashMap<>(256);
                while (rs.next()) {
                    resultMap.put(rs.getString("fid"), extAppOrgnlAppMap.get(rs.getString("fbizappid")));
                }
                return resultMap;
            }
        });
    }

    /**
     * Maps form number to main-entity-info id. The left join keeps forms with no entity info, and
     * those map to their own number. An empty or null list returns all forms.
     */
    public static Map<String, String> getEntityNumByFormNum(List<String> formNumList) {
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fnumber, b.fid");
        sb.append(" from t_meta_formdesign a");
        sb.append(" left join t_meta_mainentityinfo b on a.fentityid = b.fdentityid");
        List<Object> params = new ArrayList<>();
        if (!CollectionUtils.isEmpty(formNumList)) {
            params.addAll(formNumList);
            sb.append(" where a.fnumber in(").append(placeholders(formNumList)).append(")");
        }
        return DB.query(DBRoute.meta, sb.toString(), params.toArray(), new ResultSetHandler<Map<String, String>>() {
            public Map<String, String> handle(ResultSet rs) throws Exception {
                Map<String, String> resultMap = new HashMap<>(256);
                while (rs.next()) {
                    String formNum = rs.getString("fnumber");
                    String entNum = rs.getString("fid");
                    resultMap.put(formNum, StringUtils.isEmpty(entNum) ? formNum : entNum);
                }
                return resultMap;
            }
        });
    }

    /**
     * 获取运行时表单名称
     *
     * @param formNum
     */
    public static String getRuntimeFormName(String formNum) {
        // Reads the form's entity type id, then the caption of that entity's form config. If
        // either lookup throws, the form number itself is returned as the name.
        String name = "";
        try {
            String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
            name = FormMetadataCache.getFormConfig(entityNum).getCaption().getLocaleValue();
        } catch (Exception e) {
            log.error("FormHelper.getRuntimeFormName error, formNum:{}", formNum, e);
            name = formNum;
        }
        return name;
    }

    /**
     * Shared base query, built from two branches joined by union all. Its columns are fbizappid,
     * entId, entNum, fmasterid, fparentid, ftype, entName and modeltype, with names in the current
     * request language. paraMap may be null. entNumNotInSet excludes numbers, and
     * allFinalExtAppIdSet restricts the first branch's apps; when absent, that set is loaded from
     * AppHelper.
     */
    private static DataSet getEntDataSetDirectAppId(Map<String, Object> paraMap) {
        Set<String> entNumNotInSet = (null != paraMap) && (null != paraMap.get("entNumNotInSet")) ? (Set<String>) paraMap.get("entNumNotInSet") : new HashSet<>(1);
        boolean entNumNotInSetIsNotEmpty = (null != entNumNotInSet) && !entNumNotInSet.isEmpty();
        Set<String> allFinalExtAppIdSet = (null != paraMap) && (null != paraMap.get("allFinalExtAppIdSet")) ? (Set<String>) paraMap.get("allFinalExtAppIdSet") : AppHelper.getAllFinalExtAppIdSet();
        boolean allFinalExtAppIdSetIsNotEmpty = (null != allFinalExtAppIdSet) && !allFinalExtAppIdSet.isEmpty();
        String langStr = RequestContext.get().getLang().name();
        List<Object> params = new ArrayList<>();
        // Bind values are appended in the same order as their ? marks: language, app ids, excluded
        // numbers inside the subquery, excluded numbers on the join, language again, then excluded
        // numbers for the second branch. Moving any append breaks the pairing.
        params.add(langStr);
        StringBuilder sb = new StringBuilder();
        sb.append("select k.fbizappid, c.fid entId,  c.fnumber entNum, c.fmasterid, c.fparentid, c.ftype, k.fname entName, k.fmodeltype modeltype ");
        sb.append(" from t_meta_entitydesign c");
        sb.append(" inner join ");
        sb.append('(');
        sb.append("   select a.fbizappid, a.fid, a.fnumber, a.fmasterid, a.fparentid, a.ftype, aL.fname, a.fmodeltype ");
        sb.append("   from t_meta_entitydesign a ");
        sb.append("   inner join t_meta_entitydesign_l aL on aL.fid = a.fid and aL.flocaleid = ? ");
        // First branch: type '2' rows that are no row's parent and are neither templates nor
        // ReportQueryListModel. Each is joined to its master row c, so entId and entNum come from
        // the master, while app id, name and model type come from the matched row.
        sb.append("   where a.fid not in (select b.fparentid from t_meta_entitydesign b) ");
        sb.append("   and a.ftype = '2' and a.fistemplate = '0' and a.fmodeltype <> 'ReportQueryListModel' ");
        // The app restriction applies only to the first branch; the second branch lists all apps.
        if (allFinalExtAppIdSetIsNotEmpty) {
            params.addAll(allFinalExtAppIdSet);
            sb.append(" and a.fbizappid in (").append(placeholders(allFinalExtAppIdSet)).append(")");
        }
        if (entNumNotInSetIsNotEmpty) {
            params.addAll(entNumNotInSet);
            sb.append("   and a.fnumber not in (").append(placeholders(entNumNotInSet)).append(")");
        }
        sb.append(") k on c.fid = k.fmasterid");
        // Excludes by the master's number as well, since c is the row whose number is returned.
        if (entNumNotInSetIsNotEmpty) {
            params.addAll(entNumNotInSet);
            sb.append(" and c.fnumber not in (").append(placeholders(entNumNotInSet)).append(")");
        }

        sb.append(" union all ");
        params.add(langStr);

        sb.append("select a.fbizappid, a.fid entId, a.fnumber entNum, a.fmasterid, a.fparentid, a.ftype, aL.fname entName, a.fmodeltype modeltype ");
        sb.append(" from t_meta_entitydesign a");
        sb.append(" inner join t_meta_entitydesign_l aL on a.fid = aL.fid and aL.flocaleid  = ? ");
        // Second branch: non-type-'2' rows that no other row names as its master, with the same
        // template and model-type filters.
        sb.append(" where a.ftype != '2' and a.fistemplate = '0' and a.fmodeltype <> 'ReportQueryListModel' ");
        sb.append(" and not exists(");
        sb.append("   select 1 from t_meta_entitydesign b  where a.fid = b.fmasterid ");
        sb.append(" )");
        if (entNumNotInSetIsNotEmpty) {
            params.addAll(entNumNotInSet);
            sb.append(" and a.fnumber not in (").append(placeholders(entNumNotInSet)).append(")");
        }

        return DB.queryDataSet(FormHelper.class.getName() + ".getEntDataSetDirectAppId", DBRoute.meta, sb.toString(), params.toArray());
    }

    /**
     * Builds one ? per value joined by commas; for example, three values give ?,?,?. An empty
     * collection gives an empty string, so every caller adds an in-list only for non-empty input.
     */
    private static String placeholders(Collection<?> values) {
        return String.join(",", Collections.nCopies(values.size(), "?"));
    }

    private static DataSet getPermBizObjAppDataSet(Map<String, Object> paraMap) {
        // Unlike getEntDataSetDirectAppId, this method needs a non-null paraMap. It returns pairs
        // of app and business-object number, minus the excluded numbers.
        Set<String> entNumNotInSet = (null == paraMap.get("entNumNotInSet")) ? new HashSet<>(1) : (Set<String>) paraMap.get("entNumNotInSet");
        boolean entNumNotInSetIsNotEmpty = (null != entNumNotInSet) && !entNumNotInSet.isEmpty();
        StringBuilder sb = new StringBuilder();
        sb.append("select fbizappid, fbizobjid from t_perm_bizobjapp where 1=1 ");
        List<Object> params = new ArrayList<>();
        if (entNumNotInSetIsNotEmpty) {
            params.addAll(entNumNotInSet);
            sb.append(" and fbizobjid not in (").append(placeholders(entNumNotInSet)).append(")");
        }
        return DB.queryDataSet(FormHelper.class.getName() + ".getPermBizObjAppDataSet", DBRoute.permission, sb.toString(), params.toArray());
    }

    private static DataSet queryBizUnitRelFormDataSet(Map<String, Object> paraMap) {
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fbizappid , a.fformid");
        sb.append(" from t_meta_bizunitrelform a");
        sb.append(" inner join t_meta_bizapp b on a.fbizappid = b.fid");
        sb.append(" where 1=1");
        // Only a non-null fdeploystatus adds the bound filter on the app's deploy status;
        // otherwise every relation is returned.
        Object fdeploystatus = paraMap.get("fdeploystatus");
        if (null != fdeploystatus) {
            sb.append(" and b.fdeploystatus = ? ");
        }

        return DB.queryDataSet(FormHelper.class.getName() + ".queryBizUnitRelForm", DBRoute.meta, sb.toString(), null != fdeploystatus ? new Object[]{fdeploystatus} : new Object[0]);
    }

    /**
     * Maps each entity id to its original id: the master id, or the id itself when the master is
     * empty or a single space. For example, (A, " ") gives (A, A), and (B, A) gives (B, A).
     */
    public static DataSet getFormIdOriMapDataSet(Map<String, Object> paraMap) {
        long start = System.currentTimeMillis();
        Set<String> entNumNotInSet = (null == paraMap.get("entNumNotInSet")) ? new HashSet<>(1) : (Set<String>) paraMap.get("entNumNotInSet");
        boolean entNumNotInSetIsNotEmpty = (null != entNumNotInSet) && !entNumNotInSet.isEmpty();
        StringBuilder sb = new StringBuilder();
        sb.append("select fid, fmasterid from t_meta_entitydesign where 1=1");
        List<Object> params = new ArrayList<>();
        if (entNumNotInSetIsNotEmpty) {
            params.addAll(entNumNotInSet);
            sb.append(" and fnumber not in (").append(placeholders(entNumNotInSet)).append(")");
        }
        DataSet ds = DB.queryDataSet(FormHelper.class.getName(), DBRoute.meta, sb.toString(), params.toArray());
        // The rows are copied into an in-memory data set with two string columns, so later joins
        // can match on entId and oriEntId.
        Algo algo = Algo.create("FormHelper.getFormIdOriMapDataSet");
        List<Field> fields = new ArrayList<>(2);
        fields.add(new Field("entId", DataType.StringType));
        fields.add(new Field("oriEntId", DataType.StringType));
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        while (ds.hasNext()) {
            Row row = ds.next();
            String entId = row.getString("fid");
            String oriEntId = row.getString("fmasterid");
            builder.append(new Object[]{entId, (StringUtils.isEmpty(oriEntId) || " ".equals(oriEntId)) ? entId : oriEntId});
        }
        ds.close();
        log.info("\n{}-耗时，{}ms", "getFormIdOriMapDataSet", Long.valueOf(System.currentTimeMillis() - start));
        return builder.build();
    }

    private static DataSet getEntDataSetWithOriAppId(Map<String, Object> paraMap) {
        DataSet entDataSet = getEntDataSetDirectAppId(paraMap);
        DataSet appIdOriMapDataSet = AppHelper.getAppIdOriMapDataSet(paraMap);
        Object bizUnitRelForm = paraMap.get("bizUnitRelForm");
        // Only the Integer 1 selects the business-unit path; an absent key, 0 or any other value
        // takes the direct join.
        boolean needQueryBizUnitForm = (null != bizUnitRelForm) && Objects.equals(bizUnitRelForm, Integer.valueOf(1));
        if (needQueryBizUnitForm) {
            DataSet bizUnitFormDataSet = queryBizUnitRelFormDataSet(paraMap);
            DataSet formIdOriMapDataSet = getFormIdOriMapDataSet(paraMap);
            // Each business-unit form id is resolved to its original entity id, then kept only
            // where that app and original id also appear in the base query.
            bizUnitFormDataSet = bizUnitFormDataSet.join(formIdOriMapDataSet).on("fformid", "entId").select(new String[]{"fbizappid"}, new String[]{"oriEntId"}).finish().distinct();
            bizUnitFormDataSet = bizUnitFormDataSet.join(entDataSet).on("fbizappid", "fbizappid").on("oriEntId", "entId").select(new String[]{"fbizappid"}, new String[]{"entId", "entNum", "entName"}).finish().distinct();
            // The app id is then replaced by its original app id from AppHelper's mapping, giving
            // the columns oriAppId, entId, entNum and entName.
            return appIdOriMapDataSet.join(bizUnitFormDataSet).on("appId", "fbizappid").select(new String[]{"oriAppId"}, new String[]{"entId", "entNum", "entName"}).finish().distinct();
        }
        return appIdOriMapDataSet.join(entDataSet).on("appId", "fbizappid").select(new String[]{"oriAppId"}, new String[]{"entId", "entNum", "entName"}).finish().distinct();
    }

    private static DataSet getPublishAppEntDataSet(Map<String, Object> paraMap) {
        DataSet entDataSetWithOriAppId = getEntDataSetWithOriAppId(paraMap);
        DataSet permBizObjAppDataSet = getPermBizObjAppDataSet(paraMap);
        // Keeps entities whose original app and number appear in t_perm_bizobjapp; distinct
        // removes repeated matches.
        return permBizObjAppDataSet.join(entDataSetWithOriAppId).on("fbizappid", "oriAppId").on("fbizobjid", "entNum").select(new String[]{"oriAppId", "entId", "entNum", "entName"}).finish().distinct();
    }

    /**
     * Writes bizUnitRelForm and allFinalExtAppIdSet into the caller's map, so the map changes and
     * ends with bizUnitRelForm set to 0. The first pass uses business-unit bindings and the second
     * uses published-app relations; their union is deduplicated.
     */
    public static DataSet getEntDataSet(Map<String, Object> paraMap) {
        // Must be 1 for this first call and reset to 0 before getPublishAppEntDataSet, so that the
        // inner getEntDataSetWithOriAppId call there takes the direct join.
        paraMap.put("bizUnitRelForm", Integer.valueOf(1));
        // A non-null set stored here is reused by the base queries of both passes instead of being
        // fetched again.
        Set<String> allFinalExtAppIdSet = AppHelper.getAllFinalExtAppIdSet();
        paraMap.put("allFinalExtAppIdSet", allFinalExtAppIdSet);
        DataSet oriAppEntDataSet = getEntDataSetWithOriAppId(paraMap);
        paraMap.put("bizUnitRelForm", Integer.valueOf(0));
        DataSet publishAppEntDataSet = getPublishAppEntDataSet(paraMap);
        return oriAppEntDataSet.union(publishAppEntDataSet).distinct();
    }
}
