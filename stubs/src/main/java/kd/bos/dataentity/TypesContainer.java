// Stand-in for the host platform: one shared instance per class name.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class TypesContainer {

    private static final Map<String, Object> INSTANCES = new HashMap<>();

    private TypesContainer() {
    }

    /** Loads the class by name and creates it with its no-arg constructor on the first call. */
    public static synchronized Object getOrRegisterSingletonInstance(String className) {
        Object instance = INSTANCES.get(className);
        if (instance == null) {
            instance = newInstance(className);
            INSTANCES.put(className, instance);
        }
        return instance;
    }

    private static Object newInstance(String className) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = TypesContainer.class.getClassLoader();
        }
        try {
            return Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("TypesContainer: class not found: " + className, e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("TypesContainer: cannot create " + className, e);
        }
    }
}
