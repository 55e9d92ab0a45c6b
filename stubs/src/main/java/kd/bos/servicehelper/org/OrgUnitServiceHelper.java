// Stand-in for the host platform: org tree queries over the stand-in table t_stub_orgstructure (one tree per view), enabled flags from t_org_org.
package kd.bos.servicehelper.org;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class OrgUnitServiceHelper {

	/** The root org (parent 0) of the tree; with several, the one of the lowest view id, then the lowest org id; 0 when there is no tree. */
	public static long getRootOrgId() {
		return DB.query(DBRoute.base, "select forgid from t_stub_orgstructure where fparentid = 0 order by fviewid, forgid", null,
				rs -> rs.next() ? rs.getLong(1) : 0L);
	}

	/** All subordinates (every level) of the orgs in the view, parents before children, siblings by id. */
	public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf, boolean onlyEnabled) {
		return subordinates("fviewnumber", viewNumber, orgIds, true, includeSelf, onlyEnabled);
	}

	/** The given orgs that belong to the view, in the given order. */
	public static List<Long> filterOrgDuty(List<Long> orgIds, String viewNumber) {
		List<Long> result = new ArrayList<>();
		if (orgIds == null || orgIds.isEmpty()) {
			return result;
		}
		Set<Long> inView = DB.query(DBRoute.base, "select forgid from t_stub_orgstructure where fviewnumber = ?", new Object[] {viewNumber}, rs -> {
			Set<Long> ids = new HashSet<>();
			while (rs.next()) {
				ids.add(rs.getLong(1));
			}
			return ids;
		});
		for (Long orgId : new LinkedHashSet<>(orgIds)) {
			if (inView.contains(orgId)) {
				result.add(orgId);
			}
		}
		return result;
	}

	/** Walks the tree of one view (selected by viewColumn = view) down from the start orgs. Orgs without an enabled t_org_org row count as disabled. */
	static List<Long> subordinates(String viewColumn, Object view, List<Long> startIds, boolean allLevels, boolean includeSelf, boolean onlyEnabled) {
		List<Long> result = new ArrayList<>();
		if (startIds == null || startIds.isEmpty()) {
			return result;
		}
		Map<Long, List<Long>> children = new LinkedHashMap<>();
		Set<Long> inView = new HashSet<>();
		Set<Long> enabled = new HashSet<>();
		DB.query(DBRoute.base, "select s.forgid, s.fparentid, o.fenable from t_stub_orgstructure s left join t_org_org o on o.fid = s.forgid where s."
				+ viewColumn + " = ? order by s.forgid", new Object[] {view}, rs -> {
					while (rs.next()) {
						long orgId = rs.getLong(1);
						children.computeIfAbsent(rs.getLong(2), k -> new ArrayList<>()).add(orgId);
						inView.add(orgId);
						if ("1".equals(rs.getString(3))) {
							enabled.add(orgId);
						}
					}
					return null;
				});
		Set<Long> found = new LinkedHashSet<>();
		Set<Long> visited = new HashSet<>();
		Deque<Long> queue = new ArrayDeque<>();
		for (Long startId : startIds) {
			if (startId != null && visited.add(startId)) {
				queue.add(startId);
				if (includeSelf && inView.contains(startId)) {
					found.add(startId);
				}
			}
		}
		while (!queue.isEmpty()) {
			Long orgId = queue.poll();
			for (Long child : children.getOrDefault(orgId, List.of())) {
				found.add(child);
				if (allLevels && visited.add(child)) {
					queue.add(child);
				}
			}
		}
		for (Long orgId : found) {
			if (!onlyEnabled || enabled.contains(orgId)) {
				result.add(orgId);
			}
		}
		return result;
	}
}
