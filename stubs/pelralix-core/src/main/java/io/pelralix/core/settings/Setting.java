// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.settings;

import java.util.List;
import java.util.function.Function;

/** A typed setting: its key, its default and how its value is parsed from {@link Settings}. */
public final class Setting<T> {

    /** Where a setting applies and whether it may change; the stand-in does not enforce them. */
    public enum Property {
        NodeScope,
        IndexScope,
        Final,
        Dynamic
    }

    private final String key;
    private final Function<Settings, T> parser;

    private Setting(String key, Function<Settings, T> parser, Property... properties) {
        this.key = key;
        this.parser = parser;
    }

    public static Setting<Boolean> boolSetting(String key, boolean defaultValue, Property... properties) {
        return new Setting<>(key, s -> {
            String value = s.get(key);
            if (value == null) {
                return defaultValue;
            }
            if (!value.equals("true") && !value.equals("false")) {
                throw new IllegalArgumentException("Failed to parse value [" + value + "] as only [true] or [false] are allowed.");
            }
            return Boolean.parseBoolean(value);
        }, properties);
    }

    public static Setting<String> simpleString(String key, Property... properties) {
        return simpleString(key, "", properties);
    }

    public static Setting<String> simpleString(String key, String defaultValue, Property... properties) {
        return new Setting<>(key, s -> {
            String value = s.get(key);
            return value == null ? defaultValue : value;
        }, properties);
    }

    public static <T> Setting<List<T>> listSetting(String key, List<String> defaultValue,
                                                   Function<String, T> elementParser, Property... properties) {
        return new Setting<>(key, s -> {
            List<String> value = s.getAsList(key);
            return (value == null ? defaultValue : value).stream().map(elementParser).toList();
        }, properties);
    }

    public String getKey() {
        return key;
    }

    public T get(Settings settings) {
        return parser.apply(settings);
    }
}
