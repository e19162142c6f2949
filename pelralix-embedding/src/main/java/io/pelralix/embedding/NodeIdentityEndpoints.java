package io.pelralix.embedding;

import java.net.URI;
import java.util.Locale;

/**
 * Fails closed on a non-{@code https} node-identity endpoint.
 *
 * <p>A request carrying this node's own cloud identity token must go over {@code https} when no static credential
 * is configured.
 */
final class NodeIdentityEndpoints {

    private NodeIdentityEndpoints() {}

    static void requireHttps(String endpoint) {
        String scheme;
        try {
            scheme = URI.create(endpoint.trim()).getScheme();
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("endpoint is not a valid URL");
        }
        if (scheme == null || !"https".equals(scheme.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("endpoint must use https when no static credential is configured: the request would carry this node's own cloud identity token");
        }
    }
}
