// Stand-in for the host platform: a field referencing a bill of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class RefBillProp extends DynamicProperty {

	private String billEntityId;

	public String getBillEntityId() {
		return billEntityId;
	}
}
