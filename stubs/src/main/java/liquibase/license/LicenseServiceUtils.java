// Stands in for the host's licence service. No licence can be had here, so every check refuses.
package liquibase.license;

public final class LicenseServiceUtils {

    private LicenseServiceUtils() {
    }

    public static void checkProLicenseAndThrowException(String... features) {
        throw new IllegalStateException("No valid license was found for " + String.join(", ", features) + ".");
    }
}
