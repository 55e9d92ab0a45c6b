// Stand-in for the host platform: a field holding plain text (VARCHAR column), e.g. a string primary key.
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty implements ISimpleProperty {

	@Override
	public int getDbType() {
		return Types.VARCHAR;
	}
}
