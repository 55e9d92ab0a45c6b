/*
 * Keeps users' login and default organizations within the organizations they have permission for.
 * Callers mark users in a shared cache with the value "1". A background task later walks those
 * marks, handling logged-in users first and then the rest. For each user it sets the mark to "0"
 * while recomputing, then clears it. The recomputation combines the user's permitted business
 * units with the administrative organizations the user joined, picks a replacement when the
 * current organization is not allowed, and writes it to sessions, the default organization and,
 * for the calling user, the switched default.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * 用户有权限组织缓存
 */
public class UserHasPermOrgCache {

    private static final Log logger = LogFactory.getLog(UserHasPermOrgCache.class);

    /**
     * 清除用户登录组织、默认组织缓存
     *
     */
    @Deprecated
    public static void clearUserLoginDefaultOrgs(Long userId) {
    	clearUserLoginOrgs(userId);
    }

    @Deprecated
    public static void clearUserLoginDefaultOrgs(List<Long> userIds){
    	clearUserLoginOrgs(userIds);
    }
    
    public static void clearUserLoginOrgs(Long userId) {
        // A null or zero id is dropped here, so nothing is marked for it.
        if(userId == null || userId == 0L){
            return;
        }
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        clearUserLoginOrgs(userIds);
    }

    public static void clearUserLoginOrgs(Collection<Long> userIds){
    	markUserMayChangeLoginOrg(userIds);
    }

    /**
     * 标记用户可能调整登录组织
     *
     * @param userIds
     */
    public static void markUserMayChangeLoginOrg(Collection<Long> userIds){
        if(CollectionUtils.isEmpty(userIds)){
            return;
        }
        Map<String, String> map = new HashMap<>(8);
        for(Long userId : userIds) {
            map.put(String.valueOf(userId), "1");
        }
        // Every user is written with the value "1", meaning not yet processed; processing later
        // overwrites it with "0" and then clears it.
        CacheMrg.putCache(CacheMrg.getType4UserMayChangeLoginOrg(), map);
    }

    /**
     * 调整用户登录组织
     */
    public static void startChangeLoginOrgThread(){
        // The task works on the cached map of marks fetched when it runs, so users marked after
        // that fetch wait for a later run.
        ThreadPools.executeOnceIncludeRequestContext("UserHasPermOrgCache_changeLoginOrgThread", new Runnable(){

            @Override
            public void run() {
                Map<String, String> map = CacheMrg.getCache(CacheMrg.getType4UserMayChangeLoginOrg());
                Set<Long> allLoginUserIds = PermCommonUtil.getAllLoginUserIds();
                Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
                while(iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    String strUserId = entry.getKey();
                    if(StringUtils.isEmpty(strUserId)){
                        continue;
                    }
                    Long userId = Long.valueOf(strUserId);
                    // 先处理在线用户的组织
                    if(allLoginUserIds.contains(userId)){
                        // Removing the id from the online set means a repeated key for the same
                        // user is not treated as online a second time in this pass.
                        allLoginUserIds.remove(userId);
                        // The entry leaves the local map, so the second loop below does not
                        // process this online user again.
                        iterator.remove();
                        String processStatus = entry.getValue();
                        // "0" is the in-progress value that processChangeLoginOrg(String) writes
                        // before recomputing, so a user already being handled is skipped.
                        if(processStatus.equals("0")){
                            continue;
                        }
                        processChangeLoginOrg(strUserId, processStatus);
                    }
                }
                
                // Only users who were not found online remain in the map at this point.
                Iterator<Map.Entry<String, String>> iterator1 = map.entrySet().iterator();
                while(iterator1.hasNext()) {
                    Map.Entry<String, String> entry = iterator1.next();
                    String strUserId = entry.getKey();
                    if (StringUtils.isEmpty(strUserId)) {
                        continue;
                    }
                    String processStatus = entry.getValue();
                    if (processStatus.equals("0")) {
                        continue;
                    }
                    processChangeLoginOrg(strUserId, processStatus);
                }
            }
        });
    }

