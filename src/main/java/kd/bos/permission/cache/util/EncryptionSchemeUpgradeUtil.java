/*
 * Makes sure a default encryption scheme row exists for a given scheme number. preset takes a
 * distributed lock and runs insert in a new transaction. insert returns early when a row with that
 * number already exists, and otherwise inserts one with a generated id and fixed algorithm
 * settings. On error the message is appended to info, the transaction is marked for rollback and
 * false is returned.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 创建默认的加密方案
 */
public class EncryptionSchemeUpgradeUtil {
    private static final Log LOG = LogFactory.getLog(EncryptionSchemeUpgradeUtil.class);

    /**
     * Calling it again with the same number changes nothing, because insert finds the existing
     * row. A null info means the error text is discarded.
     */
    public static boolean preset(String schemeNumber, StringBuilder info) {
        if (info == null) {
            info = new StringBuilder();
        }

        // The lock makes the check and the insert run as one step, so two callers cannot both find
        // no row and both insert one.
        DLock lock = DLock.create("kd.bos.permission.cache.util.EncryptionSchemeUpgradeUtil");
        lock.lock();
        boolean isSuccess;
        try(TXHandle handle = TX.requiresNew()) {
            try {
                insert(schemeNumber);
                isSuccess = true;
            } catch (Exception ex) {
                info.append(ex.getMessage());
                LOG.error("加密方案预置失败，原因：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
                isSuccess = false;
                handle.markRollback();
            }
        } finally {
            // Released after the transaction ends, so the next caller sees the committed row.
            lock.unlock();
        }
        return isSuccess;
    }

    private static void insert(String schemeNumber) {
        String sql = "SELECT 1 FROM T_PERM_ENCRYPTIONSCHEME WHERE FNUMBER = ?";
        // ResultSet::next yields true as soon as at least one row matches the number.
        boolean exists = DB.query(DBRoute.base, sql, new Object[]{schemeNumber}, ResultSet::next);
        if (exists) {
            return;
        }

        sql = "INSERT INTO T_PERM_ENCRYPTIONSCHEME (FID, FALGORITHM, FLENGTH, FNUMBER, FNAME, FENABLE, FCREATORID, FCREATETIME, FISSYSTEM) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
        // Parameters are added in the column order of the INSERT: id, algorithm, key length as a
        // string, number, name, enable flag "1", creator id 1, create time and system flag "1".
        List<Object> params = new ArrayList<>(9);
        long schemeId = DB.genLongId("T_PERM_ENCRYPTIONSCHEME");
        params.add(schemeId);
        params.add("AES/GCM/NoPadding");
        params.add("128");
        params.add(schemeNumber);
        params.add("许可价签默认加密方案");
        params.add("1");
        params.add(1);
        params.add(TimeServiceHelper.now());
        params.add("1");
        DB.execute(DBRoute.base, sql, params.toArray());
    }


}
