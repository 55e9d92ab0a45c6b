/*
 * Reads business app metadata, either from the cached bos_devportal_bizapp entity through
 * BusinessDataServiceHelper or by SQL on t_meta_bizapp and its localized table, and reshapes it
 * into maps, sets or DataSets keyed by app id. Several methods resolve an extension app to its
 * master id, falling back to the app's own id when the master id is empty. Methods that return a
 * DataSet hand the caller an open result; those that read a DataSet themselves close it after
 * copying the rows.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

/**
 * 应用帮助类
 */
public class AppHelper {
    /**
     * 应用ID -> 应用信息 映射
     *
     * @param paraMap 查询条件
     * @return {应用ID -> {id:应用ID, name:应用名称, number:应用编码}}
     */
    public static Map<String, Map<String, Object>> getAppInfoMap(Map<String, Object> paraMap) {
        // All cached apps are loaded with only id, name and number, and each becomes a small map
        // stored under the app's id.
        Map<Object, DynamicObject> loadMap = queryAppInfo(paraMap);
        if (CollectionUtils.isEmpty(loadMap)) return new HashMap<>(1);
        Map<String, Map<String, Object>> map = new HashMap<>(loadMap.size());
        Object key = null;
        DynamicObject value = null;
        Map<String, Object> infoMap = null;
        for (Map.Entry<Object, DynamicObject> entry : loadMap.entrySet()) {
            key = entry.getKey();
            value = entry.getValue();
            // Entries with a null key or a null object are skipped rather than stored.
            if (null == key || null == value) continue;
            infoMap = new HashMap<>();
            infoMap.put("id", value.getString("id"));
            infoMap.put("name", value.getString("name"));
            infoMap.put("number", value.getString("number"));
            // The cache key is cast to String, so keys must be strings or this throws
            // ClassCastException.
            map.put((String) key, infoMap);
        }
        return map;
    }

    private static Map<Object, DynamicObject> queryAppInfo(Map<String, Object> paraMap) {
        return BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id,name,number", null);
    }

    /**
     * 获取所有的应用id和应用名称的Map。
     *
     * @return {应用ID : 应用名称}
     */
    public static Map<String, String> getAllAppIdNameMap() {
        String langStr = RequestContext.get().getLang().name();
        // The LEFT JOIN keeps apps that lack a name in the current locale, and ordering by create
        // date means a later app overwrites an earlier one that maps to the same key.
        String sql = "SELECT a.fid, a.fmasterid, a.fnumber, b.fname FROM t_meta_bizapp a LEFT JOIN t_meta_bizapp_l b on (a.fid = b.fid and b.flocaleid = '" + langStr + "') order by a.fcreatedate";
        return DB.query(DBRoute.meta, sql, rs -> {
            Map<String, String> map = new HashMap<>(100);
            String id;
            String masterId;
            String number;
            String name;
            while (rs.next()) {
                id = rs.getString(1);
                masterId = rs.getString(2);
                number = rs.getString(3);
                name = rs.getString(4);
                // With no localized name, the app number stands in as the label.
                if (StringUtils.isEmpty(name)) {
                    name = number;
                }

                // Extension apps are keyed by their master id, so the master's entry ends up
                // holding the name of whichever app under it was created last; for example a
                // master M and an extension E created later both write key M, and E's name wins.
                if (StringUtils.isEmpty(masterId) || " ".equals(masterId)) {
                    map.put(id, name);
                } else {
                    map.put(masterId, name);
                }
            }
            return map;
        });
    }


    public static Map<String, String> getAllAppIdNumberMap() {
        DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizApps();
        if(null == allBizApps || allBizApps.isEmpty())return new HashMap<>(1);
        // Collects every app's parent id so that any app serving as another's parent can be
        // excluded below.
        List<String> allParentIds = allBizApps.stream().map(dobj -> dobj.getString("parentid")).collect(Collectors.toList());
        Map<String, String> map = new HashMap<>(allBizApps.size());
        // Only apps that are no app's parent are kept: if A is the parent of B, the map holds B
        // but not A. The contains check on a list scans all parent ids for each app.
        allBizApps.stream().filter(x -> !allParentIds.contains(x.getString("id"))).forEach(dobj -> {
            String id = dobj.getString("id");
            String number = dobj.getString("number");
            map.put(id, number);
        });
        return map;
    }

    /**
     * 获取所有应用id和开发应用Map
     *
     * @return { 应用ID : 开发应用ID }
     */
    public static Map<String, String> getExtAppAndOrgnlAppRel() {
        // A null app id means no filter, so every cached app is mapped.
        return getExtAppAndOrgnlAppRel(null);
    }

