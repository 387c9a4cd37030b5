// Stands in for the host's class of this name.
package liquibase.util;

import liquibase.Scope;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Logs at fine level, through the caller's logger, how long the query took.
     */
    public static void printTimingMessage(long startTime, long endTime, String query, Class<?> caller) {
        Scope.getCurrentScope().getLog(caller).fine(String.format("Query took %.3f ms: %s", (endTime - startTime) / 1e6, query));
    }
}
