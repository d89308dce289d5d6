// Stand-in for the host platform: calls to services of other apps.
package kd.bos.servicehelper;

public class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        throw new UnsupportedOperationException("DispatchServiceHelper.invokeBizService not yet");
    }
}