    public static Map<String, String> getExtAppAndOrgnlAppRel(String appId) {
        Map<String, String> map = new HashMap<>(16);
        QFilter[] qFilters = null;
        if (StringUtils.isNotEmpty(appId)) {
            qFilters = new QFilter[]{new QFilter("id", "=", appId)};
        }
        Map<Object, DynamicObject> appInfoMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id, masterid", qFilters);
        for (DynamicObject dObj : appInfoMap.values()) {
            String id = dObj.getString("id");
            String masterid = dObj.getString("masterid");
            // An app with no master id maps to itself, so every loaded app id appears as a key,
            // whether original or extension.
            if (StringUtils.isEmpty(masterid)) {
                map.put(id, id);
            } else {
                map.put(id, masterid);
            }
        }
        return map;
    }

    /**
     * 获取所有应用与业务云Map
     *
     * @return { 应用ID : 应用信息(id, bizcloud) }
     */
    public static Map<String, DynamicObject> getAllCloudMap() {
        // Each value is the whole cached object with id and bizcloud, keyed by the app id cast to
        // String.
        Map<Object, DynamicObject> appInfoMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id, bizcloud", null);
        if (CollectionUtils.isEmpty(appInfoMap)) return new HashMap<>(1);
        Map<String, DynamicObject> map = new HashMap<>(appInfoMap.size());
        for (Map.Entry<Object, DynamicObject> m : appInfoMap.entrySet()) {
            map.put((String) m.getKey(), m.getValue());
        }
        return map;
    }

    /**
     * 获取应用与业务云Map
     *
     * @param qFilters 查询条件
     * @return { 应用ID : 业务云ID|业务云编码|业务云名称 }
     */
    public static Map<String, String> getAppCloudInfo(QFilter[] qFilters) {
        Map<Object, DynamicObject> appInfoMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id, bizcloud", qFilters);
        if (CollectionUtils.isEmpty(appInfoMap)) return new HashMap<>(1);
        Map<String, String> map = new HashMap<>(appInfoMap.size());
        for (Map.Entry<Object, DynamicObject> m : appInfoMap.entrySet()) {
            String appId = (String) m.getKey();
            DynamicObject appObject = m.getValue();
            String cloudId = appObject.getString("bizcloud.id");
            String cloudNumber = appObject.getString("bizcloud.number");
            String cloudName = appObject.getString("bizcloud.name");
            // Each value joins the cloud's id, number and name with '|', e.g. "c1|n1|Name"; a null
            // part is written as the text null.
            map.put(appId, cloudId + '|' + cloudNumber + '|' + cloudName);
        }
        return map;
    }

    /**
     * 获取应用与业务云Map
     *
     * @param appList 应用列表
     * @return { 应用ID : 应用信息(id, bizcloud) }
     */
    public static Map<String, DynamicObject> getCloudMap(List<String> appList) {
        if (CollectionUtils.isEmpty(appList)) return new HashMap<>(1);

        QFilter filter = new QFilter("id", "in", appList);
        Map<Object, DynamicObject> appInfoMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id, bizcloud", new QFilter[]{filter});

        Map<String, DynamicObject> map = new HashMap<>(appList.size());
        DynamicObject dynamicObject;
        // Every requested id gets an entry, holding null when the cache had no such app; repeated
        // ids in the list collapse to one key.
        for (String appId : appList) {
            dynamicObject = appInfoMap.get(appId);
            map.put(appId, dynamicObject);
        }
        return map;
    }

    /**
     * 获取应用和原始应用映射数据集
     *
     * @param paraMap 查询条件(fdeploystatus)
     * @return {@link DataSet} appId,oriAppId
     */
    public static DataSet getAppIdOriMapDataSet(Map<String, Object> paraMap) {
        StringBuilder sb = new StringBuilder();

        sb.append("select fid, fmasterid from t_meta_bizapp");
        // 1=1 lets the optional deploy-status condition begin with and.
        sb.append(" where 1=1");
        Object fdeploystatus = paraMap.get("fdeploystatus");
        if (null != fdeploystatus) {
            sb.append(" and fdeploystatus = ? ");
        }
        // The status is bound only when its placeholder was added, keeping parameters and
        // placeholders in step.
        DataSet ds = DB.queryDataSet(AppHelper.class.getName() + ".getAppIdOriMapDataSet", DBRoute.meta, sb.toString(), null != fdeploystatus ? new Object[]{fdeploystatus} : new Object[0]);
        Algo algo = Algo.create("AppHelper.getAppIdOriMapDataSet");

        List<Field> fields = new ArrayList<>(2);
        fields.add(new Field("appId", DataType.StringType));
        fields.add(new Field("oriAppId", DataType.StringType));
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        Row row;
        String appId;
        String oriAppId;
        while (ds.hasNext()) {
            row = ds.next();
            appId = row.getString("fid");
            oriAppId = row.getString("fmasterid");
            // A blank or single-space master id means the app is its own original: ("a1", null)
            // becomes ("a1", "a1"), while ("e1", "a1") stays as it is.
            builder.append(new Object[]{appId, (StringUtils.isEmpty(oriAppId) || " ".equals(oriAppId)) ? appId : oriAppId});
        }
        ds.close();
        return builder.build();
    }


