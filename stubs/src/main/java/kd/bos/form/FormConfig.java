// Stand-in for the host platform: runtime configuration of a form (its entity, caption and app).
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {

	private final String entityTypeId;
	private final LocaleString caption;
	private final String bizAppNumber;

	public FormConfig(String entityTypeId, LocaleString caption, String bizAppNumber) {
		this.entityTypeId = entityTypeId;
		this.caption = caption;
		this.bizAppNumber = bizAppNumber;
	}

	/** Number of the form's main entity, or "empty" when the form has none. */
	public String getEntityTypeId() {
		return entityTypeId;
	}

	public LocaleString getCaption() {
		return caption;
	}

	public String getBizAppNumber() {
		return bizAppNumber;
	}
}
