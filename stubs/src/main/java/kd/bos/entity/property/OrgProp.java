// Stand-in for the host platform: a field referencing an org, with its org function and org view scheme.
package kd.bos.entity.property;

import kd.bos.entity.property.org.OrgViewSchemeProp;

public class OrgProp extends BasedataProp {

	private String orgFunc;
	private OrgViewSchemeProp orgViewScheme;

	public OrgProp() {
		setBaseEntityId("bos_org");
	}

	public String getOrgFunc() {
		return orgFunc;
	}

	public void setOrgFunc(String orgFunc) {
		this.orgFunc = orgFunc;
	}

	public OrgViewSchemeProp getOrgViewScheme() {
		return orgViewScheme;
	}

	public void setOrgViewScheme(OrgViewSchemeProp orgViewScheme) {
		this.orgViewScheme = orgViewScheme;
	}
}
