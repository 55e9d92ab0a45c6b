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

	public ChoiceFieldPageCustomQuery() {
	}

	/**
	 * @return one map per leaf field (entry containers left out): "field_id" is the field key,
	 *         prefixed "entry." for a field of an entry or sub-entry as in FormHelper.getFLFieldKey;
	 *         "field_name" is its display name ("" when it has none)
	 */
	public List<Map<String, String>> parseProperty(MainEntityType met) {
		List<Map<String, String>> result = new ArrayList<>();
		for (Map.Entry<String, IDataEntityProperty> field : met.getAllFields().entrySet()) {
			IDataEntityProperty prop = field.getValue();
			if (prop instanceof EntryProp) {
				continue;
			}
			String fieldId = field.getKey();
			IDataEntityType parent = prop.getParent();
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
