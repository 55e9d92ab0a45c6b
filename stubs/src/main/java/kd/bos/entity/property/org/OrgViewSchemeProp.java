// Stand-in for the host platform: the org view scheme an org field uses.
package kd.bos.entity.property.org;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class OrgViewSchemeProp extends DynamicProperty {

	private String number;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