    /**
     * 处理用户重新登录
     * @param strUserId
     * @return
     */
    public static Long processChangeLoginOrg(String strUserId, String processStatus){
        if(StringUtils.isEmpty(strUserId)){
            return null;
        }
        // A non-empty status is taken as given without reading the cache, so an explicit "0" still
        // proceeds. Only an empty status is looked up, and the method returns null when there is
        // no cache, no entry, or an entry of "0".
        if(StringUtils.isEmpty(processStatus)){
            Map<String, String> map = CacheMrg.getCache(CacheMrg.getType4UserMayChangeLoginOrg());
            if(CollectionUtils.isEmpty(map)) {
                return null;
            }
            processStatus = map.get(strUserId);
            if(StringUtils.isEmpty(processStatus) || "0".equals(processStatus)){
                return null;
            }
        }
        return processChangeLoginOrg(strUserId);
    }

    /**
     * 计算用户有权限组织，作为登录组织或切换组织的时候用，调整用户默认，
     * @param strUserId
     * @return
     */
    public static Long processChangeLoginOrg(String strUserId){
        String cacheType = CacheMrg.getType4UserMayChangeLoginOrg();
		// The mark is set to "0" before the reset so that concurrent runs see this user as in
		// progress and skip it.
		CacheMrg.putCache(cacheType, strUserId, "0");
        // A key that is not a decimal number throws NumberFormatException here, after the mark is
        // already "0", and the mark is then not cleared.
        Long userId = Long.valueOf(strUserId);
        // Another user's sessions are all checked; only the caller's own run resets just the current session.
        Long newOrgId = resetHasPermLoginOrg(userId, null, userId != RequestContext.get().getCurrUserId());
        // 清除该用户的标记
        CacheMrg.clearCache(cacheType, strUserId);
        return newOrgId;
    }
    
    /**
     * Passing false limits any session update to the caller's current global session.
     */
    public static Long resetHasPermLoginOrg(long userId, Long curLoginOrgId){
    	return resetHasPermLoginOrg(userId,curLoginOrgId,false);
    }
    
