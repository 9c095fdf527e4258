/*
 * Stand-in for the platform's service dispatcher, which reaches another application's service.
 * Here each service so called is a stand-in class kd.bos.host.service.<serviceName> (a public
 * no-argument constructor) whose public method of the called name and parameter count does the
 * work on in-memory state.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object[] args = params == null ? new Object[0] : params;
        try {
            Class<?> cls = Class.forName("kd.bos.host.service." + serviceName);
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                    return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null
                            : cls.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalStateException("No method " + methodName + " on service " + serviceName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Service " + cloudId + "/" + appId + "/" + serviceName + " is not available", e);
        }
    }
}
