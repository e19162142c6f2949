// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.common.unit;

/** A duration. */
public final class TimeValue {

    private final long millis;

    private TimeValue(long millis) {
        this.millis = millis;
    }

    public static TimeValue timeValueMillis(long millis) {
        return new TimeValue(millis);
    }

    /** Parses a duration such as {@code 500ms}, {@code 30s}, {@code 2m} or {@code 1h}. */
    public static TimeValue parseTimeValue(String value) {
        String[] units = {"ms", "s", "m", "h"};
        long[] factors = {1, 1000, 60_000, 3_600_000};
        for (int i = 0; i < units.length; i++) {
            if (value.endsWith(units[i])) {
                return new TimeValue(Long.parseLong(value.substring(0, value.length() - units[i].length())) * factors[i]);
            }
        }
        throw new IllegalArgumentException("failed to parse time value [" + value + "]: a unit (ms, s, m, h) is required");
    }
}
