// Stand-in for the host platform: calls to services of other apps.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.host.SuretyService;

public class DispatchServiceHelper {

    // Services of other apps that the module calls, by "cloud/app/service".
    private static final Map<String, Object> SERVICES = Map.of("tmc/fbd/suretyService", new SuretyService());

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        String key = cloudId + "/" + appId + "/" + serviceName;
        // Only the tmc/fbd surety service is registered in this stub, so any other cloud, app or
        // service key throws here, whereas the platform dispatches the call to the named app's
        // service.
        Object service = SERVICES.get(key);
        if (service == null) {
            throw new IllegalArgumentException("DispatchServiceHelper: no service " + key);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("DispatchServiceHelper: no method " + methodName + " on " + key);
    }
}
