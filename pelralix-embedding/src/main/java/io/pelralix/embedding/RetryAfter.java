/*
 * Converts a Retry-After header into a wait in milliseconds, with -1 meaning no usable hint;
 * millis reads the header, and parse does the conversion against a clock passed in as an argument.
 */
package io.pelralix.embedding;

import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Optional;

/**
 * Extracts the server's back-off hint from an HTTP response {@code Retry-After} header so
 * the embedding tier can honour it when deciding how long to wait before retrying.
 *
 * <p>{@code Retry-After} carries either a non-negative count of seconds or an HTTP-date
 * (RFC 7231). Both forms are normalised to milliseconds — a date is converted to the
 * delta from now, clamped to zero when already past.
 */
final class RetryAfter {

    private RetryAfter() {
    }

    /**
     * The {@code Retry-After} hint in milliseconds, or {@code -1} when the header is
     * absent or unparseable.
     */
    static long millis(HttpResponse<?> response) {
        Optional<String> header = response.headers().firstValue("Retry-After");
        // Only the first header value is read, and the current instant is the clock passed to
        // parse.
        return header.isPresent() ? parse(header.get(), Instant.now()) : -1;
    }

    /**
     * Parses a {@code Retry-After} value relative to {@code now}: an integer is taken as
     * seconds (negative counts are rejected), and anything else is tried as an HTTP-date,
     * which becomes the time remaining until it (clamped to zero). Returns {@code -1}
     * when neither form is recognised.
     */
    static long parse(String value, Instant now) {
        String v = value == null ? "" : value.trim();
        if (v.isEmpty()) {
            return -1;
        }
        try {
            long seconds = Long.parseLong(v);
            // Examples: "120" gives 120000 and "-5" gives -1. "1.5" fails Long.parseLong, falls
            // through to the date form, fails there too and gives -1.
            return seconds < 0 ? -1 : seconds * 1000L;
        } catch (NumberFormatException notSeconds) {
            // Not an integer number of seconds — try the HTTP-date form below.
        }
        try {
            Instant at = ZonedDateTime.parse(v, DateTimeFormatter.RFC_1123_DATE_TIME.withLocale(Locale.ROOT))
                .toInstant();
            // A date 30 seconds after now gives 30000, and a date already past gives 0 rather than
            // a negative wait.
            return Math.max(0, at.toEpochMilli() - now.toEpochMilli());
        } catch (DateTimeParseException notADate) {
            return -1;
        }
    }
}
