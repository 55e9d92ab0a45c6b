// Stand-in for the host platform: a field referencing several records of a base data entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

	private String baseEntityId;
	private String orgProp;

	public String getBaseEntityId() {
		return baseEntityId;
	}

	/** Key of the org field this base data field depends on. */
	public String getOrgProp() {
		return orgProp;
	}
}
