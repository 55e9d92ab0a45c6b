// Stand-in for the host platform: a property holding one plain value of a java.sql.Types type.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {

	int getDbType();
}
