/*
 * Converts a Python re flag bitmask into the list of wire flag names, all of which are keys in
 * DetectorSpec's flag table.
 */
package io.pelralix.compliance;

import java.util.ArrayList;
import java.util.List;

/**
 * Translates a Python-style regex flag integer (the {@code re} module's bitmask) into the wire
 * flag vocabulary used by {@link DetectorSpec}.
 */
final class DetectorFlags {

    private static final int RE_IGNORECASE = 0x02;
    private static final int RE_MULTILINE = 0x08;
    private static final int RE_DOTALL = 0x10;
    private static final int RE_UNICODE = 0x20;
    private static final int RE_VERBOSE = 0x40;

    private DetectorFlags() {}

    /**
     * Each recognised bit adds one name in a fixed order, and any other bit is ignored; for
     * example, 0x0A gives [case_insensitive, multiline] and 0 gives an empty list.
     */
    static List<String> namesFor(int pythonFlags) {
        List<String> names = new ArrayList<>(5);
        if ((pythonFlags & RE_IGNORECASE) != 0) {
            names.add("case_insensitive");
        }
        if ((pythonFlags & RE_MULTILINE) != 0) {
            names.add("multiline");
        }
        if ((pythonFlags & RE_DOTALL) != 0) {
            names.add("dotall");
        }
        if ((pythonFlags & RE_UNICODE) != 0) {
            names.add("unicode_character_class");
        }
        if ((pythonFlags & RE_VERBOSE) != 0) {
            names.add("comments");
        }
        return names;
    }
}
