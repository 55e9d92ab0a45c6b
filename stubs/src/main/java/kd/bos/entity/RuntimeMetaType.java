// Stand-in for the host platform: kinds of runtime metadata rows in T_META_ENTITY (the FTYPE value).
package kd.bos.entity;

public enum RuntimeMetaType {

	PermissionControlType(7);

	private final int value;

	RuntimeMetaType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
