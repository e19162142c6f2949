package io.obronor.multitenancy;

import java.util.Set;

/**
 * Strips the tenant prefix from strings in a JSON response so callers see logical names, leaving
 * customer content verbatim. It scans characters and does not validate the JSON.
 */
public final class TenantResponseRewriter {

    // Fields whose values carry customer content. Their strings are emitted
    // verbatim, even if they contain the tenant prefix.
    private static final Set<String> CUSTOMER_CONTENT_FIELDS = Set.of(
        "_source",
        "fields",
        "highlight",
        "_fields",
        "key",
        "key_as_string"
    );

    // Same as CUSTOMER_CONTENT_FIELDS without the bucket key fields, so that
    // prefixed bucket keys get the prefix stripped.
    private static final Set<String> CONTENT_FIELDS_REWRITING_BUCKET_KEYS = Set.of(
        "_source",
        "fields",
        "highlight",
        "_fields"
    );

    private TenantResponseRewriter() {}

    public static String rewrite(String body, TenantNamespace namespace) {
        return rewrite(body, namespace, false);
    }

    /**
     * With rewriteBucketKeys set, "key" and "key_as_string" values are no longer protected, so
     * prefixed bucket keys lose the prefix.
     */
    public static String rewrite(String body, TenantNamespace namespace, boolean rewriteBucketKeys) {
        if (body == null || namespace == null) return body;
        String prefix = namespace.prefix();
        // A body without the prefix is returned as the same instance without scanning.
        if (body.indexOf(prefix) < 0) return body;
        return new Walker(body, prefix, rewriteBucketKeys).rewrite();
    }

    /**
     * One pass that tracks bracket depth. protectedDepth is the depth of the open content value,
     * or -1 when there is none. protectNextValue spans the gap between a content key and its
     * value.
     */
    private static final class Walker {
        private final String in;
        private final String prefix;
        private final StringBuilder out;
        private int i;
        private int depth;
        private int protectedDepth = -1;
        private boolean protectNextValue;
        private final Set<String> contentFields;

        Walker(String in, String prefix, boolean rewriteBucketKeys) {
            this.contentFields = rewriteBucketKeys
                ? CONTENT_FIELDS_REWRITING_BUCKET_KEYS
                : CUSTOMER_CONTENT_FIELDS;
            this.in = in;
            this.prefix = prefix;
            this.out = new StringBuilder(in.length());
            this.i = 0;
        }

        String rewrite() {
            while (i < in.length()) {
                char c = in.charAt(i);
                if (c == '{' || c == '[') {
                    depth++;
                    // A content field's value is an object or array: protect
                    // everything down to its matching close.
                    if (protectNextValue) {
                        protectedDepth = depth;
                        protectNextValue = false;
                    }
                    out.append(c);
                    i++;
                } else if (c == '}' || c == ']') {
                    // Closing the protected container, or any outer one, ends the protection.
                    if (protectedDepth >= 0 && depth <= protectedDepth) protectedDepth = -1;
                    depth--;
                    out.append(c);
                    i++;
                } else if (c == '"') {
                    int start = i;
                    String token = readString();
                    // A string followed by ':' is a key. A content key marks the value that
                    // follows only when no protection is in force; inside protected content it is
                    // customer data like any other string.
                    boolean isKey = nextNonSpaceIs(':');
                    if (isKey && !inCustomerContent() && contentFields.contains(token)) {
                        protectNextValue = true;
                        out.append(in, start, i);
                        continue;
                    }
                    if (inCustomerContent()) {
                        out.append(in, start, i);
                        // A string value of a content field ends the pending protection.
                        if (protectNextValue) protectNextValue = false;
                        continue;
                    }
                    // Removes every occurrence, in keys as well as values, so "org-acme-logs"
                    // becomes "logs".
                    if (token.contains(prefix)) {
                        out.append('"').append(token.replace(prefix, "")).append('"');
                    } else {
                        out.append(in, start, i);
                    }
                    if (protectNextValue) protectNextValue = false;
                } else {
                    // A ':' or whitespace after a content key keeps the protection pending, while
                    // a number, true, false or null clears it.
                    if (protectNextValue && c != ':' && !Character.isWhitespace(c)) {
                        // Non-string scalar value: nothing to protect.
                        protectNextValue = false;
                    }
                    out.append(c);
                    i++;
                }
            }
            return out.toString();
        }

        private boolean inCustomerContent() {
            return protectedDepth >= 0 || protectNextValue;
        }

        /**
         * Escape pairs are copied as they are, so an escaped quote never ends the token and the
         * token can be emitted again unchanged. An unterminated string yields the rest of the
         * input.
         */
        private String readString() {
            StringBuilder sb = new StringBuilder();
            i++;
            while (i < in.length()) {
                char c = in.charAt(i);
                if (c == '\\' && i + 1 < in.length()) {
                    sb.append(c).append(in.charAt(i + 1));
                    i += 2;
                    continue;
                }
                if (c == '"') {
                    i++;
                    return sb.toString();
                }
                sb.append(c);
                i++;
            }
            return sb.toString();
        }

        private boolean nextNonSpaceIs(char expected) {
            int j = i;
            while (j < in.length() && Character.isWhitespace(in.charAt(j))) j++;
            return j < in.length() && in.charAt(j) == expected;
        }

    }
}
