/*
 * Answers whether an admin type holds permission items for an app and entity by counting or
 * listing detail rows of enabled admin schemes, reached through the scheme, entry and detail
 * tables joined on their ids. Both permission checks first ask PermCommonUtil whether the
 * super-admin strategy is on and, if so, grant everything without querying. A third check loads
 * the users tagged with a scheme's admin types and asks UserHelper for their details, requiring
 * each of them to have a phone or an email.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.util.StringUtils;

/**
 * 管理员策略帮助类
 */
public class AdminSchemeHelper {

    private static Log logger = LogFactory.getLog(AdminSchemeHelper.class);

    /**
     * 验证管理员权限
     *
     * @param adminType   管理员类型
     * @param appId       应用id
     * @param entityNum   实体id
     * @param permItemSet 权限项id
     * @return 是否有权限
     */
    public static boolean checkVirtualAdminPerm(AdminType adminType,
                                                String appId,
                                                String entityNum,
                                                Set<String> permItemSet) {
        // With the super-admin strategy on, every check passes before any argument is read, so
        // adminType is only dereferenced further down.
        boolean superAdminStrategy = PermCommonUtil.isSuperAdminStrategy();
        if (superAdminStrategy) {
            return true;
        }

        StringBuilder sql = new StringBuilder();
        sql.append(" select count(1) cnt from t_perm_adminscheme ads");
        sql.append(" inner join t_perm_adminschemeentry ent on (ads.fid = ent.fid)");
        sql.append(" inner join t_perm_adminschemedetail dtl on(ent.fentryid = dtl.fentryid)");
        sql.append(" where ads.fenable = '1'");
        sql.append(" and ent.fadmintype = ? ");
        sql.append(" and dtl.fbizappid = ? ");
        sql.append(" and dtl.fentitynum = ? ");
        List<Object> params = new ArrayList<>();
        // The admin type's string form is parsed as a long, so it must be numeric or Long.valueOf
        // throws. Values are added in the same order as the ? placeholders above and must stay in
        // that order.
        params.add(new SqlParameter(":fadmintype", Types.BIGINT, Long.valueOf(adminType.toString())));
        params.add(new SqlParameter(":fbizappid", Types.VARCHAR, appId));
        params.add(new SqlParameter(":fentitynum", Types.VARCHAR, entityNum));
        // A null or empty item set adds no item filter, so the check then passes when any enabled
        // detail row exists for the app and entity.
        if (!CollectionUtils.isEmpty(permItemSet)) {
            // One placeholder per item: a set of three items yields " and dtl.fpermitemid in
            // (?,?,?)".
            String placeholders = String.join(",", Collections.nCopies(permItemSet.size(), "?"));
            sql.append(" and dtl.fpermitemid in (").append(placeholders).append(")");
            for (String permItem : permItemSet) {
                params.add(new SqlParameter(":fpermitemid", Types.VARCHAR, permItem));
            }
        }

        return DB.query(DBRoute.permission, sql.toString(),
                params.toArray(),
                new ResultSetHandler<Boolean>() {
                    @Override
                    public Boolean handle(ResultSet rs) throws SQLException {
                        if (rs.next()) {
                            int count = rs.getInt("cnt");
                            // count(1) yields one row even when nothing matches, so a count of 0
                            // is what produces false.
                            if (count >= 1) {
                                return Boolean.TRUE;
                            }
                        }
                        return Boolean.FALSE;
                    }
                });
    }

