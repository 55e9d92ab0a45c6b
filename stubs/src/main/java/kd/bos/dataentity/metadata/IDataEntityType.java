// Stand-in for the host platform: an entity type (main entity, entry or sub-entry).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

	String getName();
}
