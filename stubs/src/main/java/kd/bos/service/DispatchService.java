// Stand-in for the host platform: invokes a method of a service named by factory and service name.
package kd.bos.service;

public interface DispatchService {

	Object invoke(String factory, String service, String method, Object... args);
}
