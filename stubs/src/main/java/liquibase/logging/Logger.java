// Stands in for the host's class of this name: hands each message on to java.util.logging.
package liquibase.logging;

public class Logger {

    private final java.util.logging.Logger log;

    public Logger(Class<?> type) {
        this.log = java.util.logging.Logger.getLogger(type.getName());
    }

    public void fine(String message) {
        log.fine(message);
    }

    public void info(String message) {
        log.info(message);
    }

    public void warning(String message) {
        log.warning(message);
    }
}