    /**
     * 判断当前登录组织(userId)是否有权限（行政组织、业务单元），
     * 若无权限则根据有权限的行政组织（min）>业务单元（min）>无权限的行政组织（min）顺序选取新组织，若无法找到，则为0
     * @param userId                    用户ID
     * @param curLoginOrgId             当前组织ID
     * @param needProcessAllSessionLoginOrg     是否需要重置全部会话的登录组织（false则只处理当前会话）
     * @return NewOrgId NULL：当前组织不变；否则为新的登录组织
     */
    public static Long resetHasPermLoginOrg(long userId, Long curLoginOrgId, boolean needProcessAllSessionLoginOrg){
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getUserHasPermOrgs(userId);
        if(hasPermOrgResult.hasAllOrgPerm()){
            // With permission on all organizations, any given organization is kept and returned as
            // it is. Only a missing one (null or 0) is replaced with the root, which is also
            // written to the current session when the user is the caller and, if the user has
            // none, to the default organization.
            if(null == curLoginOrgId || 0L == curLoginOrgId){
                Long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                if(userId == RequestContext.get().getCurrUserId()){
                    SessionManager.editSessionValue(RequestContext.get().getGlobalSessionId(), "orgId", String.valueOf(rootOrgId));
                }
                Long defaultLoginOrgID = UserServiceHelper.getUserDefaultOrgID(userId);
                if(null == defaultLoginOrgID || 0L == defaultLoginOrgID){
                    UserServiceHelper.setUserDefaultOrg(userId, rootOrgId);
                }
                return rootOrgId;
            }
            return curLoginOrgId;
        }
        // Joined administrative organizations and permitted business units are checked together:
        // an organization in either list counts as allowed.
        List<Long> hasPermAdminOrgIds = UserServiceHelper.getOrgsUserJoin(userId);
        List<Long> hasPermOrgUnitIds = hasPermOrgResult.getHasPermOrgs();
        // 当前登录组织有权限则不变，否则按有权限的行政组织（min）>业务单元（min）>无权限的行政组织（min）顺序选取新组织
        if(curLoginOrgId != null && curLoginOrgId != 0L && (hasPermAdminOrgIds.contains(curLoginOrgId) || hasPermOrgUnitIds.contains(curLoginOrgId))){
            // Null tells callers the current organization stays; with a null or zero curLoginOrgId
            // this branch is never taken.
            return null;
        }else{
            // Example: joined orgs [30, 10, 20] and permitted units [20, 40, 30] give an
            // intersection of [30, 20], so the new org is 20. With no overlap it is the minimum
            // permitted unit (20). Only when there are no permitted units is it the minimum joined
            // org (10).
            List<Long> userHasPermDepts = new ArrayList<>(hasPermAdminOrgIds);
            userHasPermDepts.retainAll(hasPermOrgUnitIds);
            List<Long> userHasNoPermDepts = new ArrayList<>(hasPermAdminOrgIds);
            userHasNoPermDepts.removeAll(userHasPermDepts);
            // Stays 0 when all three lists are empty, and 0 is then written to sessions as is.
            Long newOrgId = 0L;
            if(!CollectionUtils.isEmpty(userHasPermDepts)){
                newOrgId = Collections.min(userHasPermDepts);
            }else if(!CollectionUtils.isEmpty(hasPermOrgUnitIds)){
                newOrgId = Collections.min(hasPermOrgUnitIds);
            }else if(!CollectionUtils.isEmpty(userHasNoPermDepts)){
                newOrgId = Collections.min(userHasNoPermDepts);
            }
            // 重置无权限组织
            Set<String> sessionIdsForUpdateOrg = new HashSet<>();
            String accountId = RequestContext.get().getAccountId();
            // The single-session path tests the org held by the request context, not the
            // curLoginOrgId argument.
            long curUserLoginOrgId = RequestContext.get().getOrgId();
            if(needProcessAllSessionLoginOrg){
                // Each entry maps a session id to that session's login org for this user within
                // the current account.
                Map<String, String> sessionOrgByUserId = SessionManager.getSessionOrgByUserId(accountId, String.valueOf(userId));
                for(Map.Entry<String, String> sessionOrgMapEntry : sessionOrgByUserId.entrySet()){
                    String sessionId = sessionOrgMapEntry.getKey();
                    String strLoginOrgId = sessionOrgMapEntry.getValue();
                    // Sessions with no recorded org are left unchanged.
                    if(StringUtils.isEmpty(strLoginOrgId)){
                        continue;
                    }
                    Long loginOrgId = Long.valueOf(strLoginOrgId);
                    if(!hasPermOrgUnitIds.contains(loginOrgId) && !hasPermAdminOrgIds.contains(loginOrgId)){
                        sessionIdsForUpdateOrg.add(sessionId);
                    }
                }
            }else{
                if(!hasPermOrgUnitIds.contains(curUserLoginOrgId) && !hasPermAdminOrgIds.contains(curUserLoginOrgId)){
                    sessionIdsForUpdateOrg.add(RequestContext.get().getGlobalSessionId());
                }
            }
            // The set holds each session at most once.
            for(String sessionId : sessionIdsForUpdateOrg){
                // 修改会话的登录组织
                SessionManager.editSessionValue(sessionId, "orgId", String.valueOf(newOrgId));
            }
            // 判断当前默认组织是否有权限，若没权限，重置用户默认组织为新组织
            Long defaultLoginOrgID = UserServiceHelper.getUserDefaultOrgID(userId);
            // The default organization is replaced even when newOrgId is 0.
            if(!hasPermOrgUnitIds.contains(defaultLoginOrgID) && !hasPermAdminOrgIds.contains(defaultLoginOrgID)){
                UserServiceHelper.setUserDefaultOrg(userId, newOrgId);
            }
            // 切换用户默认组织. switchUserDefaultOrg acts on the caller, so only the caller's own run switches it.
            if(newOrgId != null && !newOrgId.equals(0L) && userId == RequestContext.get().getCurrUserId()){
                UserServiceHelper.switchUserDefaultOrg(newOrgId);
            }
            // Unlike the early return, this always returns a non-null value, possibly 0.
            return newOrgId;
        }
    }
}
