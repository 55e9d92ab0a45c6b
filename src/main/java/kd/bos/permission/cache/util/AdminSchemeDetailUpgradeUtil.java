/*
 * Rebuilds the admin scheme detail table so that each distinct combination of entry, app and
 * entity expands into one row per permission item that the entity's metadata declares now. upgrade
 * takes a distributed lock and opens a new transaction. It reads the entry ids of the two preset
 * schemes, builds the new rows from the table's current contents, deletes every row, batch-inserts
 * the new rows and writes an operation log. Rows of preset entries get detail ids numbered from 1;
 * other rows get generated ids. On failure the transaction is marked for rollback, the error text
 * goes to the caller's buffer and false is returned, and caches are cleared only on success.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;

public class AdminSchemeDetailUpgradeUtil {

    private static final Log logger = LogFactory.getLog(AdminSchemeDetailUpgradeUtil.class);

    // 预置的权限控制策略 id
    private static final List<Long> preSchemeIdList = Arrays.asList(PermHelperConst.SUPERADMIN_STRATEGY_ID, PermHelperConst.THREE_STRATEGY_ID);

    private static final String TABLE_T_PERM_ADMINSCHEMEDETAIL = "t_perm_adminschemedetail";

    private static final String PERM_ADMINSCHEME = "perm_adminscheme";

    /**
     * Returns true both when rows were rebuilt and when there was nothing to rebuild. If
     * pProcessInfo is null, error text is collected in a local buffer that the caller never sees.
     */
    public static boolean upgrade(StringBuilder pProcessInfo) {
        if (null == pProcessInfo) {
            pProcessInfo = new StringBuilder();
        }

        boolean upgradeOk = false;

        // The lock name is fixed, so upgrades holding it run one at a time. It is taken before the
        // transaction opens, so the whole read, delete and insert sequence runs under it.
        DLock lock = DLock.create("kd.bos.permission.cache.util.AdminSchemeDetailUpgradeUtil");
        lock.lock();
        try (final TXHandle txHandle = TX.requiresNew()) {
            try {
                List<Long> preSchemeEntryIdList = getPreSchemeEntryIdList();
                // The new rows are read from the table itself, so this must run before the
                // delete below. Reversing the order would leave nothing to rebuild.
                List<Object[]> preDetailList = getNewPreDetailList(preSchemeEntryIdList);
                // When no row yields any permission item, for example when the table is empty,
                // nothing is deleted and the old rows stay as they were. The operation log and the
                // success flag still follow.
                if (!CollectionUtils.isEmpty(preDetailList)) {
                    delAllOldPred();
                    logger.info("清空t_perm_adminschemedetail表原有权限控制策略明细，完成");

                    String sql = "insert into t_perm_adminschemedetail (fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid) values(?, ?, ?, ?, ?, ?)";
                    // Each Object[] holds six values in the column order of the statement, and
                    // they are written in batches of SQL_INSERT_BATCH_NUM_5000 rows.
                    SqlUtil.syncInsert(preDetailList, sql, PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.base, true);
                    logger.info("入库t_perm_adminschemedetail表新的权限控制策略明细，完成");
                }
                addOperLog(ResManager.loadKDString("升级权限控制策略功能权限", "AdminSchemeDetailUpgrade", "bos-permission-cache") + ", success...");
                upgradeOk = true;
            } catch (Exception e) {
                logger.error("升级权限控制策略功能权限,异常", e);
                pProcessInfo.append(e.getMessage());
                addOperLog(ResManager.loadKDString("升级权限控制策略功能权限", "AdminSchemeDetailUpgrade", "bos-permission-cache") + ", exception...");
                // Marks the new transaction for rollback, so the delete and insert done inside it
                // are not committed.
                txHandle.markRollback();
                upgradeOk = false;
            }

            // The try-with-resources closes txHandle, which ends the transaction, before the
            // finally block below runs.
            return upgradeOk;
        } finally {
            // After the transaction ends, caches are cleared only after a successful rebuild. The
            // lock is released either way.
            if (upgradeOk) {
                // 清除缓存
                CacheMrg.clearAllCache();
                CacheMrg.clearHasEnableOldAdmin();
            }
            lock.unlock();
        }
    }

    /**
     * Builds the IN list by joining the numeric preset ids with commas. It returns null rather
     * than an empty list when no entry matches, and the caller's null check covers that case.
     */
    private static List<Long> getPreSchemeEntryIdList() {
        List<String> preSchemeIdStrList = preSchemeIdList.stream().map(String::valueOf).collect(Collectors.toList());
        String preSchemeIdStr = String.join(",", preSchemeIdStrList);

        StringBuilder sb = new StringBuilder();
        sb.append("select fentryid from t_perm_adminschemeentry where fid in ( ").append(preSchemeIdStr).append(" )");
        return DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws Exception {
                List<Long> list = new ArrayList<>(4);
                while (rs.next()) {
                    list.add(rs.getLong("fentryid"));
                }

                if (CollectionUtils.isEmpty(list)) {
                    return null;
                }

                return list;
            }
        });
    }


    /**
     * 清空表t_perm_adminschemedetail旧数据，包括升级包预置的和创建者组织预置的
     */
    private static void delAllOldPred() {
        // There is no WHERE clause, so rows of every scheme are removed. getNewPreDetailList has
        // already captured their replacements.
        String delAdminschemedetail = "delete from t_perm_adminschemedetail";
        DB.execute(DBRoute.base, delAdminschemedetail);
    }

    /**
     * 获取创建者组织最新预置数据，fdetailid 已重新处理过
     *
     * @return list
     */
    private static List<Object[]> getNewPreDetailList(List<Long> preSchemeEntryIdList) {

        // DISTINCT collapses the rows that differ only in permission item. For example, three rows
        // of one entry for entity X become one result row, which is then expanded again from the
        // metadata.
        StringBuilder sb = new StringBuilder();
        // 获取 fentryid、fbizappid、fentitynum，成对去重!!!
        sb.append("select distinct fentryid, fbizappid, fentitynum");
        sb.append(" from t_perm_adminschemedetail");

        return DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<List<Object[]>>() {
            @Override
            public List<Object[]> handle(ResultSet rs) throws Exception {
                List<Object[]> list = new ArrayList<>(1024);

                // idx is shared across all preset entries, so their ids run on without gaps. Two
                // preset entries with 2 and 3 items get ids 1–2 and 3–5.
                Long idx = 1L;
                Object[] one = null;
                while (rs.next()) {
                    // 一个 fentitynum 对应的权限标识都是一样的，不用去查明细
                    String fentitynum = rs.getString("fentitynum");
                    Set<String> permissionItems = EntityMetadataCache.getPermissionItems(fentitynum);
                    // An entity that declares no permission items is dropped: its old rows are
                    // deleted and not reinserted.
                    if (CollectionUtils.isEmpty(permissionItems)) {
                        continue;
                    }
                    Long fentryid = rs.getLong("fentryid");
                    // Every rebuilt row is written with fseq 0.
                    Long fseq = 0L;
                    String fbizappid = rs.getString("fbizappid");

                    // 预置方案的明细按顺序号重新编号 fdetailid
                    if (preSchemeEntryIdList != null && preSchemeEntryIdList.contains(fentryid)) {
                        for (String item : permissionItems) {
                            one = new Object[]{fentryid, idx++, fseq, fbizappid, fentitynum, item};
                            list.add(one);
                        }
                        continue;
                    }

                    // One block of ids is generated per result row, sized to the item count. The
                    // ids are used in the set's iteration order.
                    long[] newIds = DB.genLongIds(TABLE_T_PERM_ADMINSCHEMEDETAIL, permissionItems.size());
                    int index = 0;
                    for (String item : permissionItems) {
                        one = new Object[]{fentryid, newIds[index++], fseq, fbizappid, fentitynum, item};
                        list.add(one);
                    }
                }
                return list;
            }
        });
    }

    // 添加操作日志
    private static void addOperLog(String procInfo) {
        // All user, org, client and IP fields are read from RequestContext.get(), so a request
        // context must be present. The app id is looked up by the perm_adminscheme form number.
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setUserID(RequestContext.get().getCurrUserId());
        appLogInfo.setOrgID(RequestContext.get().getOrgId());
        appLogInfo.setOpTime(TimeServiceHelper.now());
        appLogInfo.setOpName(ResManager.loadKDString("升级权限控制策略功能权限", "AdminSchemeDetailUpgrade", "bos-permission-cache"));
        appLogInfo.setOpDescription(procInfo);
        appLogInfo.setBizObjID(PERM_ADMINSCHEME);
        appLogInfo.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(PERM_ADMINSCHEME));
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        LogServiceHelper.addLog(appLogInfo);
    }
}
