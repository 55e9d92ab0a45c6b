/*
 * Flattens one permission item of one entity into a single bean: the entity and item fields
 * declared here, plus the app and cloud fields it inherits from App.
 * PermItemHelper.getPlainPermItemList returns lists of these, and MetaJobsTest joins the cloud,
 * app, entity and item values of each into one string to compare.
 */
package kd.bos.permission.cache.model.permbase;

/**
 * 应用下实体的一个权限项
 */
public class PermItem extends App {

	private static final long serialVersionUID = 1L;

	private String entityId;

	private String entityNumber;

	private String entityName;

	private String permItemId;

	private String permItemNumber;

	private String permItemName;

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getPermItemId() {
		return permItemId;
	}

	public void setPermItemId(String permItemId) {
		this.permItemId = permItemId;
	}

	public void setPermItemNumber(String permItemNumber) {
		this.permItemNumber = permItemNumber;
	}

	public String getPermItemName() {
		return permItemName;
	}

	public void setPermItemName(String permItemName) {
		this.permItemName = permItemName;
	}
}
