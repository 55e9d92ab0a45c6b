/*
 * Caches each user's admin information in a cache region chosen by
 * PermCommonUtil.hasEnableOldAdmin, and maintains admins' charge ranges in the permission
 * database. The cached information is a root type, an admin type and, in the admin-group mode, the
 * user's admin group ids. The isAdminUser, getAdminType and getVirtualType queries all go through
 * getAdminInfo, which parses the cached JSON or falls back to loadCache. loadCache queries the
 * database under a per-user distributed lock and writes the result back. updateAdminChargeOrgs
 * adds or removes charge organisations in the group or old-admin tables, then clears the
 * permission caches and the charge-org region. putCache and the removeCache methods act on the
 * same region that getAdminInfo reads, so flipping the old-admin flag changes which region every
 * method uses.
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 管理员缓存的工具类
 */
public class AdminUserCache {
    private static final String LOADED_KEY = "LOADED";
    private static Log logger = LogFactory.getLog(AdminUserCache.class);

    /**
     * Returns true when the cached adminType string maps to a non-null AdminType. An empty info
     * map yields null from getAdminType and so false.
     */
    public static boolean isAdminUser(String key) {
        return getAdminType(key) != null;
    }

    /**
     * Compares virtualType with the cached adminRootType. A null or empty virtualType returns
     * false without reading the cache.
     */
    public static boolean isAdminUser(String key, String virtualType) {
        if (StringUtils.isNotEmpty(virtualType)) {
            return virtualType.equals(getVirtualType(key, virtualType));
        }
        return false;
    }

    /**
     * A null adminType returns false without a cache lookup; otherwise it is compared with the
     * type derived from the cache.
     */
    public static boolean isAdminUser(String key, AdminType adminType) {
        if (adminType != null) {
            return adminType.equals(getAdminType(key));
        }
        return false;
    }

    /**
     * The result is the adminRootType entry of the cached map, or null when the user has no admin
     * rows. In the group mode that entry is AdminPermCache.ADMINTYPE_SUPERADMIN or the literal
     * "20".
     */
    public static String getVirtualType(String userId, String virtualType) {

        Map<String, String> adminInfo = getAdminInfo(userId);
        if (adminInfo.isEmpty()) {
            return null;
        }
        return adminInfo.get("adminRootType");
    }

    /**
     * Converts the cached adminType string through AdminType.getAdminType; returns null when the
     * map is empty.
     */
    public static AdminType getAdminType(String userId) {
        Map<String, String> adminInfo = getAdminInfo(userId);
        if (adminInfo.isEmpty()) {
            return null;
        }
        return AdminType.getAdminType(adminInfo.get("adminType"));


    }

    /**
     * Reads the JSON value stored under the user id in the current mode's region. A missing value,
     * or one that fails to parse, is reloaded from the database by loadCache, which also rewrites
     * the cache. An empty result means the user has no admin rows.
     */
    private static Map<String, String> getAdminInfo(String userId){

        String type = !PermCommonUtil.hasEnableOldAdmin() ? CacheMrg.getType4AdminGroupUser() : CacheMrg.getType4AdminUserOld();
        String strAdminInfo = CacheMrg.getCache(type, userId);
        logger.info("[AdminUserCache][getAdminType]入参:key={}@, 出参查询:redisKey={},field={},value={}", userId, type, userId, strAdminInfo);
        Map<String, String> adminInfo;
        if (StringUtils.isNotNull(strAdminInfo)) {
            try {
                adminInfo = SerializationUtils.fromJsonString(strAdminInfo, Map.class);
            } catch (Exception e) {
                adminInfo = loadCache(type, userId);
            }
        } else {
            adminInfo = loadCache(type, userId);
        }

        return adminInfo;

    }

