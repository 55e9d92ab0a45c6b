/*
 * Keeps the all-data flag and the id list in final fields as the constructor receives them, and
 * turns the pair into text and back so a result can be kept as a string and rebuilt later.
 * toSerializeStr writes the flag, then the ids in list order; fromSerializeStr splits the text at
 * the first separator.
 */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HasPermDimObjResultImpl implements HasPermDimObjResult, Serializable {

	private static final long serialVersionUID = 1L;

	/** 序列化格式：全部数据标志（"1"/"0"）、本分隔符、按顺序以逗号连接的 id */
	private static final String SEPARATOR = ";";

	private final boolean hasAllDimObjPerm;

	private final List<Long> hasPermDimObjs;

	public HasPermDimObjResultImpl(boolean hasAllDimObjPerm, List<Long> hasPermDimObjs) {
		this.hasAllDimObjPerm = hasAllDimObjPerm;
		this.hasPermDimObjs = hasPermDimObjs;
	}

	@Override
	public boolean hasAllDimObjPerm() {
		return hasAllDimObjPerm;
	}

	@Override
	public List<Long> getHasPermDimObjs() {
		return hasPermDimObjs;
	}

	/**
	 * 例如全部数据为 "1;"，id 3 和 1 为 "0;3,1"
	 */
	public String toSerializeStr() {
		StringBuilder sb = new StringBuilder(hasAllDimObjPerm ? "1" : "0").append(SEPARATOR);
		for (int i = 0; i < hasPermDimObjs.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(hasPermDimObjs.get(i));
		}
		return sb.toString();
	}

	/**
	 * {@link #toSerializeStr()} 的逆转换：相同的标志和相同顺序的 id（Long）
	 */
	public static HasPermDimObjResult fromSerializeStr(String s) {
		int pos = s.indexOf(SEPARATOR);
		// Everything after the first separator is the id list. For "1;" this text is empty, which
		// gives an empty list rather than a list holding one blank id.
		String idText = s.substring(pos + SEPARATOR.length());
		List<Long> ids = new ArrayList<>();
		if (!idText.isEmpty()) {
			for (String id : idText.split(",")) {
				ids.add(Long.valueOf(id));
			}
		}
		// The flag is true only when the text before the separator is exactly "1"; any other
		// prefix reads as false.
		return new HasPermDimObjResultImpl("1".equals(s.substring(0, pos)), ids);
	}
}