    /**
     * 批量验证管理员权限
     *
     * @param adminType   管理员类型
     * @param appId       应用id
     * @param entityNum   实体id
     * @param permItemSet 权限项id
     * @return 有权限的权限项
     */
    public static Set<String> batchCheckVirtualAdminPerm(AdminType adminType,
                                                         String appId,
                                                         String entityNum,
                                                         Set<String> permItemSet) {
        // Null or empty input returns a fresh empty set without querying.
        if (CollectionUtils.isEmpty(permItemSet)) {
            return new HashSet<>(0);
        }

        boolean superAdminStrategy = PermCommonUtil.isSuperAdminStrategy();
        if (superAdminStrategy) {
            // Under the super-admin strategy the caller's own set instance is returned, not a
            // copy.
            return permItemSet;
        }

        StringBuilder sql = new StringBuilder();
        sql.append(" select dtl.fpermitemid permitemid from t_perm_adminscheme ads");
        sql.append(" inner join t_perm_adminschemeentry ent on (ads.fid = ent.fid)");
        sql.append(" inner join t_perm_adminschemedetail dtl on(ent.fentryid = dtl.fentryid)");
        sql.append(" where ads.fenable = '1'");
        sql.append(" and ent.fadmintype = ? ");
        sql.append(" and dtl.fbizappid = ? ");
        sql.append(" and dtl.fentitynum = ? ");
        String placeholders = String.join(",", Collections.nCopies(permItemSet.size(), "?"));
        sql.append(" and dtl.fpermitemid in (").append(placeholders).append(")");
        List<Object> params = new ArrayList<>();
        params.add(new SqlParameter(":fadmintype", Types.BIGINT, Long.valueOf(adminType.toString())));
        params.add(new SqlParameter(":fbizappid", Types.VARCHAR, appId));
        params.add(new SqlParameter(":fentitynum", Types.VARCHAR, entityNum));
        for (String permItem : permItemSet) {
            params.add(new SqlParameter(":fpermitemid", Types.VARCHAR, permItem));
        }

        return DB.query(DBRoute.permission, sql.toString(),
                params.toArray(),
                new ResultSetHandler<Set<String>>() {
                    @Override
                    public Set<String> handle(ResultSet rs) throws SQLException {
                        // Only items found in some enabled scheme end up here; an item granted by
                        // several schemes collapses to one entry, and input items that are not
                        // granted are left out.
                        Set<String> result = new HashSet<>(16);
                        while (rs.next()) {
                            String permItemId = rs.getString("permitemid");
                            result.add(permItemId);
                        }
                        return result;
                    }
                });
    }

    /**
     * 验证授权策略中绑定的所有用户是否存在联系人
     *
     * @param adminSchemeId 授权策略id
     * @return 是否都存在联系人
     */
    public static boolean isAllVirAdminBindedContact(Long adminSchemeId) {
        // A null or zero scheme id is reported as not bound rather than raised as an error.
        if (null == adminSchemeId || 0L == adminSchemeId) {
            return false;
        }
        Set<Long> userIdSet = new HashSet<>(8);
        StringBuilder sql = new StringBuilder();
        sql.append("select a.fuserid from t_perm_useradmintag a ");
        // Appending '' turns the entry's admin type into text so it can be compared with the
        // user's admin tag.
        sql.append(" inner join t_perm_adminschemeentry b on a.fadmintag = b.fadmintype || '' ");
        sql.append(" where b.fid = ? ");
        DB.query(DBRoute.permission
                , sql.toString()
                , new Object[]{adminSchemeId}
                , new ResultSetHandler<Void>() {
                    @Override
                    public Void handle(ResultSet rs) throws SQLException {
                        while (rs.next()) {
                            userIdSet.add(rs.getLong("fuserid"));
                        }
                        return null;
                    }
                });
        // A scheme with no tagged users reports false, so "all bound" needs at least one user.
        if (CollectionUtils.isEmpty(userIdSet)) {
            return false;
        }
        // User details are fetched in the language of the current request.
        List<User> userInfoByIds = UserHelper.getUserInfoByIds(userIdSet, RequestContext.get().getLang().toString());
        if (CollectionUtils.isEmpty(userInfoByIds)) {
            return false;
        }
        // A user counts as lacking a contact only when both phone and email are blank after
        // trimming; phone "" with email "a@b" still passes.
        Optional<User> first = userInfoByIds.stream().filter(x -> StringUtils.isEmpty(x.getFphone()
                .trim()) &&
                StringUtils.isEmpty(x.getFemail().trim())).findFirst();
        if (first.isPresent()) {
            return false;
        }

        return true;
    }
}
