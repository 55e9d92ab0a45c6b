// Stand-in for the host platform: an entity's permission control type, read from its T_META_ENTITY 'CtrlType' JSON row.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class PermissionControlType {

	private String dimension;
	private boolean controlFunction;
	private List<String> publishApps = new ArrayList<>();
	private String dataDimensionField;
	private String dataAssistDimensionField;
	private boolean emptyObject;

	/** Control dimension number ("DIM_ORG", "DIM_NULL", a base data dimension...); blank means DIM_ORG. */
	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public boolean isControlFunction() {
		return controlFunction;
	}

	public void setControlFunction(boolean controlFunction) {
		this.controlFunction = controlFunction;
	}

	public List<String> getPublishApps() {
		return publishApps;
	}

	public void setPublishApps(List<String> publishApps) {
		this.publishApps = publishApps == null ? new ArrayList<>() : publishApps;
	}

	public String getDataDimensionField() {
		return dataDimensionField;
	}

	public void setDataDimensionField(String dataDimensionField) {
		this.dataDimensionField = dataDimensionField;
	}

	public String getDataAssistDimensionField() {
		return dataAssistDimensionField;
	}

	public void setDataAssistDimensionField(String dataAssistDimensionField) {
		this.dataAssistDimensionField = dataAssistDimensionField;
	}

	/** True when the entity is marked as not controlled. */
	public boolean isEmptyObject() {
		return emptyObject;
	}

	public void setEmptyObject(boolean emptyObject) {
		this.emptyObject = emptyObject;
	}
}
