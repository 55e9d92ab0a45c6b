// Stand-in for the host platform: queries records with the selected fields (the id always) through the ORM.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
		DynamicObjectCollection rows = new DynamicObjectCollection();
		rows.addAll(Orm.load(entity, fields, filters));
		return rows;
	}
}
