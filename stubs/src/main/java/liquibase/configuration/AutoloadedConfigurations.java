// Stands in for the host's interface of this name: marks a class of settings the host loads as a service.
package liquibase.configuration;

public interface AutoloadedConfigurations {
}
