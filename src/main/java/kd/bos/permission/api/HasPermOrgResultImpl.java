/*
 * Plain HasPermOrgResult that keeps the all-orgs flag and the org id list in final fields exactly
 * as the constructor receives them. It is Serializable but has no string form.
 */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;

public class HasPermOrgResultImpl implements HasPermOrgResult, Serializable {

	private static final long serialVersionUID = 1L;

	private final boolean hasAllOrgPerm;

	private final List<Long> hasPermOrgs;

	public HasPermOrgResultImpl(boolean hasAllOrgPerm, List<Long> hasPermOrgs) {
		this.hasAllOrgPerm = hasAllOrgPerm;
		this.hasPermOrgs = hasPermOrgs;
	}

	@Override
	public boolean hasAllOrgPerm() {
		return hasAllOrgPerm;
	}

	@Override
	public List<Long> getHasPermOrgs() {
		return hasPermOrgs;
	}
}
