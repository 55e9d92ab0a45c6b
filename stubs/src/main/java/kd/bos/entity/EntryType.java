// Stand-in for the host platform: the row type of an entry (child table pointing to its parent row).
package kd.bos.entity;

public class EntryType extends EntityType {

	private String parentKeyAlias = "fid";

	public String getParentKeyAlias() {
		return parentKeyAlias;
	}

	public void setParentKeyAlias(String parentKeyAlias) {
		this.parentKeyAlias = parentKeyAlias;
	}
}
