package io.pelralix.compliance;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Pure placeholder construction for each {@link RedactionMode}. Stateless and thread-safe — the caller supplies the
 * per-token counter. The shared {@code <LABEL …>} shape lets a consumer tell a redaction apart from ordinary text.
 */
final class Redactor {

    private Redactor() {
    }

    /** {@code MASK} → {@code <LABEL>}. */
    static String mask(SensitiveType type) {
        return "<" + type.label() + ">";
    }

    /**
     * {@code PARTIAL} → {@code <LABEL:****lastFour>}: keep only the final four characters of the
     * alphanumeric content. Values with four or fewer alphanumeric characters are fully masked instead,
     * so short secrets are never disclosed wholesale.
     */
    static String partial(SensitiveType type, String value) {
        // Character.isLetterOrDigit also counts non-ASCII letters and digits. Example:
        // "4111-1111-1111-1111" has 16 such characters and gives <CREDIT_CARD:****1111>, while
        // "12-34" has four and is fully masked.
        StringBuilder alnum = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                alnum.append(c);
            }
        }
        if (alnum.length() <= 4) {
            return mask(type);
        }
        String last4 = alnum.substring(alnum.length() - 4);
        return "<" + type.label() + ":****" + last4 + ">";
    }

    /** {@code HASH} → {@code <LABEL:xxxxxxxx>}: a short stable SHA-256 (first 8 hex) of {@code salt+value}, so equal values map to equal placeholders. */
    static String hash(SensitiveType type, String value, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Salt bytes are fed before the value bytes with no separator, and a null salt hashes
            // the same as an empty one.
            digest.update((salt == null ? "" : salt).getBytes(StandardCharsets.UTF_8));
            String hex = HexFormat.of().formatHex(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
            // Only 32 bits are kept, so different values can share a placeholder; equal salt and
            // value always do.
            return "<" + type.label() + ":" + hex.substring(0, 8) + ">";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    /** {@code TOKENIZE} → {@code <LABEL_n>} for the given {@code ordinal}. */
    static String token(SensitiveType type, int ordinal) {
        // The ordinal is used as given; uniqueness per value is up to the caller's counter.
        return "<" + type.label() + "_" + ordinal + ">";
    }
}
