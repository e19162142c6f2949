package io.pelralix.compliance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Renders the OpenSearch masked-field entries for a {@link RedactionMode}. {@code TAG} has no role-level entry
 * ({@code null}); {@code PARTIAL} keeps only the trailing 4 chars; every other mode masks the whole field.
 */
public final class MaskingRoleBuilder {

    private MaskingRoleBuilder() {
    }

    /** The OpenSearch result-time masked-field entry for one mode, or {@code null} for {@code TAG}. */
    public static String maskedFieldEntry(String field, RedactionMode mode) {
        // A null mode throws NullPointerException from the switch.
        return switch (mode) {
            // Each character with at least four more after it becomes '*', leaving the last four
            // visible. For example, "123456789" shows as "*****6789".
            case PARTIAL -> field + "::.(?=.{4,})::*";
            case TAG -> null;
            default -> field;
        };
    }

    /** All result-time masked-field entries for a field→mode map ({@code TAG} fields omitted). */
    public static List<String> maskedFields(Map<String, RedactionMode> fieldModes) {
        // Output follows the map's iteration order, and an empty map yields an empty list.
        List<String> out = new ArrayList<>(fieldModes.size());
        for (Map.Entry<String, RedactionMode> e : fieldModes.entrySet()) {
            String entry = maskedFieldEntry(e.getKey(), e.getValue());
            if (entry != null) {
                out.add(entry);
            }
        }
        return out;
    }
}
