package io.pelralix.embedding;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Parts of client cache keys that tell credentials apart without holding them: a SHA-256 digest of
 * the secret, never the secret itself.
 */
final class CredentialFingerprint {

    private CredentialFingerprint() {
    }

    /**
     * {@code presentMarker:<digest>} for a secret, or {@code absentMarker} when it is blank (the
     * provider then falls back to its ambient credentials).
     */
    static String keyComponent(String secret, String presentMarker, String absentMarker) {
        return secret == null || secret.isBlank() ? absentMarker : presentMarker + ":" + digest(secret);
    }

    /** The AWS static credentials' fingerprint, or {@code default} when they are not both given. */
    static String of(String accessKey, String secretKey, String sessionToken) {
        if (accessKey == null || accessKey.isBlank() || secretKey == null || secretKey.isBlank()) {
            return "default";
        }
        // The parts are separated by a byte no key holds, so shifting characters between them
        // changes the digest.
        return "static:" + digest(accessKey + '\0' + secretKey + '\0' + (sessionToken == null ? "" : sessionToken));
    }

    private static String digest(String secret) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(sha256.digest(secret.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }
}
