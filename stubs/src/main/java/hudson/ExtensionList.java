// Stand-in for Jenkins core, which Maven Central does not serve: only what the plug-in calls.
package hudson;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The host's registry of extensions: each singleton is created once, on first lookup. */
public final class ExtensionList {
    private static final Map<Class<?>, Object> SINGLETONS = new ConcurrentHashMap<>();

    private ExtensionList() {}

    public static <T> T lookupSingleton(Class<T> type) {
        // Builds the instance reflectively on first lookup, where Jenkins returns the one it
        // registered at startup.
        return type.cast(SINGLETONS.computeIfAbsent(type, key -> {
            if (!key.isAnnotationPresent(Extension.class)) {
                throw new IllegalStateException(key.getName() + " is not an @Extension");
            }
            try {
                return key.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + key.getName(), e);
            }
        }));
    }
}
