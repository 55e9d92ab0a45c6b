// Stand-in for the host platform: the licence service.
package kd.bos.license.api;

public interface ILicenseService {

	/** The licensed product mode (1 = single org, 3 = no product settings). */
	int getModeType();
}
