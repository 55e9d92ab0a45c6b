// Stand-in for the host platform: child orgs in one view of the org tree (stand-in table t_stub_orgstructure).
package kd.bos.servicehelper.org;

import java.util.Collections;
import java.util.List;

public class OrgViewServiceHelper {

	/** With includeAll, the org itself and its children of every level in the view (by view id); else its direct children only. */
	public static List<Long> getChildOrgId(long viewId, Long parentOrgId, boolean includeAll) {
		return OrgUnitServiceHelper.subordinates("fviewid", viewId, Collections.singletonList(parentOrgId), includeAll, includeAll, false);
	}
}
