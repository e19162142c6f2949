// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.tenancy;

import java.util.function.BiPredicate;

/**
 * Holds the request rewriter a tenancy plug-in registers, for the server to confine each request to
 * its tenant's namespace.
 */
public final class TenantRewriters {

    private static volatile BiPredicate<Object, Object> requestRewriter;

    private TenantRewriters() {
    }

    /** Registers the rewriter; the namespace type is the plug-in's own. */
    @SuppressWarnings("unchecked")
    public static <N> void setRequestRewriter(BiPredicate<Object, N> rewriter) {
        requestRewriter = (BiPredicate<Object, Object>) rewriter;
    }

    /** Rewrites the request in place through the registered rewriter; false when none is registered. */
    public static boolean rewriteRequest(Object request, Object namespace) {
        BiPredicate<Object, Object> rewriter = requestRewriter;
        return rewriter != null && rewriter.test(request, namespace);
    }
}
