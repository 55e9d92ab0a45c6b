// Stand-in for the host platform: a property of a query entity naming a joined entity (its name is the entity number).
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class JoinProperty extends DynamicProperty {
}
