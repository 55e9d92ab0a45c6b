// Stand-in for the host platform: child orgs in one view of the org tree (stand-in table t_stub_orgstructure).
package kd.bos.servicehelper.org;

import java.util.Collections;
import java.util.List;

public class OrgViewServiceHelper {

	/** The children of the org in the view (by view id), every level when includeAll, else direct children only; the org itself is not included. */
	public static List<Long> getChildOrgId(long viewId, Long parentOrgId, boolean includeAll) {
		return OrgUnitServiceHelper.subordinates("fviewid", viewId, Collections.singletonList(parentOrgId), includeAll, false, false);
	}
}
