// Stand-in for the host platform: a text field kept per language in the <table>_l table (column = alias, row = fid + flocaleid).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MuliLangTextProp extends DynamicProperty {
}
