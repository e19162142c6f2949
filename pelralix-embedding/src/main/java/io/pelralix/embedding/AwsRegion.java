package io.pelralix.embedding;

import java.util.regex.Pattern;

/**
 * Shared validation for AWS region names. A valid region has the plain AWS region-name form
 * {@code ^[a-z0-9-]{1,32}$} (e.g. {@code eu-west-1}, {@code us-gov-east-1}), so it cannot carry
 * URL-structural characters.
 */
public final class AwsRegion {

    /** Lowercase alphanumerics and hyphens — the real AWS region-name form, and nothing else. */
    public static final Pattern PATTERN = Pattern.compile("^[a-z0-9-]{1,32}$");

    private AwsRegion() {}

    /** Returns {@code true} if {@code region} matches {@link #PATTERN}. Null/blank is invalid. */
    public static boolean isValid(String region) {
        return region != null && !region.isBlank() && PATTERN.matcher(region).matches();
    }

    /**
     * Throws {@link IllegalArgumentException} if {@code region} is not a valid AWS region name;
     * a no-op when it is valid.
     */
    public static void validate(String region) {
        if (!isValid(region)) {
            throw new IllegalArgumentException(message());
        }
    }

    /** The rejection message for an invalid region. */
    public static String message() {
        return "[region] is not a valid AWS region name; it must match " + PATTERN.pattern();
    }
}
