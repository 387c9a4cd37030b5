// Stands in for the host's class of this name: one setting, read from the current scope, then from the
// JVM's system properties, else its default.
package liquibase.configuration;

import liquibase.Scope;

public class ConfigurationDefinition<T> {

    private final String prefix;
    private final String name;
    private final Class<T> type;
    private T defaultValue;
    private boolean referenceScoped;

    private ConfigurationDefinition(String prefix, String name, Class<T> type) {
        this.prefix = prefix;
        this.name = name;
        this.type = type;
    }

    public String getKey() {
        return prefix + "." + name;
    }

    /**
     * A reference-scoped setting is read under "prefix.reference.name" while the scope marks a
     * reference connection.
     */
    public T getCurrentValue() {
        boolean onReference = referenceScoped
                && Boolean.TRUE.equals(Scope.getCurrentScope().get("liquibase.connection.isReference", Boolean.FALSE));
        String key = onReference ? prefix + ".reference." + name : getKey();
        Object value = Scope.getCurrentScope().get(key, null);
        if (value == null) {
            // Environment variables are never read in this stub, unlike Liquibase, which also
            // looks for the setting there.
            value = System.getProperty(key);
        }
        // A value of another type, such as the string from a -D property for a Boolean setting,
        // makes type.cast throw ClassCastException in this stub, unlike Liquibase, which converts
        // the value to the setting's type.
        return value == null ? defaultValue : type.cast(value);
    }

    public static class Builder {

        private final String prefix;

        public Builder(String prefix) {
            this.prefix = prefix;
        }

        public <T> Building<T> define(String name, Class<T> type) {
            return new Building<>(new ConfigurationDefinition<>(prefix, name, type));
        }
    }

    public static class Building<T> {

        private final ConfigurationDefinition<T> definition;

        private Building(ConfigurationDefinition<T> definition) {
            this.definition = definition;
        }

        /**
         * Descriptions and obfuscators serve the host's help and value listings, which this stand-in has not.
         */
        public Building<T> setDescription(String description) {
            return this;
        }

        public Building<T> setValueObfuscator(ConfigurationValueObfuscator<T> obfuscator) {
            return this;
        }

        public Building<T> setDefaultValue(T defaultValue) {
            definition.defaultValue = defaultValue;
            return this;
        }

        public Building<T> referenceScoped() {
            definition.referenceScoped = true;
            return this;
        }

        public ConfigurationDefinition<T> build() {
            return definition;
        }
    }
}
