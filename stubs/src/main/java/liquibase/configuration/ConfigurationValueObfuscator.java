// Stands in for the host's interface of this name: masks a setting's value where it would be shown.
package liquibase.configuration;

public interface ConfigurationValueObfuscator<T> {

    ConfigurationValueObfuscator<String> STANDARD = value -> value == null ? null : "*****";

    T obfuscate(T value);
}