    /**
     * 获取租户下的应用数据集。
     *
     * @param paraMap 查询条件(fdeploystatus)
     * @return {@link DataSet} [appId,fseq,fbizcloudid,appNum,fmasterid,ftype,appName]
     */
    public static DataSet getAppDataSet(Map<String, Object> paraMap) {
        String langStr = RequestContext.get().getLang().name();
        List<Object> paramList = new ArrayList<>(8);
        StringBuilder sb = new StringBuilder();
        // The first branch takes leaf extension apps (type '2' with no child through fparentid),
        // returns the master app's columns from c, and labels them with the extension's localized
        // name.
        sb.append("select c.fid appId, c.fseq, c.fbizcloudid, c.fnumber appNum, c.fmasterid, c.ftype, k.fname appName");
        sb.append(" from t_meta_bizapp c");
        sb.append(" inner join ");
        sb.append('(');
        sb.append("   select a.fid, a.fseq, a.fbizcloudid, a.fnumber, a.fmasterid, a.ftype, aL.fname");
        sb.append("   from t_meta_bizapp a ");
        sb.append("   inner join t_meta_bizapp_l aL on aL.fid = a.fid and aL.flocaleid = ? ");
        // Each parameter is added right after its placeholder is written, so the list order
        // matches the SQL: language, optional status, language, optional status.
        paramList.add(langStr);

        sb.append("   where not exists( ");
        sb.append("     select 1 from t_meta_bizapp b  where a.fid = b.fparentid ");
        sb.append("   )");
        sb.append("   and a.ftype ='2'");

        Object fdeploystatus = paraMap.get("fdeploystatus");
        if (null != fdeploystatus) {
            sb.append("   and a.fdeploystatus = ? ");
            paramList.add(fdeploystatus);
        }
        sb.append(") k on c.fid = k.fmasterid");

        // union all keeps duplicates, so a master with several leaf extensions appears once per
        // extension.
        sb.append(" union all ");

        sb.append("select a.fid appId, a.fseq, a.fbizcloudid, a.fnumber appNum, a.fmasterid, a.ftype, aL.fname appName");
        sb.append(" from t_meta_bizapp a");
        sb.append(" inner join t_meta_bizapp_l aL on a.fid = aL.fid and aL.flocaleid  = ? ");
        paramList.add(langStr);

        // The second branch adds non-extension apps that are no other app's master, so an app that
        // has extensions is not listed by this branch.
        sb.append(" where a.ftype != '2'");
        sb.append(" and not exists(");
        sb.append("     select 1 from t_meta_bizapp b  where a.fid = b.fmasterid ");
        sb.append(" )");
        if (null != fdeploystatus) {
            sb.append(" and a.fdeploystatus = ? ");
            paramList.add(fdeploystatus);
        }

        return DB.queryDataSet(AppHelper.class.getName(), DBRoute.meta, sb.toString(), paramList.toArray(new Object[paramList.size()]));
    }

    /**
     * 获取所有的最终扩展应用ID。
     *
     * @return {Set<应用ID>}
     */
    public static Set<String> getAllFinalExtAppIdSet() {
        Set<String> result = new HashSet<>(8);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid from t_meta_bizapp a ");
        sb.append(" inner join t_meta_entitydesign b on a. fid = b.fbizappid ");
        // Keeps type '2' apps that own at least one entity design and for which another row shares
        // the same master, or is that master, with an inherit path no greater and an earlier
        // create date.
        sb.append(" where a.ftype ='2'");
        sb.append(" and exists (select 1 from t_meta_bizapp c where (a.fmasterid = c.fmasterid or a.fmasterid = c.fid) and a.finheritpath  >= c.finheritpath and a.fcreatedate > c.fcreatedate) ");
        // distinct removes the repeats that the entity-design join adds when one app has several
        // designs.
        DataSet dataSet = DB.queryDataSet(AppHelper.class.getName() + ".getAllFinalExtAppIdSet", DBRoute.meta, sb.toString()).distinct();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            result.add(row.getString("fid"));
        }
        dataSet.close();

        return result;
    }
}
