// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.settings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Immutable key/value settings; a list is held as its elements. */
public final class Settings {

    public static final Settings EMPTY = builder().build();

    private final Map<String, Object> values;

    private Settings(Map<String, Object> values) {
        this.values = Map.copyOf(values);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The value as a string, or null; a list reads as its elements joined by commas. */
    public String get(String key) {
        Object value = values.get(key);
        return value instanceof List<?> list ? String.join(",", list.stream().map(String::valueOf).toList())
            : value == null ? null : value.toString();
    }

    /** The value as a list, a single value as a list of one, or null. */
    public List<String> getAsList(String key) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        return value instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of(value.toString());
    }

    /** Builds {@link Settings}. */
    public static final class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder put(String key, String value) {
            values.put(key, value);
            return this;
        }

        public Builder put(String key, boolean value) {
            values.put(key, String.valueOf(value));
            return this;
        }

        public Builder put(String key, int value) {
            values.put(key, String.valueOf(value));
            return this;
        }

        public Builder putList(String key, List<String> list) {
            values.put(key, List.copyOf(list));
            return this;
        }

        public Settings build() {
            return new Settings(values);
        }
    }
}
