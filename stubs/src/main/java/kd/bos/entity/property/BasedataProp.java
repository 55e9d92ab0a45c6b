// Stand-in for the host platform: a field referencing one record of a base data entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

	private String baseEntityId;
	private String orgProp;

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	/** Key of the org field this base data field depends on. */
	public String getOrgProp() {
		return orgProp;
	}

	public void setOrgProp(String orgProp) {
		this.orgProp = orgProp;
	}
}
