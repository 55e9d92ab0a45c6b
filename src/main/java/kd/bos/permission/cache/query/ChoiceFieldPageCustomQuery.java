/*
 * Builds a field picker's choices from an entity's metadata: it walks every field the type
 * reports, skips entry containers, and returns one map per field holding an id and a display name.
 */
package kd.bos.permission.cache.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * 字段选择：实体（表头、分录、子分录）所有叶子字段的标识与名称
 */
public class ChoiceFieldPageCustomQuery {

	/**
	 * @return 每个叶子字段一个 map（不含分录本身）："field_id" 为字段标识，分录或子分录的字段与
	 *         FormHelper.getFLFieldKey 一样加 "分录标识." 前缀；"field_name" 为显示名称（没有时为 ""）
	 */
	public List<Map<String, String>> parseProperty(MainEntityType met) {
		List<Map<String, String>> result = new ArrayList<>();
		// List order is the order of the map that getAllFields returns. Entry properties are
		// skipped because only the fields inside an entry are offered.
		for (Map.Entry<String, IDataEntityProperty> field : met.getAllFields().entrySet()) {
			IDataEntityProperty prop = field.getValue();
			if (prop instanceof EntryProp) {
				continue;
			}
			String fieldId = field.getKey();
			IDataEntityType parent = prop.getParent();
			// Only the direct parent entry's name is prefixed. A field material inside entry
			// entryentity becomes entryentity.material, while the header field org stays org.
			if (parent instanceof EntryType) {
				fieldId = parent.getName() + "." + fieldId;
			}
			LocaleString displayName = prop.getDisplayName();
			Map<String, String> info = new HashMap<>(2);
			info.put("field_id", fieldId);
			info.put("field_name", displayName == null ? "" : displayName.getLocaleValue());
			result.add(info);
		}
		return result;
	}
}
