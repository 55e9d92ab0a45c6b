// Stand-in for the host platform: a runtime menu of an app (a t_meta_menuruntime row).
package kd.bos.entity;

public class AppMenuInfo {

	private final String id;
	private final String parentId;
	private final String formId;
	private final String permission;
	private final String paramType;
	private final String params;

	public AppMenuInfo(String id, String parentId, String formId, String permission, String paramType, String params) {
		this.id = id;
		this.parentId = parentId;
		this.formId = formId;
		this.permission = permission;
		this.paramType = paramType;
		this.params = params;
	}

	public String getId() {
		return id;
	}

	public String getParentId() {
		return parentId;
	}

	public String getFormId() {
		return formId;
	}

	/** Permission item id the menu checks; blank when the default of its parameter type applies. */
	public String getPermission() {
		return permission;
	}

	/** Show parameter type, e.g. "ListShowParameter", "BillShowParameter". */
	public String getParamType() {
		return paramType;
	}

	/** JSON object of string flags, e.g. {"administratorOnlyUse":"true"}; blank when none. */
	public String getParams() {
		return params;
	}
}
