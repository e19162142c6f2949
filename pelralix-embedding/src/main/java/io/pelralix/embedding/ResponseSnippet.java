package io.pelralix.embedding;

/** A response body as error messages show it: whitespace collapsed and cut to a few hundred characters. */
final class ResponseSnippet {

    static final int MAX_LENGTH = 300;

    private ResponseSnippet() {
    }

    static String of(String body) {
        if (body == null) {
            return "<no body>";
        }
        String collapsed = body.replaceAll("\\s+", " ").trim();
        return collapsed.length() <= MAX_LENGTH ? collapsed : collapsed.substring(0, MAX_LENGTH) + "...";
    }
}