    /**
     * 从数据库加载用户的管理员信息并写入缓存
     *
     * @param type   缓存类型
     * @param userId 用户id
     * @return Map<String, String> 查不到数据时返回空的Map
     */
    private static Map<String, String> loadCache(String type, String userId) {
        // The flag is read again here rather than passed in, so it selects the group-table query
        // or the old T_PERM_Admin query at load time.
        boolean enableOldAdmin =  PermCommonUtil.hasEnableOldAdmin();
        // 加锁，保证初始化该人的信息逻辑只有一个线程执行
        DLock dl = DLock.create("loadAdminVirtualType_" + userId);
        dl.lock();
        try {
            // A null userId is bound as a SQL null. A non-numeric id makes Long.valueOf throw; the
            // catch below logs and rethrows it, and the finally block still releases the lock.
            Object[] userParams = new Object[]{userId == null ? null : Long.valueOf(userId)};
            if(!enableOldAdmin) {
                // Joins the user's group memberships to their groups and keeps only groups whose
                // scheme is enabled. Rows come back in ascending flevel, so the first row is the
                // lowest-level group.
                String newSql = " SELECT uap.fuserid, uap.fadmingroupid, ug.flevel, ug.fadmintype FROM t_perm_useradmingroup uap  INNER JOIN t_perm_admingroup ug ON uap.fadmingroupid = ug.fid  INNER JOIN t_perm_adminscheme sch ON sch.fid = ug.fadminscheme  WHERE uap.fuserid = ? AND sch.fenable = '1' ORDER BY ug.flevel ";
                return DB.query(DBRoute.permission, newSql, userParams, new ResultSetHandler<Map<String, String>>() {
                    @Override
                    public Map<String, String> handle(ResultSet rs) throws SQLException {
                        Map<String, String> adminInfo = new HashMap<>(3);
                        Set<String> userIds = new HashSet<>(16);
                        Set<Long> adminGroupIds = new HashSet<>(16);
                        String userID = "";
                        // Every row adds its group id, but only the first row sets the types,
                        // because the query is filtered to one user, so every later row finds its
                        // id already in userIds. For example, rows (group A, level 1, type X) then
                        // (group B, level 2, type Y) give the super-admin root type, adminType X
                        // and group [A,B].
                        while (rs.next()) {
                            userID = rs.getString("FUSERID");
                            Long adminGroupId = rs.getLong("FADMINGROUPID");
                            adminGroupIds.add(adminGroupId);

                            // 同一用户只取级别最小的一行（按flevel排序）
                            if (userIds.contains(userID)) {
                                continue;
                            }

                            userIds.add(userID);
                            String adminRootType;

                            // Level 1 maps to the super-admin constant; any other level maps to
                            // "20".
                            if (rs.getLong("FLEVEL") == 1) {
                                adminRootType = AdminPermCache.ADMINTYPE_SUPERADMIN;
                            } else {
                                adminRootType = "20";
                            }
                            String adminType = rs.getString("FADMINTYPE");
                            adminInfo.put("adminRootType", adminRootType);
                            adminInfo.put("adminType", adminType);
                        }
                        // The "group" key is added only when at least one row was read; with no
                        // rows the map stays empty.
                        if(adminGroupIds.size() > 0) {
                            adminInfo.put("group", SerializationUtils.toJsonString(adminGroupIds));
                        }
                        // 记一下日志，看查询出来的数据对不对
                        logger.info("[AdminUserCache]loadAdminNew userId={},type={},value={}", userId, type, SerializationUtils.toJsonString(adminInfo));

                        // The result is written to the cache even when empty, so the next
                        // getAdminInfo for this user finds a stored value.
                        CacheMrg.putCache(type, userId, SerializationUtils.toJsonString(adminInfo));
                        return adminInfo;
                    }

                });
            }else{
                // Selects the user's admin rows whose admin type appears in an entry of an enabled
                // admin scheme.
                String sql = "select FUSERID, FTYPE, FADMINTYPE from T_PERM_Admin  where fuserid = ?"
                        + " AND fadmintype in (  select e.fadmintype from t_perm_adminscheme m inner join t_perm_adminschemeentry e on (m.fid =e.fid and m.FENABLE = '1')) ";
                return DB.query(DBRoute.permission, sql, userParams, new ResultSetHandler<Map<String, String>>() {
                    @Override
                    public Map<String, String> handle(ResultSet rs) throws SQLException {
                        String adminRootType = null;
                        String adminType = null;
                        Map<String, String> adminInfo = new HashMap<>(3);
                        // With several rows, the values of the last row read win. The query has no
                        // ORDER BY, so which row comes last is up to the database.
                        while (rs.next()) {
                            adminRootType = rs.getString("FTYPE");
                            adminType = rs.getString("FADMINTYPE");
                            adminInfo.put("adminRootType", adminRootType);
                            adminInfo.put("adminType", adminType);
                        }
                        // 记一下日志，看查询出来的数据对不对
                        logger.info("[AdminUserCache]loadAdminOld userId={},type={},value={}", userId, type, SerializationUtils.toJsonString(adminInfo));

                        CacheMrg.putCache(type, userId, SerializationUtils.toJsonString(adminInfo));
                        return adminInfo;
                    }

                });
            }
        } catch (Exception e) {
            logger.error("[AdminUserCache]初始化管理员[" + userId + "]信息异常：", e);
            throw e;
        } finally {
            // Unlocking in finally releases the lock when the query or cache write throws.
            dl.unlock();
        }
    }

