// Stand-in for the host platform: a field holding a long integer (BIGINT column).
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty implements ISimpleProperty {

	@Override
	public int getDbType() {
		return Types.BIGINT;
	}
}
