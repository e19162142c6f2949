package io.pelralix.compliance;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Open sensitive-type identity: a stable, lowercase {@code wire name} plus the {@code data-privacy category} it
 * belongs to. Built-in detected entities ({@link #builtin()}) and custom types share the same shape, so custom
 * policies reference their types by wire name exactly like the built-ins. The uppercase name is the placeholder
 * label ({@code <API_KEY...>} etc.).
 *
 * <p>Built-ins mirror {@link EntityType} 1:1 (wire name {@code lower(EntityType.name)}, category
 * carried over). Interned per built-in, so built-in values are reference-comparable.
 */
public final class SensitiveType {

    /**
     * Allows at most 64 characters: a leading letter plus up to 63 letters, digits or underscores.
     * For example, "employee_id" passes, while "Employee" and "9id" fail.
     */
    private static final Pattern WIRE_NAME = Pattern.compile("[a-z][a-z0-9_]{0,63}");
    /**
     * Must be declared above the static block, which runs in textual order and would otherwise
     * find a null map.
     */
    private static final Map<EntityType, SensitiveType> BUILTINS = new EnumMap<>(EntityType.class);

    static {
        for (EntityType t : EntityType.values()) {
            // One instance per entity, created once, so of() returns the same object on every
            // call.
            BUILTINS.put(t, new SensitiveType(t.toWire(), t.category(), true));
        }
    }

    private final String name;
    private final DataCategory category;
    private final boolean builtin;

    private SensitiveType(String name, DataCategory category, boolean builtin) {
        this.name = name;
        this.category = category;
        this.builtin = builtin;
    }

    /** The interned built-in type for a compiled entity. */
    public static SensitiveType of(EntityType type) {
        return BUILTINS.get(type);
    }

    /**
     * A custom sensitive-type. The wire name is strictly validated because it lands in placeholders
     * ({@code <NAME...>}), reason strings, metadata, and the event log. The category is mandatory.
     */
    public static SensitiveType custom(String name, DataCategory category) {
        if (name == null || !WIRE_NAME.matcher(name).matches()) {
            throw new ComplianceException("custom sensitive-type name must be lowercase [a-z][a-z0-9_]{0,63}, got: "
                    + (name == null ? "null" : "\"" + name + "\""));
        }
        if (category == null) {
            throw new ComplianceException("custom sensitive-type '" + name + "' requires a data category");
        }
        return new SensitiveType(name, category, false);
    }

    public String name() {
        return name;
    }

    public DataCategory category() {
        return category;
    }

    public boolean builtin() {
        return builtin;
    }

    /** Stable lowercase wire name used in metadata, reason strings, and the event log. */
    public String toWire() {
        return name;
    }

    /** Uppercase label embedded in placeholders and markers ({@code API_KEY}). */
    public String label() {
        return name.toUpperCase(Locale.ROOT);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Equality and hash use the name only. A custom type with a built-in's name therefore
        // equals that built-in, whatever its category or builtin flag.
        return o instanceof SensitiveType other && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
