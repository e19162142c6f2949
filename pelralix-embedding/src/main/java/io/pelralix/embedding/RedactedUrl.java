package io.pelralix.embedding;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A URL as error messages may show it: scheme, host, port and path, without the user info, query
 * or fragment that can carry a key or token.
 */
final class RedactedUrl {

    private RedactedUrl() {
    }

    /** The redacted URL; {@code null} for null, and a placeholder for text that is not a URL. */
    static String of(String url) {
        if (url == null) {
            return null;
        }
        try {
            return of(new URI(url.trim()));
        } catch (URISyntaxException e) {
            return "<unparseable url>";
        }
    }

    static String of(URI uri) {
        if (uri == null) {
            return null;
        }
        if (uri.getHost() == null) {
            return uri.getScheme() == null ? "<unparseable url>" : uri.getScheme() + ":<redacted>";
        }
        StringBuilder out = new StringBuilder();
        if (uri.getScheme() != null) {
            out.append(uri.getScheme()).append("://");
        }
        out.append(uri.getHost());
        if (uri.getPort() >= 0) {
            out.append(':').append(uri.getPort());
        }
        if (uri.getRawPath() != null) {
            out.append(uri.getRawPath());
        }
        return out.toString();
    }
}