    /**
     * 更新管理员的管辖范围
     * <p>
     * 默认更新对象是业务单元
     *
     * @param forUpdateOrgIds 待更新的组织id集
     * @param isAdd           true 新增管辖范围
     * @return boolean 成功/失败
     */
    public static boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds, boolean isAdd) {
        return updateAdminChargeOrgs(parentOrgId, forUpdateOrgIds, "15",
            isAdd);
    }

    /**
     * 更新管理员的管辖范围
     *
     * @param forUpdateOrgIds 待更新的组织/业务单元列表
     * @param orgViewType     15 = 业务单元, 01 = 行政组织
     * @param isAdd           true 新增管辖范围
     * @return boolean 成功/失败
     */
    public static boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds, String orgViewType,
        boolean isAdd) {
        // The flag is read once, so table selection, the lookup query and the update all use the
        // same mode.
        boolean enableOldAdmin =  PermCommonUtil.hasEnableOldAdmin();

        if (parentOrgId == null) {
            logger.error("parentOrgId不能为空，更新管理员管辖范围失败");
            return false;
        }

        // A null or empty list skips all work and falls to the final else, which returns false.
        if (forUpdateOrgIds != null && !forUpdateOrgIds.isEmpty()) {
            logger.info(String.format("AdminUserCache.updateAdminChargeOrgs() param: %s, %s, %s, %s", parentOrgId,
                Arrays.toString(forUpdateOrgIds.toArray()), orgViewType, isAdd));

            String tableName = "";
            String idField = "";
            String entryKey = "";
            // Table and column depend on both the view type and the mode. entryKey is only set in
            // old mode, where removal edits the perm_admin entry collection by that name.
            if ("15".equals(orgViewType)) {
                // 表名
                if(!enableOldAdmin){
                    tableName = "t_perm_admingroupbizunit";
                    idField = "forgid";

                }else {
                    tableName = "t_perm_adminbizentry";
                    idField = "fbizorgid";
                    entryKey = "bizlist";
                }

            } else if ("01".equals(orgViewType)) {
                // 表名
                if(!enableOldAdmin){
                    tableName = "t_perm_admingrouporg";
                    idField = "forgid";

                }else {
                    tableName = "t_perm_adminorgentry";
                    idField = "fadminorgid";
                    entryKey = "entry_adminorg";
                }
            } else {
                // Any view type other than "15" or "01" returns false before the database is
                // touched.
                logger.error("更新管理员管辖范围：组织视图类型不为业务单元或行政组织，orgViewType = " + orgViewType);
                return false;
            }

            try {
                // Joins the org ids with commas for the IN lists below, e.g. [101, 102] gives
                // "101,102". The text is concatenated directly into the SQL.
                StringBuilder sbIds = new StringBuilder();
                for (int i = 0; i < forUpdateOrgIds.size(); i++) {
                    sbIds.append(forUpdateOrgIds.get(i));
                    if (i != forUpdateOrgIds.size() - 1) {
                        sbIds.append(',');
                    }
                }

                // 第一步，确定要更新的数据
                // 数据返回格式：admin_id_entryId
                List<String> resultIds = null;
                // sb keeps the lookup SQL after the query runs, so the not-found log below can
                // append it.
                StringBuilder sb = new StringBuilder();

                // Group mode relates rows through fusergroupid; old mode relates them through FID,
                // the admin id, which all entry rows of one admin share.
                if(!enableOldAdmin) {
                    if (isAdd) {
                        // Add mode selects rows holding parentOrgId where no row of the same group
                        // already holds any of the new ids. Each row yields one id.
                        sb.append(" SELECT fusergroupid FROM ").append(tableName).append(" t1 WHERE ").append(idField).append(
                                " = ").append(parentOrgId).append(" AND NOT EXISTS (").append(" SELECT 1 FROM ").append(
                                tableName).append(" t2 WHERE t1.fusergroupid = t2.fusergroupid AND t2.").append(idField).append(" IN (").append(
                                sbIds).append("))");

                    } else {
                        // Remove mode selects rows holding one of the ids whose group also has a row
                        // for parentOrgId. The two columns are returned joined as "first_second".
                        sb.append(" SELECT fid, fusergroupid FROM ").append(tableName).append(" t1 WHERE ").append(idField).append(
                                " IN (").append(sbIds).append(')').append(" AND EXISTS (").append(" SELECT 1 FROM ").append(
                                tableName).append(" t2 WHERE t1.fusergroupid = t2.fusergroupid AND t2.").append(idField).append(" = ").append(
                                parentOrgId).append(')');
                    }
                    // The SQL carries its values inline, so no parameter array is passed.
                    resultIds = DB.query(DBRoute.permission, sb.toString(), new ResultSetHandler<List<String>>(){

                        @Override
                        public List<String> handle(ResultSet rs) throws SQLException {
                            List<String> result = new ArrayList<>(1000);
                            while (rs.next()) {
                                // admin_id_entryId
                                String id = null;
                                if (isAdd) {
                                    id = rs.getString(1);
                                } else {
                                    // Remove mode builds "fid_fusergroupid" so the delete step can
                                    // split out the row's own fid.
                                    id = rs.getString(1);
                                    String adminGroupId = rs.getString(2);
                                    id += "_" + adminGroupId;
                                }

                                result.add(id);
                            }
                            return result;
                        }
                    });
                }else {
                    // Add mode returns the FID of each admin that holds parentOrgId but none of
                    // the new ids; remove mode returns "FID_FENTRYID" for each matching entry row.
                    if (isAdd) {
                        sb.append(" select FID from ").append(tableName).append(" t1 where ").append(idField).append(
                                " = ").append(parentOrgId).append(" and not exists (").append(" select 1 from ").append(
                                tableName).append(" t2 where t1.fid = t2.fid and t2.").append(idField).append(" in (").append(
                                sbIds).append("))");

                    } else {
                        sb.append(" select FID, FENTRYID from ").append(tableName).append(" t1 where ").append(idField).append(
                                " in (").append(sbIds).append(')').append(" and exists (").append(" select 1 from ").append(
                                tableName).append(" t2 where t1.fid = t2.fid and t2.").append(idField).append(" = ").append(
                                parentOrgId).append(')');
                    }

                    resultIds = DB.query(DBRoute.permission, sb.toString(), null, new ResultSetHandler<List<String>>() {
                        @Override
                        public List<String> handle(ResultSet rs) throws SQLException {
                            List<String> result = new ArrayList<>(1000);
                            while (rs.next()) {
                                // admin_id_entryId
                                String id = null;
                                if (isAdd) {
                                    id = rs.getString(1);
                                } else {
                                    id = rs.getString(1);
                                    String entryId = rs.getString(2);
                                    id += "_" + entryId;
                                }
                                result.add(id);
                            }
                            return result;
                        }
                    });
                }
                // When nothing matches, the method returns false without writing or clearing any
                // cache; the log includes the lookup SQL.
                if (resultIds == null || resultIds.isEmpty()) {
                    StringBuilder sbErrInfo = new StringBuilder();
                    sbErrInfo.append(ResManager.loadKDString("更新管理员管辖范围失败：未查到需要更新的数据 ",
                        "AdminUserCache_0", "bos-permission-cache", new Object[0])).append(sb);
                    logger.info(sbErrInfo.toString());
                    return false;
                }

                // 第二步，执行更新操作
                String sql = "";

                if (isAdd) {
                    // Add mode inserts the cross product of matched rows and new orgs. For
                    // example, 2 matched groups and 3 org ids need 6 generated ids and produce 6
                    // inserted rows, consumed in order through idsIndex.
                    int resultIdsSize = resultIds.size();
                    int forUpdateOrgIdsSize = forUpdateOrgIds.size();
                    if(!enableOldAdmin){
                        long[] genEntryIds = DB.genLongIds(tableName, resultIdsSize * forUpdateOrgIdsSize);
                        int idsIndex = 0;
                        List<Object[]> params = new ArrayList<>(resultIdsSize * forUpdateOrgIdsSize);
                        sql = "INSERT INTO " + tableName + " (FID, FUSERGROUPID, FORGID) VALUES (?,?,?)";
                        for (int i = 0; i < resultIdsSize; i++) {
                            // Each result string must parse as a long, because add mode returns
                            // only the single id column.
                            Long adminGroupId = Long.valueOf(resultIds.get(i));
                            for (int j = 0; j < forUpdateOrgIdsSize; j++) {
                                Long forUpdateOrgId = forUpdateOrgIds.get(j);
                                // 分录ID值为sequence
                                params.add(new Object[]{genEntryIds[idsIndex++], adminGroupId, forUpdateOrgId});
                            }
                        }

                        logger.info(sql);
                        DB.executeBatch(DBRoute.permission, sql, params);

                    }else {
                        // Old mode generates string entry ids; FID is the admin id, so the new
                        // rows become entries of that admin, each with FSEQ 0.
                        String[] genEntryIds = DB.genStringIds(tableName, resultIdsSize * forUpdateOrgIdsSize);
                        int idsIndex = 0;
                        List<Object[]> params = new ArrayList<>(resultIdsSize * forUpdateOrgIdsSize);
                        sql = "INSERT INTO " + tableName + " (FID, FENTRYID, FSEQ, " + idField + ") VALUES (?,?,?,?)";
                        for (int i = 0; i < resultIdsSize; i++) {
                            Long adminId = Long.valueOf(resultIds.get(i));
                            for (int j = 0; j < forUpdateOrgIdsSize; j++) {
                                Long forUpdateOrgId = forUpdateOrgIds.get(j);
                                // 分录ID值为sequence
                                params.add(new Object[]{adminId, genEntryIds[idsIndex++], 0, forUpdateOrgId});
                            }
                        }

                        logger.info(sql);
                        DB.executeBatch(DBRoute.permission, sql, params);
                    }
                } else {
                    if(!enableOldAdmin){
                        List<Object[]> params = new ArrayList<>(resultIds.size());
                        for (String resultId : resultIds) {
                            // idArr[0] is the matching row's own fid, so only the rows of the
                            // removed orgs are deleted.
                            String[] idArr = resultId.split("_");
                            params.add(new Object[]{Long.valueOf(idArr[0])});
                        }

                        // Each matched row is deleted by its own fid in one batch.
                        String deleteSql = " DELETE FROM " + tableName + " WHERE fid = ? ";
                        DB.executeBatch(DBRoute.permission, deleteSql, params);
                    }else{
                        // Old mode removes entries through the perm_admin business object and
                        // saves it, rather than deleting rows directly. The sets drop repeated
                        // admin and entry ids.
                        Set<String> ids = new HashSet<>(1000);
                        Set<String> entryIds = new HashSet<>(1000);

                        // 解析出管理员ID、分录ID
                        for (String resultId : resultIds) {
                            // Remove-mode result strings always have the form "FID_FENTRYID", so
                            // idArr[1] exists.
                            String[] idArr = resultId.split("_");
                            ids.add(idArr[0]);
                            entryIds.add(idArr[1]);
                        }

                        // 只查询需要更新的数据，提高效率
                        DynamicObject[] adminObjs = BusinessDataServiceHelper.load("perm_admin",
                            "id," + entryKey + "." + "id",
                            new QFilter[]{new QFilter("id", "in", ids)});

                        // If no admin objects load, nothing is saved, but the method still clears
                        // caches and returns true.
                        if (ArrayUtils.isNotEmpty(adminObjs)) {
                            boolean ifChangeData = false;

                            for (DynamicObject adminObj : adminObjs) {
                                DynamicObjectCollection orgs = adminObj.getDynamicObjectCollection(entryKey);
                                Iterator<DynamicObject> iterator = orgs.iterator();
                                while (iterator.hasNext()) {
                                    DynamicObject orgDObj = iterator.next();
                                    // Entry ids are compared as strings, matching the strings
                                    // parsed from the lookup result.
                                    if (entryIds.contains(orgDObj.getString("id"))) {
                                        iterator.remove();
                                        ifChangeData = true;
                                    }
                                }
                            }

                            // Saves only when at least one entry was removed.
                            if (ifChangeData) {
                                SaveServiceHelper.save(adminObjs);
                            }
                        }
                    }

                }

                // After the database change, clears all permission caches and then the charge-org
                // region, so later reads reload the new ranges.
                PermissionServiceHelper.clearAllCache();

                logger.info("更新管理员管辖范围成功");

                String cacheType = CacheMrg.getType4AdminChargeOrgs();
                CacheMrg.clearCache(cacheType);

                return true;
            } catch (Exception e) {
                logger.error("更新管理员管辖范围时出现异常", e);

                return false;
            }
        } else {
            logger.error("forUpdateOrgIds不能为空，更新管理员管辖范围失败");

            return false;
        }
    }

    /**
     * 刷新缓存
     *
     * @param key   cache key
     * @param value cache value
     */
    public static void putCache(String key, String value) {
        // Writes to the same region getAdminInfo reads. A value that does not parse as JSON is
        // replaced by a database reload on the next read.
        String type = !PermCommonUtil.hasEnableOldAdmin() ? CacheMrg.getType4AdminGroupUser() : CacheMrg.getType4AdminUserOld();
        CacheMrg.putCache(type, key, value);
    }

    /**
     * 清除一个key
     *
     * @param key user id
     */
    public static void removeCache(String key) {
        // After removal, the next read for this user goes to loadCache and queries the database.
        String type = !PermCommonUtil.hasEnableOldAdmin() ? CacheMrg.getType4AdminGroupUser() : CacheMrg.getType4AdminUserOld();
        CacheMrg.clearCache(type, key);
    }

    /**
     * 清除多个key
     *
     * @param userIds user ids
     */
    public static void removeCache(List<String> userIds) {
        String type = !PermCommonUtil.hasEnableOldAdmin() ? CacheMrg.getType4AdminGroupUser() : CacheMrg.getType4AdminUserOld();
        // A null list throws on toArray; an empty list passes an empty key array to
        // CacheMrg.clearCache.
        CacheMrg.clearCache(type, userIds.toArray(new String[0]));
    }

    /**
     * 清除整个region
     */
    public static void removeAllCache() {
        // Clears only the current mode's admin-user region, then the charge-org region.
        String type = !PermCommonUtil.hasEnableOldAdmin() ? CacheMrg.getType4AdminGroupUser() : CacheMrg.getType4AdminUserOld();
        CacheMrg.clearCache(type);
        type = CacheMrg.getType4AdminChargeOrgs();
        CacheMrg.clearCache(type);
    }
}
