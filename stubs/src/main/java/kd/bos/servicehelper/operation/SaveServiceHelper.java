// Stand-in for the host platform: saves loaded records (header columns, entry rows added, changed or removed).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.Orm;

public class SaveServiceHelper {

	public static DynamicObject[] save(DynamicObject[] objs) {
		Orm.save(objs);
		return objs;
	}
}
