// Stands in for the host's class of this name: values of nested scopes, shared singletons and loggers.
package liquibase;

import java.util.HashMap;
import java.util.Map;

import liquibase.logging.Logger;

public class Scope {

    private static final Map<Class<?>, Object> SINGLETONS = new HashMap<>();
    private static Scope current = new Scope(null, Map.of());

    private final Scope parent;
    private final Map<String, Object> values;

    private Scope(Scope parent, Map<String, Object> values) {
        this.parent = parent;
        this.values = values;
    }

    public static Scope getCurrentScope() {
        return current;
    }

    /**
     * Runs the runner in a scope holding the given values, over the current one.
     */
    public static void child(Map<String, Object> values, ScopedRunner runner) throws Exception {
        Scope enclosing = current;
        current = new Scope(enclosing, values);
        try {
            runner.run();
        } finally {
            current = enclosing;
        }
    }

    /**
     * The value of this scope or the nearest enclosing one that holds the key, else the default.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue) {
        for (Scope scope = this; scope != null; scope = scope.parent) {
            if (scope.values.containsKey(key)) {
                return (T) scope.values.get(key);
            }
        }
        return defaultValue;
    }

    public synchronized <T> T getSingleton(Class<T> type) {
        return type.cast(SINGLETONS.computeIfAbsent(type, key -> {
            try {
                return key.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + key.getName(), e);
            }
        }));
    }

    public Logger getLog(Class<?> type) {
        return new Logger(type);
    }

    public interface ScopedRunner {
        void run() throws Exception;
    }
}
