package io.pelralix.compliance;

/**
 * Thrown for an invalid compliance configuration (unknown profile, mode, entity, validator,
 * malformed detector) and for a scan that exceeds its bounds. Unchecked, since it is also thrown
 * from {@link CharSequence#charAt} and from static initialisers.
 */
public class ComplianceException extends RuntimeException {

    public ComplianceException(String message) {
        super(message);
    }

    public ComplianceException(String message, Throwable cause) {
        super(message, cause);
    }
}
