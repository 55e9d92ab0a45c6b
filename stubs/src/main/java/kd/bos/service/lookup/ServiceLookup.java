// Stand-in for the host platform: the dispatch service of an app; it invokes, by reflection, service objects the host registers by (app, factory, service name).
package kd.bos.service.lookup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.service.DispatchService;

public class ServiceLookup {
	private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

	/** Host side: registers (or replaces) the service object that the app's dispatch service reaches as factory/serviceName. */
	public static void register(String appNumber, String factory, String serviceName, Object service) {
		SERVICES.put(key(appNumber, factory, serviceName), service);
	}

	public static Object lookup(Class<?> iface, String appNumber) {
		if (iface != DispatchService.class) {
			throw new IllegalArgumentException("no service lookup for " + iface);
		}
		return (DispatchService) (factory, serviceName, methodName, args) -> invoke(appNumber, factory, serviceName, methodName, args);
	}

	private static Object invoke(String appNumber, String factory, String serviceName, String methodName, Object[] args) {
		Object service = SERVICES.get(key(appNumber, factory, serviceName));
		if (service == null) {
			throw new IllegalStateException("no service " + factory + "/" + serviceName + " registered for app " + appNumber);
		}
		Object[] actual = args == null ? new Object[0] : args;
		for (Method method : service.getClass().getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterCount() == actual.length) {
				try {
					method.setAccessible(true);
					return method.invoke(service, actual);
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					throw cause instanceof RuntimeException re ? re : new IllegalStateException(cause.getMessage(), cause);
				} catch (IllegalAccessException | IllegalArgumentException e) {
					throw new IllegalStateException("cannot invoke " + serviceName + "." + methodName + ": " + e.getMessage(), e);
				}
			}
		}
		throw new IllegalStateException("no method " + methodName + " with " + actual.length + " arguments on service " + factory + "/" + serviceName);
	}

	private static String key(String appNumber, String factory, String serviceName) {
		return appNumber + "\u0000" + factory + "\u0000" + serviceName;
	}
}
