/*
 * Reads business cloud data from the cached bos_devportal_bizcloud entity or from t_meta_bizcloud
 * by SQL, and groups cached apps by the cloud they belong to. Results are keyed by cloud id, and
 * the DataSet method leaves closing the result to the caller.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CloudHelper {
    private static Log logger = LogFactory.getLog(CloudHelper.class);

    /**
     * 获取所有云ID和名称Map
     *
     * @return {【云ID】：【云名称】}
     */
    public static Map<String, String> getAllCloudIdNameMap() {
        Map<String, String> idAndNames = new HashMap<>(10);
        // Any failure while loading or reading is logged and whatever was collected so far is
        // returned, so callers get a possibly partial map instead of an exception.
        try {
            Map<Object, DynamicObject> cloudInfoMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizcloud", "id,name", null);
            if (cloudInfoMap == null) {
                return idAndNames;
            }
            for (Map.Entry<Object, DynamicObject> dyn : cloudInfoMap.entrySet()) {
                // Keys come from the cache key via String.valueOf, and null objects are skipped.
                String id = String.valueOf(dyn.getKey());
                DynamicObject value = dyn.getValue();
                if (null != value) {
                    String name = value.getString("name");
                    idAndNames.put(id, name);
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return idAndNames;
    }

    /**
     * 获取所有的云ID和云编码映射。
     *
     * @return {Map<云ID, 云编码>}
     */

    public static Map<String, String> getCloudIdAndNum() {
        Map<String, String> result = new HashMap<>(10);
        Map<Object, DynamicObject> cloudInfoMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizcloud", "id,number", null);
        // Here the id comes from each object rather than from the cache key, and nothing is
        // caught, so load failures reach the caller.
        for (DynamicObject dObj : cloudInfoMap.values()) {
            result.put(dObj.getString("id"), dObj.getString("number"));
        }

        return result;
    }

    /**
     * 获取云ID,编码,名称数据集
     *
     * @return {@link DataSet} [cloudId,cloudNum,cloudName]
     */
    public static DataSet getCloudDataSet() {
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid cloudId, a.fnumber cloudNum, aL.fname cloudName");
        sb.append(" from t_meta_bizcloud a");
        // The inner join on the current locale drops clouds that have no name in that language.
        sb.append(" inner join t_meta_bizcloud_l aL on a.fid = aL.fid and aL.flocaleid  = ?");
        return DB.queryDataSet(CloudHelper.class.getName(), DBRoute.meta, sb.toString(), new Object[]{RequestContext.get().getLang().name()});
    }

    /**
     * 获取云与应用列表Map
     *
     * @param qFilters 查询条件
     * @return {云ID : {应用信息集合}}
     */
    public static Map<String, Set<App>> getCloudAppIdSetMap(QFilter[] qFilters) {
        // Each cached app, with its cloud reference, becomes an App carrying both the app's and
        // the cloud's id, number and name.
        Map<Object, DynamicObject> appInfoMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id, number, name, bizcloud", qFilters);
        if (CollectionUtils.isEmpty(appInfoMap)) return new HashMap<>(1);
        Map<String, Set<App>> map = new HashMap<>(appInfoMap.size());
        App app = null;
        for (Map.Entry<Object, DynamicObject> m : appInfoMap.entrySet()) {
            // The app id is the cache key cast to String.
            String appId = (String) m.getKey();
            DynamicObject appObject = m.getValue();
            String appNumber = appObject.getString("number");
            String appName = appObject.getString("name");
            String cloudId = appObject.getString("bizcloud.id");
            String cloudNumber = appObject.getString("bizcloud.number");
            String cloudName = appObject.getString("bizcloud.name");
            app = new App();
            app.setCloudId(cloudId);
            app.setCloudNumber(cloudNumber);
            app.setCloudName(cloudName);
            app.setAppId(appId);
            app.setAppNumber(appNumber);
            app.setAppName(appName);
            // Apps are grouped into one set per cloud id, with the set created when the first app
            // of each cloud is seen.
            map.computeIfAbsent(cloudId, k -> new HashSet<>()).add(app);
        }
        return map;
    }
}
