package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HasPermDimObjResultImpl implements HasPermDimObjResult, Serializable {

	private static final long serialVersionUID = 1L;

	/** Serialised form: the all-data flag ("1"/"0"), this separator, then the ids joined by commas in order. */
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
	 * For example all data gives "1;", ids 3 and 1 give "0;3,1".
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
	 * The reverse of {@link #toSerializeStr()}: the same flag and the same ids, in order, as Long.
	 * Null or malformed text gives "no data" (not all, empty list).
	 */
	public static HasPermDimObjResult fromSerializeStr(String s) {
		int pos = s == null ? -1 : s.indexOf(SEPARATOR);
		String flag = pos < 0 ? null : s.substring(0, pos);
		if (!"1".equals(flag) && !"0".equals(flag)) {
			return new HasPermDimObjResultImpl(false, new ArrayList<>());
		}
		String idText = s.substring(pos + SEPARATOR.length());
		List<Long> ids = new ArrayList<>();
		if (!idText.isEmpty()) {
			try {
				for (String id : idText.split(",", -1)) {
					ids.add(Long.valueOf(id));
				}
			} catch (NumberFormatException e) {
				return new HasPermDimObjResultImpl(false, new ArrayList<>());
			}
		}
		return new HasPermDimObjResultImpl("1".equals(flag), ids);
	}
}
